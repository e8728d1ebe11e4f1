package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A layout script. name is shown to the user; code is its ID and the name of its file, code +
 * ".js" in the game's scripts folder, which holds text.
 */
@Root(name = "script", strict = false)
public class LayoutScript {

    @Element(required = false)
    public String name;

    @Element(required = false)
    public String code;

    public String text = "";

    public LayoutScript() {
    }

    public LayoutScript(String name) {
        this.name = name;
        code = RandomStringGenerator.generateRandomString(8, RandomStringGenerator.Mode.ALPHANUMERIC);
    }

    public void copyTo(LayoutScript target) {
        target.name = name;
        target.code = code;
        target.text = text;
    }
}
