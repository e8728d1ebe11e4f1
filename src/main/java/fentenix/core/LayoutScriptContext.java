package fentenix.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import fentenix.logging.MessageInfo;

/**
 * The object scripts reach as thiz, and the shared JavaScript scope that holds it.
 */
public class LayoutScriptContext {

    private static Scriptable scope;

    public static void init() {
        Context cx = Context.enter();
        try {
            // interpreted mode, Android cannot load generated classes
            cx.setOptimizationLevel(-1);
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "thiz", Context.javaToJS(new LayoutScriptContext(), scope));
        } finally {
            Context.exit();
        }
    }

    /**
     * Scope with the standard objects and thiz. Each script runs in its own scope on top of it.
     */
    public static Scriptable getScope() {
        if (scope == null) init();
        return scope;
    }

    public void showToast(String text) {
        MessageInfo.infoEx(text);
    }
}
