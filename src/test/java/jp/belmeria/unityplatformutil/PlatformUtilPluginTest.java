/*
 * Exercises PlatformUtilPlugin against a Robolectric-hosted UnityActivity. It covers the launch
 * URL, the dialog, the progress loader, the fade view, device facts, the browser and the
 * clipboard. Calls that post to the UI thread go through Host.unity, and results are read from the
 * shadows or from the Unity messages logged by Host.messages. Fades run with the choreographer
 * paused, and idleFor advances the main looper's clock in 10 ms steps so that animations progress
 * in frames.
 */
package jp.belmeria.unityplatformutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import net.lorlatia.ae.Host;
import net.lorlatia.ae.R;
import net.lorlatia.ae.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilPluginTest {
    private UnityActivity activity;
    private final PlatformUtilPlugin util = new PlatformUtilPlugin();

    /**
     * Init runs after launch because launch clears the plugins' static state. The controller is
     * returned so that tests can deliver new intents.
     */
    private ActivityController<UnityActivity> start(String url) throws Exception {
        ActivityController<UnityActivity> controller = Host.launch(url, null);
        activity = controller.get();
        Host.unity(() -> { util.Init("UtilObject"); return null; });
        return controller;
    }

    private AlertDialog openDialog(String button2) throws Exception {
        Host.unity(() -> { util.OpenDialog("Notice", "Update now?", "Yes", button2); return null; });
        // If the plugin ignores the call, this returns the dialog that was already showing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets ms pass a frame at a time, as a device's screen would. */
    private void idleFor(long ms) {
        // Rounds up to whole 10 ms steps; for example, 100 ms is 10 steps and 5 ms is one.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void menuItemAsksUnityToQuit() throws Exception {
        start(null);
        Host.unity(() -> { util.OpenMenu("UtilObject"); return null; });
        assertEquals(1, shadowOf(activity).getOptionsMenu().size());
        // The menu has one item, with id 1. Clicking it messages "PlatformUtilObject" rather than
        // the name passed to Init.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertEquals(Collections.singletonList("PlatformUtilObject.CallFromAndroidMenu(quit)"), Host.messages());
    }

    @Test
    public void launchUrlIsCachedUntilClearedAndReplacedByANewIntent() throws Exception {
        ActivityController<UnityActivity> controller = start("lorlatia://open?page=news");
        assertEquals("lorlatia://open?page=news", Host.unity(util::GetLaunchURL));
        // Trace: the launch URL "news" stays cached after a new intent carrying "shop". Only
        // ClearLaunchURL lets the latest intent's URL through.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lorlatia://open?page=shop")));
        assertEquals("lorlatia://open?page=news", Host.unity(util::GetLaunchURL));
        util.ClearLaunchURL();
        assertEquals("lorlatia://open?page=shop", Host.unity(util::GetLaunchURL));
        // A new intent with no data, followed by a clear, still leaves "shop", so a data-less
        // intent does not replace the URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        util.ClearLaunchURL();
        assertEquals("lorlatia://open?page=shop", Host.unity(util::GetLaunchURL));
    }

    @Test
    public void dialogReportsEachButtonAndBack() throws Exception {
        start(null);
        AlertDialog dialog = openDialog("No");
        assertTrue(dialog.isShowing());
        // Status is 1 while open, 2 after the positive button, 3 after the negative button, and 0
        // once closed. Each state is also sent as a _CallbackDialog message.
        assertEquals(1, util.GetDialogStatus());
        Host.tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, util.GetDialogStatus());
        util.CloseDialog();
        assertEquals(0, util.GetDialogStatus());
        assertFalse(dialog.isShowing());

        Host.tap(openDialog("No"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, util.GetDialogStatus());
        util.CloseDialog();

        // The back key reports 3, the same as the negative button, as the last expected message
        // shows.
        openDialog("No").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        util.CloseDialog();
        assertEquals(Arrays.asList("UtilObject._CallbackDialog(1)", "UtilObject._CallbackDialog(2)",
                "UtilObject._CallbackDialog(1)", "UtilObject._CallbackDialog(3)",
                "UtilObject._CallbackDialog(1)", "UtilObject._CallbackDialog(3)"), Host.messages());
    }

    @Test
    public void secondDialogIsIgnoredWhileOneIsOpenAndAnEmptySecondButtonIsLeftOut() throws Exception {
        start(null);
        AlertDialog first = openDialog("");
        // An empty second-button label hides the negative button.
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        Host.unity(() -> { util.OpenDialog("Other", "Again?", "OK", "Cancel"); return null; });
        // While a dialog is open, a second OpenDialog creates no dialog and sends no message.
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertEquals(Collections.singletonList("UtilObject._CallbackDialog(1)"), Host.messages());
    }

    @Test
    public void progressShowsTheLoaderReplacesItThenHides() throws Exception {
        start(null);
        Host.unity(() -> { util.ShowProgress(); return null; });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The loader animation is checked only after the window-focus change.
        progress.onWindowFocusChanged(true);
        ImageView loader = progress.findViewById(R.id.imageViewLoading);
        assertTrue(((AnimationDrawable) loader.getBackground()).isRunning());
        assertEquals(Collections.singletonList("UtilObject._ProgressFinished(show)"), Host.messages());
        // A second ShowProgress dismisses the first dialog and shows a new one.
        Host.unity(() -> { util.ShowProgress(); return null; });
        assertFalse(progress.isShowing());
        progress = ShadowDialog.getLatestDialog();

        Host.unity(() -> { util.HideProgress(); return null; });
        // Hiding finishes asynchronously, so the test runs the UI thread until a third message
        // arrives. The second message, from the second ShowProgress, is not checked.
        Host.waitFor(() -> Host.messages().size() == 3);
        assertFalse(progress.isShowing());
        assertEquals("UtilObject._ProgressFinished(hide)", Host.messages().get(2));
    }

    @Test
    public void fadeShowsTheColourCallsBackWhenItEndsAndFadeOffHidesIt() throws Exception {
        start(null);
        View fade = activity.GetFadeView();
        ShadowChoreographer.setPaused(true);
        // RGB 10, 20, 30 become 0x0a, 0x14, 0x1e in an opaque background. The callback carries 255
        // once the 300 ms fade ends.
        util.FadeOn(10, 20, 30, 0, 255, 300);
        assertEquals(View.VISIBLE, fade.getVisibility());
        assertEquals(0xff0a141e, ((ColorDrawable) fade.getBackground()).getColor());
        // After 100 ms no callback has been sent; by 500 ms, past the 300 ms duration, exactly one
        // has.
        idleFor(100);
        assertTrue(Host.messages().isEmpty());
        idleFor(400);
        assertEquals(Collections.singletonList("UtilObject._FadeCallback(255)"), Host.messages());
        util.FadeOff();
        assertEquals(View.GONE, fade.getVisibility());
    }

    @Test
    public void fadeOffDuringAFadeCancelsItAndHidesTheView() throws Exception {
        start(null);
        ShadowChoreographer.setPaused(true);
        // A 1000 ms fade with 255 and 0. Cutting it off after 100 ms still sends the callback with
        // 0 and hides the view.
        util.FadeOn(0, 0, 0, 255, 0, 1000);
        idleFor(100);
        assertTrue(Host.messages().isEmpty());
        util.FadeOff();
        assertEquals(View.GONE, activity.GetFadeView().getVisibility());
        assertEquals(Collections.singletonList("UtilObject._FadeCallback(0)"), Host.messages());
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        start(null);
        // The sticky battery broadcast gives level 45 of scale 100, so the expected level is 0.45.
        activity.getApplicationContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String files = activity.getFilesDir().getAbsolutePath();
        // The registered stats give available storage as the third count (1000 blocks) times 4096.
        ShadowStatFs.registerStats(files, 2000, 1500, 1000);

        assertEquals(0.45f, util.GetBatteryLevel(), 1e-6);
        assertEquals(BatteryManager.BATTERY_PLUGGED_AC, util.GetBatteryPlug());
        assertEquals("9774d56d682e549c", util.GetAndroidId());
        assertEquals(files, util.GetLocalStragePath());
        assertEquals(activity.getCacheDir().getAbsolutePath(), util.GetLocalTemporaryPath());
        assertEquals(1000L * 4096, util.GetAvailableStorage(files));
        assertEquals("1.0", util.GetAppVersion());
        // Two calls return different IDs, so the value is new on each call.
        assertNotEquals(util.GetUniqID(), util.GetUniqID());
        assertEquals(android.os.Build.FINGERPRINT + " " + android.os.Build.PRODUCT, util.GetEmulator());
        assertEquals("02:00:00:00:00:00", util.GetMacAddress());
    }

    @Test
    public void openBrowserStartsAViewIntent() throws Exception {
        start(null);
        util.OpenBrowser("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void clipboardKeepsWhatWasSetAndNoTextIsNull() throws Exception {
        start(null);
        assertNull(Host.unity(util::ClipboardGet));
        Host.unity(() -> { util.ClipboardSet("invite-7Q2"); return null; });
        assertEquals("invite-7Q2", Host.unity(util::ClipboardGet));
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("lorlatia://a")));
        assertNull(Host.unity(util::ClipboardGet));
    }
}
