package fentenix.core;

import fentenix.graphics.EmuVideo;

/**
 * Life cycle of the native core (libfentenix) and the calls it makes back into Java.
 */
public class NativeCore {
    /**
     * Runs the core with the config file written by DosboxConfig.saveToFile. It returns only
     * after nativeStop, so it is called on a thread of its own. gameRootPath holds the Save<n>
     * folders of the game.
     */
    public static native int nativeStart(String configFile, String gameRootPath);

    public static native void nativeStop();

    public static native void nativePause(boolean pause);

    /** option is NativeOption.ordinal(). */
    public static native void nativeSetOption(int option, int value, String text);

    /** Reads everything from the descriptor and closes it. */
    public static native byte[] nativeGetFileBytes(int fd);

    /** Called by the core when its picture size changes; returns the array the frames go to. */
    static byte[] onScreenSizeChange(int width, int height) {
        return EmuVideo.onNativeScreenSizeChange(width, height);
    }

    /** Called by the core after every frame. */
    static void onFrame() {
        EmuVideo.onNativeFrame();
    }
}
