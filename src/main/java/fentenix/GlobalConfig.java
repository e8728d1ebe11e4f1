/*
 * Maps the root element "global" through Simple XML. Every element is optional and strict=false
 * ignores unknown ones, so a missing element keeps the field's initial value, such as -1 or true.
 */
package fentenix;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Contents of Games/global.xml: language, theme and debugging options.
 */
@Root(name = "global", strict = false)
public class GlobalConfig {
    @Element(name = "language", required = false)
    public String languageID;
    @Element(name = "theme", required = false)
    public String themeCode;
    @Element(name = "debug", required = false)
    public boolean enableDebugging;
    @Element(name = "threadAffinityCpu", required = false)
    public int threadAffinityCpu = -1;
    @Element(name = "cacheFD", required = false)
    public boolean cacheFileDescriptors = true;
}
