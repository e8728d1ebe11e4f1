package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A pixel of a pixel trigger, in the coordinates of the emulator frame the trigger was captured
 * at.
 */
@Root(name = "pixel", strict = false)
public class PixelPoint {

    @Element(required = false)
    public int x;

    @Element(required = false)
    public int y;
}
