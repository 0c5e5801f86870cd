package net.lorlatia.ae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private static List<String> playerCalls() {
        List<String> calls = new ArrayList<>();
        // Keeps only the first word of each logged line, so arguments do not affect the
        // comparison.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) calls.add(item.msg.split(" ")[0]);
        return calls;
    }

    @Test
    public void hostsThePlayerFullScreenUnderAnOverlayWithAHiddenFadeView() throws Exception {
        UnityActivity activity = Host.launch(null, null).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content view is the player and child 1 is the overlay layout; the fade
        // view is the overlay's first child and starts hidden.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(UnityPlayer.currentActivity, activity);
        assertSame(activity.GetLayout(), content.getChildAt(1));
        assertSame(activity.GetFadeView(), activity.GetLayout().getChildAt(0));
        assertEquals(View.GONE, activity.GetFadeView().getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void lifecycleAndInputReachThePlayer() throws Exception {
        ActivityController<UnityActivity> controller = Host.launch(null, null);
        UnityActivity activity = controller.get();
        // setup() already resumed the activity, so the expected list begins with "resume" before
        // this pause and resume.
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Key and touch input each log "injectEvent". The final teardown logs "pause" then "quit",
        // and stop adds nothing.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("resume", "pause", "resume", "windowFocusChanged", "configurationChanged",
                "injectEvent", "injectEvent", "pause", "quit"), playerCalls());
    }

    @Test
    public void lowMemoryAndEveryTrimLevelPurgeUnityMemory() throws Exception {
        UnityActivity activity = Host.launch(null, null).get();
        activity.onLowMemory();
        // Low memory and both the UI_HIDDEN and COMPLETE trim levels each send one MemoryPurge
        // message.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(Arrays.asList("PlatformUtilObject.MemoryPurge()", "PlatformUtilObject.MemoryPurge()",
                "PlatformUtilObject.MemoryPurge()"), Host.messages());
    }

    @Test
    public void isAppExistsSaysWhetherThePackageIsInstalled() throws Exception {
        UnityActivity activity = Host.launch(null, null).get();
        assertFalse(UnityActivity.isAppExists("com.twitter.android", activity));
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // The same package name is reported absent before installPackage and present after it.
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        assertTrue(UnityActivity.isAppExists("com.twitter.android", activity));
    }
}
