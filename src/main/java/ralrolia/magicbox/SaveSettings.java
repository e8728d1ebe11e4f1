package ralrolia.magicbox;

import java.util.HashMap;

/**
 * Static flags for settings groups that need saving. init starts an empty map.
 */
public class SaveSettings {
    public static HashMap<SaveSettingsType, Boolean> map;

    public static void init() {
        map = new HashMap<SaveSettingsType, Boolean>();
        map.clear();
    }

    public static void clear() {
        map.clear();
    }

    public static void save(SaveSettingsType type) {
        map.put(type, true);
    }

    public static boolean has(SaveSettingsType type) {
        // A type that was never flagged reads as false.
        return map.containsKey(type) && map.get(type);
    }
}
