/*
 * Plain data holder mapped to XML by the Simple framework, where each public field becomes one
 * element and every element is required on read except note.
 */
package ralrolia.magicbox;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
class ExportInformation {
    @Element
    public String appVersion;
    @Element
    public String author;
    @Element
    public String devices;
    @Element
    public float dpi;
    /**
     * Optional, and written as a CDATA section, so its text is kept without XML escaping.
     */
    @Element (required = false, data = true)
    public String note;
    @Element
    public int orientation;
    @Element
    public int realScreenHeight;
    @Element
    public int realScreenWidth;
    @Element
    public int screenHeight;
    @Element
    public int screenWidth;
    @Element
    public String title;
}
