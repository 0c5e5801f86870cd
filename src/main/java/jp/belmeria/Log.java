package jp.belmeria;

/**
 * Logging for the plug-ins: writes to the Android log only while LOG is set, which UnityActivity
 * takes from BuildConfig.DEBUG, so release builds log nothing through it.
 */
public final class Log {
    /**
     * Public and mutable. It is read on every call, so it must be set before the plug-ins log.
     */
    public static boolean LOG = false;

    public static boolean isDebug() {
        return LOG;
    }

    public static void d(String tag, String msg) {
        if (LOG) android.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (LOG) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOG) android.util.Log.e(tag, msg);
    }
}
