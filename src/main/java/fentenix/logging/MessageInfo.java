package fentenix.logging;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import fentenix.Global;
import fentenix.locales.Localization;

/**
 * Short messages for the user (toasts). The texts are localization keys, unless told otherwise (infoEx).
 */
public class MessageInfo {

    private static Handler handler;

    public static void init() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static void info(String key) {
        show(Localization.getString(key), Toast.LENGTH_LONG, false);
    }

    /**
     * @param important shown in the middle of the screen, so it is not missed
     */
    public static void info(String key, boolean important) {
        show(Localization.getString(key), Toast.LENGTH_LONG, important);
    }

    public static void shortInfo(String key) {
        show(Localization.getString(key), Toast.LENGTH_SHORT, false);
    }

    /**
     * Shows the text as it is, without localization.
     */
    public static void infoEx(String text) {
        show(text, Toast.LENGTH_LONG, false);
    }

    private static void show(final String text, final int duration, final boolean center) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(Global.context, text, duration);
                if (center) toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
