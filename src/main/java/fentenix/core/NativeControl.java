package fentenix.core;

/**
 * Input entry points of the native core (libfentenix). Keys are Android key codes; mouse
 * actions and buttons are MouseAction.get() and MouseButton.get() values.
 */
public class NativeControl {
    public static native void sendNativeKey(int device, int keyCode, boolean down, boolean ctrl, boolean alt, boolean shift);

    /** Relative move: x,y and downX,downY give the offset. Absolute position: 0,0 and ax,ay in 0..1000. */
    public static native void nativeMouse(int device, int x, int y, int ax, int ay, int action, int button);

    /** Physical mouse: action 0 press, 1 release, 2 move. */
    public static native void nativeMouseEx(int x, int y, int dx, int dy, int action, int button);

    public static native void nativeJoystick(int device, int x, int y, int action, int button);

    public static native void nativeDpad(int device, int x, int y, int action, int button);

    public static native void nativeSaveState(int slot);

    /** fd is an open descriptor of the state file, or -1 to read Save<slot>/save_v2.sav of the game. */
    public static native void nativeLoadState(int slot, int fd);

    public static native int nativeGetMouseMaxX();

    public static native int nativeGetMouseMaxY();
}
