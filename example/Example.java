/*
 * Runs one scripted session of the app under Robolectric and prints each plug-in call's result and
 * the new UnitySendMessage lines, without asserting anything. Device state (battery broadcast,
 * Android id, storage stats, Pictures folder, store binding) is set up before the activity
 * launches, so the plug-ins see it from their first call. Every plug-in call goes through say,
 * which finds the method by reflection and prints what it returns. Calls to unityLines after a
 * step print only the messages that arrived since the previous print, using the shared seen
 * counter. Where a message comes in asynchronously, Host.waitFor blocks until it is there, so it
 * is printed in order.
 */
package net.lorlatia.ae;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.android.vending.billing.StandInStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.belmeria.fcm.FCMPlugin;
import jp.belmeria.googleplay.ShopPlugin;
import jp.belmeria.httpd.HttpdPlugin;
import jp.belmeria.networkstatus.NetworkStatusPlugin;
import jp.belmeria.sns.SnsPlugin;
import jp.belmeria.unityplatformutil.PlatformUtilPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: Robolectric plays the device and this class plays the game's scripts. It launches
 * UnityActivity from a tapped link, creates each plug-in, calls it as Unity would, and prints what
 * comes back and the UnitySendMessage lines. Run it with
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * How many entries of Host.messages() have already been printed; unityLines prints from this
     * index on and then moves it to the end.
     */
    private int seen;

    /** Calls a plug-in method by name as Unity's AndroidJavaObject does, and prints the outcome. */
    private Object say(Object plugin, String name, Object... args) throws Exception {
        // Only methods declared on the plug-in's own class are searched, and the first one with a
        // matching name and argument count wins; getDeclaredMethods has no defined order, so
        // overloads with the same count are not told apart.
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // Lets the call reach non-public methods too, as Unity's bridge can.
            m.setAccessible(true);
            // Boxed arguments such as the Integer values for FadeOn are unboxed by Method.invoke
            // into int parameters; the value Host.unity hands back is both printed and returned.
            Object result = Host.unity(() -> m.invoke(plugin, args));
            System.out.println(plugin.getClass().getSimpleName() + "." + name + Arrays.toString(args) + " -> " + result);
            return result;
        }
        // Reached when no declared method has this name and argument count, which ends the whole
        // run.
        throw new NoSuchMethodException(name);
    }

    private void unityLines() {
        // Example: with seen at 3 and five messages, entries 3 and 4 are printed and seen becomes
        // 5.
        for (String line : Host.messages().subList(seen, Host.messages().size())) System.out.println("  UnitySendMessage " + line);
        seen = Host.messages().size();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: a battery, an Android id, storage, a Pictures folder and the Play store.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // A fixed Android id, so GetAndroidId and GetUniqID have a set value to read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c0d41e37b86");
        // Robolectric reports 1000 blocks, 600 free and 500 available for this path, which
        // GetAvailableStorage is later asked about.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 600, 500);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // The store is bound before launch, so the shop's billing setup can connect when
        // ShopPlugin starts it.
        StandInStore store = Host.bindStore();

        // Launched from a tapped link, which GetLaunchURL later reports; FCMPluginTest shows that
        // the second argument is the event that FCMPlugin.GetEvent hands out.
        UnityActivity activity = Host.launch("lorlatia://open?page=news", "campaign").get();
        unityLines();

        PlatformUtilPlugin util = new PlatformUtilPlugin();
        say(util, "Init", "PlatformUtilObject");
        say(util, "GetLaunchURL");
        say(util, "OpenMenu", "PlatformUtilObject");
        // Chooses the menu item with id 1 from the menu that OpenMenu put up, so its message shows
        // up in the next unityLines.
        shadowOf(activity).clickMenuItem(1);
        unityLines();
        say(util, "OpenDialog", "Notice", "A new version is out.", "Update", "Later");
        // Presses the positive button of the dialog OpenDialog just showed, so GetDialogStatus
        // then reports that choice.
        Host.tap((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        say(util, "GetDialogStatus");
        say(util, "CloseDialog");
        unityLines();
        say(util, "ShowProgress");
        say(util, "HideProgress");
        // HideProgress finishes asynchronously; without this wait, unityLines could run before the
        // _ProgressFinished message arrives and miss it.
        Host.waitFor(() -> Host.messages().contains("PlatformUtilObject._ProgressFinished(hide)"));
        unityLines();
        say(util, "FadeOn", 0, 0, 0, 0, 255, 300);
        // The fade ends in a callback message; waiting for it keeps the printout in order before
        // FadeOff is called.
        Host.waitFor(() -> Host.messages().contains("PlatformUtilObject._FadeCallback(255)"));
        unityLines();
        say(util, "FadeOff");
        System.out.println("  fade view " + (activity.GetFadeView().getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Parameterless getters, each called once through say; their names are used exactly as the
        // plug-in declares them.
        for (String name : new String[] {"GetMacAddress", "GetAndroidId", "GetLocalStragePath", "GetLocalTemporaryPath",
                "GetUniqID", "GetAppVersion", "GetEmulator", "IsRooted", "GetBatteryLevel", "GetBatteryPlug"}) {
            say(util, name);
        }
        // The same path whose stats were registered with ShadowStatFs above.
        say(util, "GetAvailableStorage", app.getFilesDir().getPath());
        say(util, "OpenBrowser", "https://example.com/news");
        // getNextStartedActivity takes the intent OpenBrowser started off Robolectric's queue, so
        // each started activity is printed once.
        System.out.println("  started " + shadowOf(activity).getNextStartedActivity());
        say(util, "ClipboardSet", "invite-7Q2");
        say(util, "ClipboardGet");
        System.out.println("isAppExists(com.twitter.android) -> " + UnityActivity.isAppExists("com.twitter.android", activity));

        SnsPlugin sns = new SnsPlugin();
        say(sns, "Init", "NativeUI");
        say(sns, "Share", "{\"mess\":\"I reached level 10!\",\"url\":\"https://example.com\"}");
        System.out.println("  started " + shadowOf(activity).getNextStartedActivity());

        FCMPlugin fcm = new FCMPlugin();
        say(fcm, "Init", "PushObject");
        // As FCMPluginTest asserts, the first GetEvent after Init gives null and the second gives
        // the launch event; ClearEvent then empties it.
        say(fcm, "GetEvent");
        say(fcm, "GetEvent");
        say(fcm, "ClearEvent");
        // The first GetRegistrationId gives null and the second gives the token, as FCMPluginTest
        // asserts.
        say(fcm, "GetRegistrationId");
        say(fcm, "GetRegistrationId");

        NetworkStatusPlugin network = new NetworkStatusPlugin();
        say(network, "Init", "NetworkObject");
        say(network, "GetReachability");
        say(network, "GetSignalStrength");

        ShopPlugin shop = new ShopPlugin();
        // Asked before Init, so its value before setup is printed too.
        say(shop, "isCreate");
        say(shop, "Init", "ShopObject", "gem100,gem500");
        say(shop, "SetMessage", "Bought %s gems.", "The purchase was cancelled.", "Purchase error.", "Shop");
        // Arguments in order: base URL, SKU prefix and the third string; ShopTest shows the prefix
        // being added to item codes in the receipt post.
        say(shop, "SetBaseUrl", "http://127.0.0.1:8081", "net.lorlatia.ae.", "ae/1.0");
        say(shop, "getCurrencyCode");
        say(shop, "Buy", "gem100", "session-1");
        // The purchase result dialog appears asynchronously, so the run waits until it is both
        // created and showing before reading its message.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog result = ShadowDialog.getLatestDialog();
        System.out.println("  dialog: " + shadowOf((AlertDialog) result).getMessage());
        // Pressing OK on the result dialog ends the buy, so GetActive afterwards shows the final
        // state.
        Host.tap((AlertDialog) result, DialogInterface.BUTTON_POSITIVE);
        say(shop, "GetActive");
        say(shop, "VerifyPurchase", "session-1");
        say(shop, "isVerifyPurchase");
        unityLines();

        // HttpdPlugin serves from a www folder under the app's files directory, so index.html has
        // to be written before Init.
        File www = new File(app.getFilesDir(), "www");
        www.mkdirs();
        Files.write(new File(www, "index.html").toPath(), "<html>\n<body>News</body>\n</html>\n".getBytes());
        HttpdPlugin httpd = new HttpdPlugin();
        say(httpd, "Init", "HttpdObject");
        // HttpdPluginTest asserts that Init opens port 8080, which is why this fixed local port is
        // used.
        try (InputStream in = new URL("http://127.0.0.1:8080/index.html").openStream()) {
            System.out.println("  GET /index.html:\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Stops the server; after this, connections are refused, as HttpdPluginTest checks.
        say(httpd, "Destroy");
    }
}
