/*
 * A native activity that reports connectivity and a signal strength value to callers.
 * GetReachability classifies the connection as 0 for none, 1 for Wi-Fi or 2 for mobile or WiMAX,
 * and stores that mode in curmode. The phone-state listener, registered while the activity is
 * resumed, reads curmode on each signal change and writes signalStrength, which GetSignalStrength
 * returns. Until GetReachability has run, curmode is 0 and the cellular path is used.
 */
package jp.belmeria.networkstatus;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import jp.belmeria.Log;

@TargetApi(9)
public class NetworkStatusActivity extends NativeActivity {
    static final String TAG = "NetworkStatusActivity";

    @Override
    public void onCreate(Bundle saveInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(saveInstanceState);
        // Each created activity reports no signal until the first callback arrives.
        signalStrength = 0;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "networkstatus.onDestroy");
        super.onDestroy();
    }

    private TelephonyManager _telephonyManager = null;
    private int signalStrength;
    /**
     * Last result of GetReachability; the listener branches on this field rather than querying
     * connectivity itself.
     */
    private int curmode;

    /**
     * Caches the telephony service on first use, for both the LTE check and listener registration.
     */
    private TelephonyManager getTelephonyManager() {
        if (_telephonyManager == null) {
            _telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        return _telephonyManager;
    }

    public int GetReachability() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;

        try {
            // Any exception here, e.g. from a null result for an absent network type, is swallowed
            // and leaves the state UNKNOWN, which counts as not connected.
            wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        } catch (Exception e) {
        }

        if (wifi != NetworkInfo.State.CONNECTED) {
            NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;

            // Mobile is tried before WiMAX and the first connected one returns 2; a connected
            // Wi-Fi skips this loop and returns 1.
            final int[] mobile_type = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIMAX};
            for (int t : mobile_type) {
                try {
                    mobile = conMgr.getNetworkInfo(t).getState();
                } catch (Exception e) {
                }
                if (mobile == NetworkInfo.State.CONNECTED) {
                    curmode = 2;
                    return 2;
                }
            }
            curmode = 0;
            return 0;
        }
        curmode = 1;
        return 1;
    }

    /**
     * Makes no query; it returns the value written by the last callback, or 0.
     */
    public int GetSignalStrength() {
        return signalStrength;
    }

    private PhoneStateListener _phoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength sig) {
            int signalDbm;
            // Wi-Fi mode ignores sig, scales the current RSSI into 99 levels (0..98), and skips
            // both the LTE step and the base callback.
            if (curmode == 1) {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                signalDbm = info.getRssi();
                signalStrength = wifi.calculateSignalLevel(signalDbm, 99);
            } else {
                int signalAsu;
                // GSM ASU maps by bands, e.g. 10 falls in 8..15 and gives 75; 99, the platform's
                // unknown value, and 0..1 give 0.
                if (sig.isGsm()) {
                    signalAsu = sig.getGsmSignalStrength();
                    Log.d(TAG, "GSM:" + signalAsu);
                    if (signalAsu != 99) {
                        if (signalAsu >= 16) {
                            signalStrength = 99;
                        } else if (signalAsu >= 8) {
                            signalStrength = 75;
                        } else if (signalAsu >= 4) {
                            signalStrength = 50;
                        } else if (signalAsu > 1) {
                            signalStrength = 25;
                        } else {
                            signalStrength = 0;
                        }
                    } else signalStrength = 0;
                } else {
                    // EV-DO is used whenever it reports a negative dBm; its EcIo and SNR each map
                    // to a level 0..4 and the lower of the two is kept.
                    if (sig.getEvdoDbm() < 0) {
                        Log.d(TAG, "Evdo:" + sig.getEvdoDbm());
                        int signalEcio = sig.getEvdoEcio();
                        Log.d(TAG, "EvdoEcio:" + signalEcio);

                        if (signalEcio >= -65) signalEcio = 4;
                        else if (signalEcio >= -75) signalEcio = 3;
                        else if (signalEcio >= -90) signalEcio = 2;
                        else if (signalEcio >= -105) signalEcio = 1;
                        else signalEcio = 0;

                        signalAsu = sig.getEvdoSnr();
                        Log.d(TAG, "EvdoSnr:" + signalAsu);
                        if (signalAsu > 7) signalAsu = 4;
                        else if (signalAsu > 5) signalAsu = 3;
                        else if (signalAsu > 3) signalAsu = 2;
                        else if (signalAsu > 1) signalAsu = 1;
                        else signalAsu = 0;

                        // E.g. EcIo -80 gives 2 and SNR 8 gives 4, so the level is 2, which the
                        // switch below turns into 50.
                        signalStrength = (signalEcio >= signalAsu) ? signalAsu : signalEcio;
                    } else if (sig.getCdmaDbm() < 0) {
                        int dbmLevel;
                        signalAsu = sig.getCdmaDbm();
                        Log.d(TAG, "Cdma:" + sig.getCdmaDbm());
                        Log.d(TAG, "CdmaDbm:" + signalAsu);

                        // CDMA combines dBm and EcIo the same way, e.g. -90 dBm gives 2 and EcIo
                        // -100 gives 3, so the level is 2.
                        if (signalAsu >= -75) dbmLevel = 4;
                        else if (signalAsu >= -85) dbmLevel = 3;
                        else if (signalAsu >= -95) dbmLevel = 2;
                        else if (signalAsu >= -100) dbmLevel = 1;
                        else dbmLevel = 0;

                        signalAsu = sig.getCdmaEcio();
                        Log.d(TAG, "CdmaEcio:" + signalAsu);
                        if (signalAsu >= -90) signalAsu = 4;
                        else if (signalAsu >= -110) signalAsu = 3;
                        else if (signalAsu >= -130) signalAsu = 2;
                        else if (signalAsu >= -150) signalAsu = 1;
                        else signalAsu = 0;

                        signalStrength = (dbmLevel >= signalAsu) ? signalAsu : dbmLevel;
                    }

                    // map level 0..4 to a percentage-like value
                    switch (signalStrength) {
                        case 4:
                            signalStrength = 99;
                            break;
                        case 3:
                            signalStrength = 75;
                            break;
                        case 2:
                            signalStrength = 50;
                            break;
                        case 1:
                            signalStrength = 25;
                            break;
                        default:
                            signalStrength = 0;
                            break;
                    }
                }

                if (getTelephonyManager().getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                    String[] ssigs = sig.toString().split(" ");

                    int lte_signal_strength;

                    // Takes the ninth space-separated field of the SignalStrength string as the
                    // LTE value; a string with fewer fields or a field that is not an integer
                    // keeps the level found above.
                    try {
                        lte_signal_strength = Integer.parseInt(ssigs[8]);
                        // The field times 2 minus 113, e.g. 20 gives -73; on LTE this replaces the
                        // level above, so the value can be negative.
                        signalStrength = lte_signal_strength * 2 - 113;
                        Log.d(TAG, "LTE:" + signalStrength);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    }
                }

                super.onSignalStrengthsChanged(sig);
                Log.d(TAG, "SignalStrength: " + signalStrength);
            }
        }
    };

    /**
     * Registers the listener while visible; onPause unregisters it, so signalStrength keeps its
     * last value while paused.
     */
    public void onResume() {
        super.onResume();
        getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void onPause() {
        super.onPause();
        getTelephonyManager().listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}
