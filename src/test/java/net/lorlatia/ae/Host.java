package net.lorlatia.ae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.StandInStore;

import jp.belmeria.fcm.FCMPlugin;
import jp.belmeria.networkstatus.NetworkStatusPlugin;
import jp.belmeria.unityplatformutil.PlatformUtilPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The device's and Unity's part for the example and the tests: launches, threads, results. */
public final class Host {
    private Host() {
    }

    /** Launches UnityActivity in a fresh process, as a tapped link or notification would. */
    public static ActivityController<UnityActivity> launch(String url, String event) throws Exception {
        // The plug-ins' static state starts empty, as it would in a new process (Robolectric keeps
        // these classes loaded between tests).
        for (Class<?> c : new Class<?>[] {UnityActivity.class, PlatformUtilPlugin.class, FCMPlugin.class, NetworkStatusPlugin.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Final statics are constants and are left alone.
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                // Only int, boolean and reference fields reset. A static long or float would get
                // null, and Field.set throws IllegalArgumentException for that.
                f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
            }
        }
        // A null url gives an intent with no data, so no launch URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url))
                .setClassName(RuntimeEnvironment.getApplication(), UnityActivity.class.getName());
        if (event != null) intent.putExtra("event", event);
        // setup() carries the activity through create, start and resume to visible.
        return Robolectric.buildActivity(UnityActivity.class, intent).setup();
    }

    /** Makes the store reachable as the device's Play store would be, and returns it. */
    public static StandInStore bindStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInStore store = new StandInStore(app);
        // The action and package must equal those of the code's bind intent, or the shadow finds
        // no service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Runs the store's purchase screen that the activity started and hands its result back. */
    public static void finishPurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        ShadowActivity store = shadowOf(Robolectric.buildActivity(StandInStore.PurchaseScreen.class, screen).setup().get());
        // The result goes back under the request code the activity used.
        shadowOf(activity).callOnActivityResult(request.requestCode, store.getResultCode(), store.getResultIntent());
    }

    /** The player taps one of the dialog's buttons; its handler runs on the UI thread. */
    public static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's handler is posted, so the looper is drained to run it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a plug-in from a thread of its own, as Unity's scripts do. The UI thread runs only while
     * that thread waits, so a call that posts work to it returns before the work is done.
     */
    public static <T> T unity(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task, "UnityMain");
        thread.start();
        // The UI thread runs only while the Unity thread is WAITING, not TIMED_WAITING, for up to
        // ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !task.isDone() && System.currentTimeMillis() < end; Thread.sleep(1)) {
            if (thread.getState() == Thread.State.WAITING) shadowOf(Looper.getMainLooper()).idle();
        }
        // This runs work the call posted but did not wait for.
        shadowOf(Looper.getMainLooper()).idle();
        // If the call is still running, this throws TimeoutException. An exception from the call
        // arrives wrapped in ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Runs the UI thread until the condition holds (ten seconds at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** The UnitySendMessage lines so far, as "object.method(arg)". */
    public static List<String> messages() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) lines.add(item.msg);
        return lines;
    }
}
