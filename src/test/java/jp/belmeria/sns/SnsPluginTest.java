/*
 * Calls SnsPlugin.Share with JSON strings from a Unity-like thread, then inspects the chooser
 * intent that the activity was asked to start. The install helper registers fake share targets for
 * a MIME type with the package-manager shadow, so the chooser has apps to offer. Further checks
 * cover image attachment, cancelled shares, and which activity results with request code 1000 send
 * a post callback to Unity.
 */
package jp.belmeria.sns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import net.lorlatia.ae.Host;
import net.lorlatia.ae.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnsPluginTest {
    private UnityActivity activity;
    private final SnsPlugin sns = new SnsPlugin();

    @Before
    public void start() throws Exception {
        activity = Host.launch(null, null).get();
        // Sets the Unity object name that callbacks are sent to, as the expected "NativeUI."
        // message shows.
        sns.Init("NativeUI");
    }

    /** The device's part: an installed app that answers a share of this type. */
    private void install(String packageName, String label, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The activity name is derived from the package, so every fake app gets a distinct
        // component.
        info.activityInfo.name = packageName + ".ShareActivity";
        info.nonLocalizedLabel = label;
        // The entry matches only ACTION_SEND intents of exactly this MIME type.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    private Intent share(String json) throws Exception {
        Host.unity(() -> { sns.Share(json); return null; });
        // Returns null when Share started nothing; the cancellation test relies on this.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void textShareOffersEachAppItsOwnIntent() throws Exception {
        install("com.twitter.android", "Twitter", "text/plain");
        install("com.example.mail", "Mail", "text/plain");
        // The "mess" and "url" fields are joined with a single space in the text extra, as the
        // assertion below shows.
        Intent chooser = share("{\"mess\":\"Level 10!\",\"url\":\"https://example.com\"}");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent last = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser carries one app's intent as EXTRA_INTENT and the rest in
        // EXTRA_INITIAL_INTENTS. With two apps, the later-installed one lands in the array.
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        Intent first = (Intent) others[0];
        assertEquals("com.example.mail", first.getComponent().getPackageName());
        assertEquals("com.twitter.android", last.getComponent().getPackageName());
        for (Intent intent : new Intent[] {first, last}) {
            assertEquals("text/plain", intent.getType());
            assertEquals("Level 10! https://example.com", intent.getStringExtra(Intent.EXTRA_TEXT));
            // A text-only share carries no stream.
            assertNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void imageShareCopiesThePictureAndAttachesIt() throws Exception {
        install("com.example.gallery", "Gallery", "image/png");
        // The public pictures directory is created before sharing; the cancellation test does the
        // same.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        // The "img" field holds the absolute path of the three-byte file just written.
        Intent chooser = share("{\"mess\":\"Look\",\"url\":\"https://example.com\",\"img\":\"" + image + "\"}");
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", intent.getType());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", stream.getScheme());
        // The attachment is a file: URI to a copy named share.png under a cgolf directory, holding
        // the same bytes.
        assertTrue(stream.getPath().endsWith("/cgolf/share.png"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    @Test
    public void missingImageOrParametersCancelTheShare() throws Exception {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // An image path that does not exist leads to no started activity, as does a null JSON
        // string.
        assertNull(share("{\"mess\":\"Look\",\"img\":\"/no/such/file.png\"}"));
        assertNull(share(null));
    }

    @Test
    public void onlyATwitterPostResultCallsBack() throws Exception {
        // Of three results with code 1000, only the one that is RESULT_OK and carries
        // extra_is_retweet sends the post callback.
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("other", 1));
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_CANCELED, new Intent().putExtra("extra_is_retweet", false));
        shadowOf(activity).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("extra_is_retweet", false));
        assertEquals(Collections.singletonList("NativeUI._CallbackSnsPost(Twitter)"), Host.messages());
    }
}
