package fentenix.mouse;

/**
 * Mouse actions with the code the native side uses (0 press, 1 release, 2 move).
 */
public enum MouseAction {
    none(-1),
    down(0),
    up(1),
    move(2);

    private final int code;

    MouseAction(int code) {
        this.code = code;
    }

    public int get() {
        return code;
    }
}
