/*
 * Holds one key binding, a key code plus enabled, ctrl, alt and shift flags, which Simple XML maps
 * to a "key" element. Every mapped element is optional and strict=false skips unknown children, so
 * a missing element leaves the value the no-argument constructor set. copyTo transfers the five
 * mapped fields to another instance.
 */
package fentenix.keyboard;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "key", strict = false)
public class Key
{
    @Element(required = false, name = "keyCode")
    public int keyCode;

    @Element(required = false, name = "enabled")
    public boolean enabled;

    @Element(required = false, name = "ctrl")
    public boolean ctrl;

    @Element(required = false, name = "alt")
    public boolean alt;

    @Element(required = false, name = "shift")
    public boolean shift;

    /**
     * tag has no XML annotation, so it is never written or read, and copyTo does not transfer it.
     */
    public int tag;

    public Key()
    {
        // A key code of -1 means no key is assigned yet; the int constructor takes the code
        // directly instead.
        keyCode = -1;
        enabled = false;
        ctrl = false;
        alt = false;
        shift = false;
    }

    public Key(int code)
    {
        enabled = false;
        ctrl = false;
        alt = false;
        shift = false;
        keyCode = code;
    }

    public void setKeyCode(int keyCode)
    {
        this.keyCode = keyCode;
    }

    public int getKeyCode()
    {
        return keyCode;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isCtrl()
    {
        return ctrl;
    }

    public void setCtrl(boolean ctrl)
    {
        this.ctrl = ctrl;
    }

    public boolean isAlt()
    {
        return alt;
    }

    public void setAlt(boolean alt)
    {
        this.alt = alt;
    }

    public boolean isShift()
    {
        return shift;
    }

    public void setShift(boolean shift)
    {
        this.shift = shift;
    }

    /**
     * Overwrites all five mapped fields of target through its setters and leaves target.tag as it
     * was.
     */
    public void copyTo(Key target)
    {
        target.setKeyCode(keyCode);
        target.setEnabled(enabled);
        target.setCtrl(ctrl);
        target.setAlt(alt);
        target.setShift(shift);
    }
}
