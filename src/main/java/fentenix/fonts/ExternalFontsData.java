package fentenix.fonts;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of fonts.xml in a game's root folder: the game's own fonts.
 */
@Root(name = "ExternalFonts", strict = false)
public class ExternalFontsData {
    @ElementList(name = "fonts", required = false)
    public List<ExternalFontItem> fonts = new ArrayList<ExternalFontItem>();
}
