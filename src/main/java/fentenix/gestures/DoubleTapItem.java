package fentenix.gestures;

import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Double-tap settings of a layout: a double tap outside widgets clicks mouseButton, or zooms when
 * zoom is set.
 */
@Root(name = "doubletapitem", strict = false)
public class DoubleTapItem {
    @Element(name = "enabled", required = false)
    public boolean enabled = false;

    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton = MouseButton.left;

    @Element(name = "zoom", required = false)
    public boolean zoom = false;
}
