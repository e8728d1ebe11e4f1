package fentenix.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Sizes shared by the whole framework. emu* is the size of the emulation view, the area the
 * widgets are laid out on (set by EmuManager.onGameScreenSizeChange); system* is the size of the
 * device display as the current activity sees it.
 */
public class Screen
{
    public static int emuWidth;
    public static int emuHeight;
    public static int emuOrientation = Configuration.ORIENTATION_UNDEFINED;

    public static int systemWidth;
    public static int systemHeight;

    /** Forgets the emulation view size, so the next game starts from a fresh size. */
    public static void init()
    {
        emuWidth = 0;
        emuHeight = 0;
        emuOrientation = Configuration.ORIENTATION_UNDEFINED;
    }

    public static void updateSystemSettings(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        systemWidth = metrics.widthPixels;
        systemHeight = metrics.heightPixels;
    }

    public static boolean isEmuLandscape()
    {
        return emuOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
