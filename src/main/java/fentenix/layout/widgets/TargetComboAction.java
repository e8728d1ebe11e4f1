/*
 * Combo step holding the same event, point and button fields as the PointClick widget, with the
 * same defaults: a left click at 500, 500, the middle of the 0 to 1000 mouse range. copyTo carries
 * all four into another target action.
 */
package fentenix.layout.widgets;

import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Mouse event at a fixed point. x and y are in the core's mouse units (0 to 1000 across the
 * picture).
 */
@Root(name = "TargetComboAction", strict = false)
public class TargetComboAction extends ComboAction {
    @Element(name = "action", required = false)
    public PointClickAction action = PointClickAction.click;

    @Element(name = "x", required = false)
    public float x = 500;

    @Element(name = "y", required = false)
    public float y = 500;

    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton = MouseButton.left;

    public TargetComboAction() {
        super();
        setType(ComboActionType.target);
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        // The cast assumes the target is a TargetComboAction; any other action class throws
        // ClassCastException here.
        TargetComboAction item = (TargetComboAction) combo;
        item.action = action;
        item.x = x;
        item.y = y;
        item.mouseButton = mouseButton;
    }
}
