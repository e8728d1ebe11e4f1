/*
 * Holds one static map of remembered strings. load reads it from autofill.xml in the games root,
 * get and set work only in memory, and save writes the map back only if set was called since the
 * last load or successful save.
 */
package fentenix.core;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.HashMap;
import java.util.Map;

import fentenix.Global;
import fentenix.IO.AndroidFile;

/**
 * Values the forms offer again next time (e.g. the folder a program was last picked from), kept
 * in Games/autofill.xml.
 */
public class AutoFill {

    @Root(name = "autofill", strict = false)
    static class Data {
        @ElementMap(name = "values", key = "key", attribute = true, required = false)
        Map<String, String> values = new HashMap<String, String>();
    }

    private static Data data = new Data();
    private static boolean changed = false;

    private static AndroidFile file() {
        return new AndroidFile(Global.gamesRootPath, "autofill.xml");
    }

    public static void load() {
        // Reset first, so a missing or unreadable file leaves an empty map rather than the
        // previous values.
        data = new Data();
        changed = false;
        AndroidFile file = file();
        if (!file.exists()) return;
        try {
            data = Global.loadXml(Data.class, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        // A failed write leaves changed true, so the next save tries again.
        if (!changed) return;
        try {
            Global.writeXml(data, file());
            changed = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String get(String key) {
        return data.values.get(key);
    }

    public static void set(String key, String value) {
        data.values.put(key, value);
        changed = true;
    }
}
