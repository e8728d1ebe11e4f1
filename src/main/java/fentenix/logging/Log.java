package fentenix.logging;

/**
 * Application log: messages go to the Android log under one tag. DEBUG tells callers whether to log details.
 */
public class Log {

    public static final String TAG = "fentenix";

    public static boolean DEBUG = false;

    public static void log(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
