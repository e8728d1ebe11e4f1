package fentenix.core;

import java.util.HashMap;
import java.util.Map;

import fentenix.Global;
import fentenix.IO.AndroidFile;

/**
 * Table from theme keys (e.g. "folder", "mainmenu_add") to the drawables of the loaded theme.
 */
public class Theme {

    private static final Map<String, Integer> images = new HashMap<String, Integer>();

    /** Folder of the user's custom theme (images named by key), or null when there is none. */
    public static String custom;

    public static void clear() {
        images.clear();
    }

    public static void add(String key, int drawableID) {
        images.put(key, drawableID);
    }

    /** Drawable of the key, or 0 (no resource) when the theme has none. */
    public static int get(String key) {
        Integer id = images.get(key);
        return id == null ? 0 : id;
    }

    /** Looks for the theme folder of that name under the app's Themes folder. */
    public static String loadThemeFromFile(String name) {
        if (Global.appThemesPath == null) return null;
        AndroidFile folder = new AndroidFile(Global.appThemesPath, name);
        return folder.exists() && folder.isDirectory() ? folder.getAbsolutePath() : null;
    }
}
