package fentenix.core;

import java.io.File;
import java.io.IOException;

import fentenix.Global;

/**
 * A marker file that lives from start-up until the collection activity is destroyed; finding it
 * at the next start means the last run ended abnormally.
 */
public class CrashTest {

    private static File marker() {
        return new File(Global.context.getFilesDir(), "crash_test_first");
    }

    public static void prepareFirst() {
        try {
            marker().createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAnyPrepared() {
        return marker().exists();
    }

    public static void stopFirst() {
        marker().delete();
    }
}
