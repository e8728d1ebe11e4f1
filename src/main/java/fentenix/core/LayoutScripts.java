package fentenix.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetFinder;
import fentenix.layout.widgets.WidgetType;
import fentenix.logging.Log;

/**
 * The current game's layout scripts. The list (names and codes) is kept in scripts.xml in the
 * game's scripts folder, each text in code + ".js" beside it. An instance is only the file's root
 * element.
 */
@Root(name = "scripts", strict = false)
public class LayoutScripts {

    @ElementList(required = false, inline = true)
    public List<LayoutScript> list = new ArrayList<LayoutScript>();

    private static List<LayoutScript> scripts = new ArrayList<LayoutScript>();

    public static void load() {
        scripts = new ArrayList<LayoutScript>();

        AndroidFile af = new AndroidFile(Global.currentGameScriptsPath, "scripts.xml");
        if (!af.exists()) return;

        try {
            scripts = Global.loadXml(LayoutScripts.class, af).list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (LayoutScript script : scripts) {
            script.text = readText(new AndroidFile(Global.currentGameScriptsPath, script.code + ".js"));
        }
    }

    private static String readText(AndroidFile file) {
        if (!file.exists()) return "";
        try {
            return Files.readTextFile(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Writes scripts.xml. The script files are written by the caller.
     */
    public static void save() {
        AndroidFile af = new AndroidFile(Global.currentGameScriptsPath, "scripts.xml");

        try {
            LayoutScripts data = new LayoutScripts();
            data.list = scripts;
            Global.writeXml(data, af);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static List<LayoutScript> items() {
        return scripts;
    }

    public static void setScripts(List<LayoutScript> items) {
        scripts = items;
    }

    /**
     * Finds a script by its ID (code), which is what combos store.
     */
    public static LayoutScript getScriptByCode(String code) {
        if (code == null) return null;

        for (LayoutScript script : scripts) {
            if (code.equals(script.code)) return script;
        }
        return null;
    }

    /**
     * Points the script actions of all combos at the current scripts, unlinking removed ones.
     */
    public static void fixAllReferences() {
        WidgetFinder finder = new WidgetFinder();
        finder.setOnWidgetFinderEventListener(new WidgetFinder.WidgetFinderEventListener() {
            @Override
            public boolean onFind(Widget w) {
                ((Combo) w).updateScriptReference();
                return false;
            }
        });
        finder.get(new WidgetType[] {WidgetType.combo}, true, true);
    }

    /**
     * Runs the script and calls its main(). Returns main's result as a number (0 when it returns
     * nothing or the script fails); Combo goes on after 0 and closes otherwise.
     */
    public static int executeScript(LayoutScript script, Combo combo) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable shared = LayoutScriptContext.getScope();
            Scriptable scope = cx.newObject(shared);
            scope.setPrototype(shared);
            scope.setParentScope(null);

            cx.evaluateString(scope, script.text, script.name, 1, null);
            Object main = scope.get("main", scope);
            if (!(main instanceof Function)) return 0;

            Object result = ((Function) main).call(cx, scope, scope, new Object[0]);
            return (int) Context.toNumber(result);
        } catch (Exception ex) {
            Log.log("Script " + script.name + " of " + combo.getName() + " failed: " + ex.getMessage());
            return 0;
        } finally {
            Context.exit();
        }
    }
}
