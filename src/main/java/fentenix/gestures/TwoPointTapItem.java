package fentenix.gestures;

import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Two-finger tap settings of a layout: a second finger presses mouseButton. With doMouseDownOnly
 * the button is pressed on the first finger and released when that finger is lifted.
 */
@Root(name = "twopointtapitem", strict = false)
public class TwoPointTapItem {
    @Element(name = "enabled", required = false)
    public boolean enabled = false;

    @Element(name = "doMouseDownOnly", required = false)
    public boolean doMouseDownOnly = false;

    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton = MouseButton.right;
}
