package fentenix.keyboard;

/**
 * One row of a virtual keyboard. keys is allocated once by the subclass, and keysCount says how
 * many of its slots the current layout uses.
 */
public class VirtualKeyboardRow
{
    public VirtualKeyboardKey[] keys;
    public int keysCount;
    // all keys share the row width evenly, otherwise each key takes its percentageWidth
    public boolean proportional;
}
