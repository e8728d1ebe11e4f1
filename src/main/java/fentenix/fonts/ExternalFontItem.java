/*
 * Holds one font entry read from XML (a title and a file name) and loads its Typeface on demand,
 * keeping the result in the typeface field so later calls reuse it. Files that are not SAF are
 * loaded in place. SAF files are first copied into the current game's cache folder and then loaded
 * from that copy.
 */
package fentenix.fonts;

import android.graphics.Typeface;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ExternalFontItem", strict = false)
public class ExternalFontItem {
    @Element(name = "title", required = false)
    public String title;
    @Element(name = "fileName", required = false)
    public String fileName = "";

    public Typeface typeface = null;
    public String fontsPath = null; // runtime only: the Fonts folder of the game whose fonts.xml listed it (null: the current game's)

    public ExternalFontItem() {
    }

    public ExternalFontItem(String title) {
        this.title = title;
    }

    /**
     * Copies title, fileName and the loaded typeface reference, but not fontsPath. A null target
     * is ignored.
     */
    public void copyTo(ExternalFontItem item) {
        if (item == null) return;

        item.title = title;
        item.fileName = fileName;
        item.typeface = typeface;
    }

    public Typeface getTypeFace() {
        if (typeface != null) return typeface;

        AndroidFile file = new AndroidFile(fontsPath != null ? fontsPath : Global.currentGameFontsPath, fileName);
        if (!file.isSaf()) {
            typeface = Typeface.createFromFile(file);
            return typeface;
        } else {
            // An existing cached copy named "font_" plus the file name is reused without copying
            // again, even if the source file has changed since.
            AndroidFile cachedCopy = new AndroidFile(Global.currentGameCachePath, "font_" + fileName);
            if (cachedCopy.exists()) {
                typeface = Typeface.createFromFile(cachedCopy);
                return typeface;
            } else {
                Files.fileCopy(file, cachedCopy);
                if (cachedCopy.exists()) {
                    typeface = Typeface.createFromFile(cachedCopy);
                    return typeface;
                }
            }
        }
        // Reached only when the cache copy did not appear. typeface stays null, so the next call
        // tries the copy again.
        return null;
    }

}
