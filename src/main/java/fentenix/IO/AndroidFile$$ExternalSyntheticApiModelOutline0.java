/*
 * Static helpers that each wrap one platform call: building a ShortcutInfo.Builder, setting a
 * window's display cutout mode, and requesting or releasing pointer capture on an EmuVideo.
 */
package fentenix.IO;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.view.WindowManager;

import fentenix.graphics.EmuVideo;

public final class AndroidFile$$ExternalSyntheticApiModelOutline0 {
    public static ShortcutInfo.Builder m(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    public static void m(EmuVideo video) {
        video.requestPointerCapture();
    }

    /**
     * Takes no arguments and has an empty body, so calling it has no effect.
     */
    public static void m$1() {
    }

    public static void m$1(EmuVideo video) {
        video.releasePointerCapture();
    }
}
