/*
 * Checks the in-game scripts dialog of a started game. openScripts sets up a game whose combo runs
 * two scripts and opens the dialog through the menu. Each test then edits, adds, renames or
 * deletes scripts by tapping buttons inside rows found with row. It checks the files under Scripts
 * and the fields of the combo's ScriptComboAction entries. The fixture helpers come from
 * InGameToolsTest, and endGame ends the game afterwards.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.core.EmuManager;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.ScriptComboAction;

/** The scripts dialog: what confirm writes, and the combos' script references after a rename or a delete. */
@RunWith(RobolectricTestRunner.class)
public class LayoutScriptSettingsTest {
    /**
     * Set in openScripts; endGame skips when it is still null.
     */
    private AppDriver d;
    /**
     * The game's Scripts folder, which holds scripts.xml and one .js file per script code.
     */
    private File scripts;

    /** Doom with scripts scr1 "Stop" and scr2 "Old", and a combo that runs both; the scripts dialog open. */
    private void openScripts() throws Exception {
        d = AppDriver.launch().finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        // The only folder, since Doom is the only game added.
        File game = new File(fentenix.Global.gamesDataPath).listFiles(File::isDirectory)[0];
        // Both combo actions are scripts, scr1 first and scr2 second; the rename test reads them
        // back by these indexes.
        InGameToolsTest.write(new File(game, "layouts.xml"), InGameToolsTest.layout(InGameToolsTest.widget("combo", "Combo", "spell", 10,
                "<actions class=\"java.util.ArrayList\">"
                + "<ComboAction class=\"fentenix.layout.widgets.ScriptComboAction\"><name>a1</name><scriptID>scr1</scriptID></ComboAction>"
                + "<ComboAction class=\"fentenix.layout.widgets.ScriptComboAction\"><name>a2</name><scriptID>scr2</scriptID></ComboAction>"
                + "</actions>")));
        scripts = new File(game, "Scripts");
        InGameToolsTest.write(new File(scripts, "scripts.xml"), "<scripts><script><name>Stop</name><code>scr1</code></script>"
                + "<script><name>Old</name><code>scr2</code></script></scripts>");
        InGameToolsTest.write(new File(scripts, "scr1.js"), "function main() { return 1; }");
        InGameToolsTest.write(new File(scripts, "scr2.js"), "function main() { return 2; }");
        d.startGame("Doom");
        d.key(KeyEvent.KEYCODE_MENU);
        d.pick("common_scripts");
    }

    /**
     * The text view showing a title carries its whole list row as its tag, so that row's own
     * settings or delete button can be found inside it.
     */
    private View row(String title) {
        return (View) d.byText(title).getTag();
    }

    @After
    public void endGame() {
        if (d != null && d.activity instanceof uiEmulationActivity)
            d.endGame();
    }

    @Test
    public void aSecondUnchangedEditKeepsTheFirstAndNewScriptsAreWritten() throws Exception {
        openScripts();
        // The first edit makes scr1 return 0. Reopening it and confirming without typing must not
        // change that.
        d.tap(row("Stop").findViewById(R.id.item_settings));
        d.type(R.id.script, "function main() { return 0; }");
        d.tap(R.id.combo_folder_edit_confirm);
        d.tap(row("Stop").findViewById(R.id.item_settings));
        d.tap(R.id.combo_folder_edit_confirm);
        // The add button creates a new script, and the outer confirm writes everything.
        d.tap(R.id.addbutton);
        d.tap(R.id.confirm);

        assertEquals("function main() { return 0; }", InGameToolsTest.read(new File(scripts, "scr1.js")));
        assertEquals("function main() { return 2; }", InGameToolsTest.read(new File(scripts, "scr2.js")));
        // Four files: scripts.xml, scr1.js, scr2.js and the new script's file.
        assertEquals("the added one, with its template", 4, scripts.list().length);
    }

    @Test
    public void renameKeepsTheCombosReferenceAndDeleteDropsIt() throws Exception {
        openScripts();
        // Tapping a title opens the rename box.
        d.tap("Stop");
        d.type(R.id.value, "Go");
        d.tap(R.id.confirm);
        d.tap(R.id.delmodestart);
        d.tap(row("Old").findViewById(R.id.item_delete));
        d.tap(R.id.confirm);

        // Deleting Old removes scr2.js and its entry. The combo action that pointed to it is left
        // with a null scriptID and script, while the renamed one keeps scr1 and shows Go.
        assertFalse(new File(scripts, "scr2.js").exists());
        assertFalse(InGameToolsTest.read(new File(scripts, "scripts.xml")).contains("scr2"));
        Combo spell = (Combo) EmuManager.findWidgetByName("spell");
        ScriptComboAction renamed = (ScriptComboAction) spell.actions.get(0);
        assertEquals("scr1", renamed.scriptID);
        assertEquals("Go", renamed.getText());
        ScriptComboAction deleted = (ScriptComboAction) spell.actions.get(1);
        assertNull(deleted.scriptID);
        assertNull(deleted.script);
    }

    @Test
    public void afterEveryScriptIsDeletedTheHintShowsAndDeleteModeStaysOff() throws Exception {
        openScripts();
        d.tap(R.id.delmodestart);
        d.tap(row("Stop").findViewById(R.id.item_delete));
        d.tap(row("Old").findViewById(R.id.item_delete));
        // Delete mode is started again with no scripts left: its end button must not appear, and
        // the add hint must be shown.
        d.tap(R.id.delmodestart);

        assertNull(d.byId(R.id.delmodeend));
        assertTrue(d.byText("msg_press_plus_add_item").isShown());
    }
}
