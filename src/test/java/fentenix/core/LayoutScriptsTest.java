/*
 * Runs script texts through LayoutScripts.executeScript on a fresh Combo and checks the number
 * returned. Global.context is set and LayoutScriptContext.init is called before any script runs.
 */
package fentenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fentenix.Global;
import fentenix.layout.widgets.Combo;

/** What a combo's script action gets back from a script: main()'s number, 0 when there is none or it fails. */
@RunWith(RobolectricTestRunner.class)
public class LayoutScriptsTest {
    private static int run(String text) {
        // Each call wraps the text in a new LayoutScript, always named "s".
        LayoutScript script = new LayoutScript("s");
        script.text = text;
        return LayoutScripts.executeScript(script, new Combo());
    }

    @Test
    public void mainsResultOrZero() {
        Global.context = RuntimeEnvironment.getApplication();
        LayoutScriptContext.init();
        assertEquals(2, run("function main() { return 2; }"));
        assertEquals("each script has its own scope: no main left from the last one", 0, run("var x = 1;"));
        assertEquals("a failing script", 0, run("function main() { return missing.value; }"));
        // The script shows a toast through thiz; with no return value the result is still 0, and
        // the toast still appears.
        assertEquals("main returns nothing", 0, run("function main() { thiz.showToast('Hi'); }"));
        assertTrue(ShadowToast.showedToast("Hi"));
    }
}
