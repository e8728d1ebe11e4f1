package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A CD drive of a game's profile: a folder mounted as CD-ROM, or an image file (iso, cue)
 * mounted with imgmount. driveLetter is written as DOS takes it, e.g. "d:".
 */
@Root(name = "cdrom", strict = false)
public class CDROMItem {
    @Element(name = "id", required = false)
    private String id;
    @Element(name = "sourcePath", required = false)
    public String sourcePath;
    @Element(name = "label", required = false)
    public String label;
    @Element(name = "driveLetter", required = false)
    private String driveLetter;
    @Element(name = "checked", required = false)
    private boolean checked;
    @Element(name = "mappedImage", required = false)
    private boolean mappedImage;

    public String getId() {
        return id;
    }

    public String getDriveLetter() {
        return driveLetter;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isMappedImage() {
        return mappedImage;
    }
}
