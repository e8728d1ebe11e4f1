/*
 * XML-mapped settings for a long-press gesture: on/off, vibration, an optional info message, the
 * hold time and which mouse button it acts as. Every element is optional and the root is
 * non-strict, so any element missing from the XML keeps the default written here.
 */
package fentenix.gestures;

import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "longpressitem", strict = false)
public class LongPressItem {
    @Element(name = "enabled", required = false)
    public boolean enabled = false;

    @Element(name = "vibrate", required = false)
    public boolean vibrate = false;

    @Element(name = "showInfo", required = false)
    public boolean showInfo = false;

    @Element(name = "infoMessage", required = false)
    public String infoMessage = "";

    /**
     * A default of 700 is used when the XML has no timing element.
     */
    @Element(name = "timing", required = false)
    public int timing = 700;

    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton = MouseButton.right;

    public LongPressItem() {
    }

    public LongPressItem(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
