package fentenix.fonts;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.logging.Log;

/**
 * The current game's fonts, read from and written to fonts.xml in the game root. A font is
 * known by its file name in the game's fonts folder.
 */
public class ExternalFonts {

    private static ExternalFontsData data = new ExternalFontsData();

    private static AndroidFile getFile() {
        return new AndroidFile(Global.currentGameRootPath, "fonts.xml");
    }

    public static void load() {
        load(Global.currentGameRootPath);
    }

    /**
     * Reads the fonts of the game with this root folder; their typefaces come from its Fonts folder. The widget
     * importer reads the source game's fonts while it sets up that game's layout, so its widgets keep their fonts.
     */
    public static void load(String root) {
        data = new ExternalFontsData();
        AndroidFile file = new AndroidFile(root, "fonts.xml");
        if (!file.exists()) return;
        try {
            data = Global.loadXml(ExternalFontsData.class, file);
        } catch (Exception e) {
            Log.logError("ExternalFonts.load : " + e.getMessage());
        }
        for (ExternalFontItem item : data.fonts)
            item.fontsPath = new AndroidFile(root, "Fonts/").getAbsolutePath();
    }

    public static void save() {
        try {
            Global.writeXml(data, getFile());
        } catch (Exception e) {
            Log.logError("ExternalFonts.save : " + e.getMessage());
        }
    }

    public static void clear() {
        data = new ExternalFontsData();
    }

    public static ExternalFontItem getFont(String fileName) {
        for (ExternalFontItem item : data.fonts) {
            if (fileName.equals(item.fileName)) return item;
        }
        return null;
    }

    public static boolean hasFont(String fileName) {
        return getFont(fileName) != null;
    }

    public static void addFont(ExternalFontItem item) {
        data.fonts.add(item);
    }
}
