package fentenix.gui_modes;

import fentenix.layout.widgets.Widget;

/**
 * State of one finger in zoom mode: where it went down, where it was last taken into account, and
 * its newest position. widget is set while the finger holds the zoom widget.
 */
class ZoomTouchPointer {
    public final int pointerID;
    public Widget widget;
    public float down_x, down_y;
    public float lastMoveX, lastMoveY;
    public float nextMoveX, nextMoveY;

    public ZoomTouchPointer(int pointerID) {
        this.pointerID = pointerID;
    }
}
