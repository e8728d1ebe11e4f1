/*
 * Keeps the app-wide settings in static fields and copies them to and from the shared preferences
 * as text. load() reads each key and keeps the field's current value when the key was never saved,
 * so the field initializers act as defaults on first run. save() writes every field back, and
 * getBoolean and getInt convert the stored text to the field's type.
 */
package fentenix;

import fentenix.keyboard.VirtualKeyboard;

/**
 * Settings shared by all games (help at start, status bar, built-in keyboard look), kept in the
 * app's preferences.
 */
public class CrossSettings {

    public static boolean showCollectionToolTip = true;
    public static boolean showInGameHelp = true;
    public static boolean showDesignHelp = true;
    public static boolean modeStatusBarVisible = true;
    /**
     * Opacity of the built-in keyboard; load and save keep any int as it is, with no range check.
     */
    public static int dbxKeyboardOpacity = 100;
    /**
     * Stored through "" + int, so a color with the top bit set, as this default has, is saved as a
     * negative decimal that Integer.parseInt reads back unchanged.
     */
    public static int dbxKeyboardBackgroundColor = 0xFFFFFF00;
    public static VirtualKeyboard.BackgroundType dbxKeyboardBackgroundStyle = VirtualKeyboard.BackgroundType.fill;

    public static void load() {
        showCollectionToolTip = getBoolean("cs_collection_tooltip", showCollectionToolTip);
        showInGameHelp = getBoolean("cs_ingame_help", showInGameHelp);
        showDesignHelp = getBoolean("cs_design_help", showDesignHelp);
        modeStatusBarVisible = getBoolean("cs_mode_statusbar", modeStatusBarVisible);
        dbxKeyboardOpacity = getInt("cs_kb_opacity", dbxKeyboardOpacity);
        dbxKeyboardBackgroundColor = getInt("cs_kb_color", dbxKeyboardBackgroundColor);
        // The style is stored by constant name, so valueOf needs the exact text that name() wrote
        // in save().
        String style = Global.getSharedString("cs_kb_style");
        if (style != null)
            dbxKeyboardBackgroundStyle = VirtualKeyboard.BackgroundType.valueOf(style);
    }

    public static void save() {
        // "" + boolean gives "true" or "false", which Boolean.parseBoolean reads back; any other
        // stored text would load as false.
        Global.saveSharedPreferences("cs_collection_tooltip", "" + showCollectionToolTip);
        Global.saveSharedPreferences("cs_ingame_help", "" + showInGameHelp);
        Global.saveSharedPreferences("cs_design_help", "" + showDesignHelp);
        Global.saveSharedPreferences("cs_mode_statusbar", "" + modeStatusBarVisible);
        Global.saveSharedPreferences("cs_kb_opacity", "" + dbxKeyboardOpacity);
        Global.saveSharedPreferences("cs_kb_color", "" + dbxKeyboardBackgroundColor);
        Global.saveSharedPreferences("cs_kb_style", dbxKeyboardBackgroundStyle.name());
    }

    /**
     * A null from getSharedString means the key was never saved, so the passed default is
     * returned.
     */
    private static boolean getBoolean(String key, boolean value) {
        String s = Global.getSharedString(key);
        return s == null ? value : Boolean.parseBoolean(s);
    }

    private static int getInt(String key, int value) {
        String s = Global.getSharedString(key);
        return s == null ? value : Integer.parseInt(s);
    }
}
