/*
 * Widget that sends a mouse event at its stored point each time a touch is released on it, unless
 * the mouse is disabled. onTouchUp hands over to start, which turns the action into one or two
 * Input.setMouseValues calls; click sends down then up at the same point with mouseButton. The
 * point, button and action are kept in layout XML, and copyTo duplicates them into another
 * PointClick. TargetComboAction holds the same choices for combos.
 */
package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.core.EmuManager;
import fentenix.dosbox.Input;
import fentenix.graphics.controls.BasicElement;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Clicks (or moves, presses, releases) the mouse at a fixed point of the game picture. x and y are
 * in the core's mouse units, 0 to 1000 across the picture.
 */
@Root(name = "PointClick", strict = false)
public class PointClick extends Widget {
    @Element(name = "action", required = false)
    public PointClickAction action = PointClickAction.click;

    @Element(name = "x", required = false)
    public float x = 500;

    @Element(name = "y", required = false)
    public float y = 500;

    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton = MouseButton.left;

    public PointClick() {
        super();
    }

    /**
     * The x and y parameters place the widget on screen; the target fields x and y keep their
     * defaults 500, 500, the middle of the 0 to 1000 mouse range.
     */
    public PointClick(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.point_click);
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        // The event goes out on release, and is skipped while EmuManager reports the mouse
        // disabled.
        if (!EmuManager.isMouseDisabled())
            start(pointerID);
    }

    public void start(int pointerID) {
        // An action left null by loading matches no branch and sends nothing.
        if (action == PointClickAction.click) {
            Input.setMouseValues(pointerID, x, y, MouseAction.down, mouseButton, false);
            Input.setMouseValues(pointerID, x, y, MouseAction.up, mouseButton, false);
        } else if (action == PointClickAction.move) {
            // A move carries no button, hence null.
            Input.setMouseValues(pointerID, x, y, MouseAction.move, null, false);
        } else if (action == PointClickAction.down) {
            Input.setMouseValues(pointerID, x, y, MouseAction.down, mouseButton, false);
        } else if (action == PointClickAction.up) {
            Input.setMouseValues(pointerID, x, y, MouseAction.up, mouseButton, false);
        }
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        // The cast assumes the target is a PointClick; the target point and button are copied so
        // the duplicate acts on the same spot.
        PointClick copy = (PointClick) to;
        copy.action = action;
        copy.x = x;
        copy.y = y;
        copy.mouseButton = mouseButton;
    }
}
