package fentenix.mouse;

/**
 * Mouse buttons with the index the native side uses (0 left, 1 right, 2 middle). none and
 * disabled carry no button and have a negative index.
 */
public enum MouseButton {
    disabled(-2),
    none(-1),
    left(0),
    right(1),
    middle(2);

    private final int index;

    MouseButton(int index) {
        this.index = index;
    }

    public int get() {
        return index;
    }
}
