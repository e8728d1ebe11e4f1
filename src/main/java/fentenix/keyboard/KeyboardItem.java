package fentenix.keyboard;

/**
 * Last state sent to the core for one key code.
 */
public class KeyboardItem {
    public boolean isDown, isCtrl, isAlt, isShift;
    public long downTime;

    public boolean equals(boolean down, boolean ctrl, boolean alt, boolean shift) {
        return isDown == down && isCtrl == ctrl && isAlt == alt && isShift == shift;
    }
}
