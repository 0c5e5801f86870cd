/*
 * Checks how NetworkStatusPlugin turns faked device state into a reachability code and a signal
 * level, running under Robolectric. The helpers set the connectivity shadow's NetworkInfo for each
 * network type, or the telephony shadow's SignalStrength, and then read the plugin. The tests
 * expect reachability codes 0, 1 and 2 and signal levels such as 0, 25, 50, 75 and 99. Each test
 * launches a new activity first, because Host.launch also clears the plugins' static fields.
 */
package jp.belmeria.networkstatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import net.lorlatia.ae.Host;
import net.lorlatia.ae.UnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
    private UnityActivity activity;
    /**
     * JUnit creates a new test object for each test method, so every test gets its own plugin
     * instance.
     */
    private final NetworkStatusPlugin plugin = new NetworkStatusPlugin();

    @Before
    public void start() throws Exception {
        // Launches with no URL and no event extra; the rest of the test uses the returned
        // activity.
        activity = Host.launch(null, null).get();
    }

    /** The device's part: the state of one kind of network. */
    private void network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the type, subtype 0, available, and the coarse
        // state; a later call for the same type replaces the earlier entry.
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The device's part: it reports signal strengths to the registered listener. */
    private int report(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm) {
        // Only the CDMA and GSM parts vary; each other technology gets a default-constructed part.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                        new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // Returns the plugin's level for the strengths just set, so each call sees only the latest
        // report.
        return plugin.GetSignalStrength();
    }

    private int gsm(int asu) {
        // Converts ASU to dBm as 2·ASU − 113, so ASU 20 gives −73 dBm and ASU 1 gives −111. ASU 99
        // becomes Integer.MAX_VALUE, the platform's marker for an unavailable value.
        return report(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(asu == 99 ? Integer.MAX_VALUE : asu * 2 - 113, 0, 0));
    }

    @Test
    public void reachabilityAndWifiSignalAsUnityAsks() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-60);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Init runs on the Unity-like thread before any query.
        Host.unity(() -> { plugin.Init("NetworkObject"); return null; });
        // Code 1 is what the plugin reports while Wi-Fi is connected.
        assertEquals(1, (int) Host.unity(plugin::GetReachability));
        // The GSM report of ASU 20 would give 99 on its own, but the expected level is the Wi-Fi
        // RSSI of −60 scaled to 0–99.
        assertEquals(WifiManager.calculateSignalLevel(-60, 99), gsm(20));
    }

    @Test
    public void reachabilityForEachNetworkState() {
        // Trace: Wi-Fi plus mobile gives 1, mobile alone gives 2, WiMAX alone also gives 2, and
        // nothing connected gives 0.
        network(ConnectivityManager.TYPE_WIFI, true);
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(1, activity.GetReachability());
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(2, activity.GetReachability());
        network(ConnectivityManager.TYPE_MOBILE, false);
        network(ConnectivityManager.TYPE_WIMAX, true);
        assertEquals(2, activity.GetReachability());
        network(ConnectivityManager.TYPE_WIMAX, false);
        assertEquals(0, activity.GetReachability());
    }

    @Test
    public void gsmSignalIsMappedFromAsu() {
        network(ConnectivityManager.TYPE_MOBILE, true);
        // Reads reachability once with only mobile connected; the result is not checked.
        activity.GetReachability();
        // Each pair is {ASU, expected level}. ASU 16 and 20 both reach 99, and both ASU 1 and the
        // unknown marker 99 give 0.
        int[][] asuToStrength = {{20, 99}, {16, 99}, {8, 75}, {4, 50}, {2, 25}, {1, 0}, {99, 0}};
        for (int[] pair : asuToStrength) assertEquals("asu " + pair[0], pair[1], gsm(pair[0]));
    }

    @Test
    public void unreadableLteSignalTextKeepsTheLevel() {
        // The network type is LTE, yet the GSM part with ASU 20 still yields 99.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(99, gsm(20));
    }

    @Test
    public void cdmaAndEvdoSignalsKeepTheLowerLevel() {
        // MAX_VALUE marks each EVDO field as unavailable in the first three reports.
        int none = Integer.MAX_VALUE;
        // Arguments are CDMA dBm, CDMA Ec/Io, EVDO dBm, EVDO Ec/Io and EVDO SNR. Here −70 dBm
        // alone looks strong, but Ec/Io −120 pulls the level down to 50.
        assertEquals(75, report(new CellSignalStrengthCdma(-80, -100, none, none, none), new CellSignalStrengthGsm()));
        assertEquals(50, report(new CellSignalStrengthCdma(-70, -120, none, none, none), new CellSignalStrengthGsm()));
        assertEquals(25, report(new CellSignalStrengthCdma(-98, -20, none, none, none), new CellSignalStrengthGsm()));
        // When EVDO values are present too, the result is the lower of the two levels. EVDO Ec/Io
        // −60 with SNR 4 drops it to 50, and Ec/Io −110 drops it to 0.
        assertEquals(75, report(new CellSignalStrengthCdma(-80, -100, -80, -70, 8), new CellSignalStrengthGsm()));
        assertEquals(50, report(new CellSignalStrengthCdma(-80, -100, -80, -60, 4), new CellSignalStrengthGsm()));
        assertEquals(0, report(new CellSignalStrengthCdma(-80, -100, -80, -110, 8), new CellSignalStrengthGsm()));
    }
}
