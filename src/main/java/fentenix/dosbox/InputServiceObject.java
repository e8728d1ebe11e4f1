/*
 * A plain mutable record with public fields that holds one input event; isAbsolute reports whether
 * its mouse type is absolute.
 */
package fentenix.dosbox;

import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;

/**
 * One slot of the InputService ring. eventType: 0 mouse, 1 keyboard, 2 save state, 3 load state.
 */
public class InputServiceObject {
    public int eventType;
    public int keyCode;
    public int pointerID;
    public float x, y, down_x, down_y;
    public MouseType mouseType;
    public MouseAction action;
    public MouseButton button;
    public boolean displayCoordinates;
    public boolean skippable;
    public long eventTime;
    public boolean isCtrl, isAlt, isShift, isDown, isUnicode;

    /**
     * False when mouseType is null or any other type.
     */
    public boolean isAbsolute() {
        return mouseType == MouseType.absolute;
    }
}
