/*
 * Tests save states through the app driver: startDoom adds a game, rewrites the unlockSaveState
 * flag in its config.xml and only then starts it, so the profile is read with the chosen value.
 * With the flag off, the menu item, quick save and quick load must all be refused without touching
 * disk or core. With it on, quick save fills slot 6, quick load asks the core for slot 6, and the
 * load dialog ignores an empty slot and deletes slot 6's files.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fentenix.core.EmuManager;
import fentenix.locales.Localization;

/** Save-state slots on disk, the quick save/load of slot 6 (the combo's special action), and the blocked path. */
@RunWith(RobolectricTestRunner.class)
public class SaveStatesTest {
    private AppDriver d;
    private File game;

    private void startDoom(boolean unlocked) throws Exception {
        d = AppDriver.launch().finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        // Takes the first directory under the games data path as the game's folder, relying on the
        // just-added game being the only one there.
        game = new File(fentenix.Global.gamesDataPath).listFiles(File::isDirectory)[0];
        File config = new File(game, "config.xml");
        // The replace changes the file only if it holds exactly the false form of the tag.
        InGameToolsTest.write(config, InGameToolsTest.read(config).replace("<unlockSaveState>false</unlockSaveState>",
                "<unlockSaveState>" + unlocked + "</unlockSaveState>"));
        d.startGame("Doom");
    }

    @After
    public void endGame() {
        // The test may leave another activity in front, so ending the game is limited to the
        // emulation activity.
        if (d != null && d.activity instanceof uiEmulationActivity)
            d.endGame();
    }

    @Test
    public void blockedWhenTheProfileDoesNotUnlockThem() throws Exception {
        startDoom(false);
        assertFalse(EmuManager.isSaveStateEnabled);
        long mark = AppDriver.coreLogMark();

        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_savestate");
        assertNull("no slots dialog", d.byId(R.id.savestate_listview));
        assertEquals(Localization.getString("msg_save_states_blocked"), ShadowToast.getTextOfLatestToast());

        // Resetting first makes the count below cover only the two quick actions, one refusal
        // toast each.
        ShadowToast.reset();
        EmuManager.quickSaveState(true);
        EmuManager.quickSaveState(false);
        d.idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(new File(game, "Save6").exists());
        assertFalse(AppDriver.coreLogSince(mark).toString().contains("State"));
    }

    @Test
    public void quickStateUsesSlotSixAndTheDialogShowsAndDeletesIt() throws Exception {
        startDoom(true);
        long mark = AppDriver.coreLogMark();
        EmuManager.quickSaveState(true);
        File state = new File(game, "Save6/save_v2.sav");
        // The save is written asynchronously, so the test waits until the state file has content.
        assertTrue(d.waitFor(() -> state.length() > 0));
        assertTrue(new File(game, "Save6/screenshot.png").exists());
        EmuManager.quickSaveState(false);
        assertTrue(d.waitFor(() -> AppDriver.coreLogSince(mark).contains("nativeLoadState 6 -1")));

        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_loadstate");
        ListView slots = (ListView) d.byId(R.id.savestate_listview);
        // an empty slot loads nothing and the dialog stays
        d.tap("2");
        assertNotNull(d.byId(R.id.savestate_listview));
        assertFalse(AppDriver.coreLogSince(mark).toString().contains("nativeLoadState 2"));

        // setSelection alone does not build row views; measuring and laying out at the current
        // size does, so slot 6 (position 5) is found by subtracting the first visible position.
        slots.setSelection(5);
        slots.measure(View.MeasureSpec.makeMeasureSpec(slots.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(slots.getHeight(), View.MeasureSpec.EXACTLY));
        slots.layout(slots.getLeft(), slots.getTop(), slots.getRight(), slots.getBottom());
        View six = slots.getChildAt(5 - slots.getFirstVisiblePosition());
        assertEquals("6", ((android.widget.TextView) six.findViewById(R.id.slotnumber)).getText().toString());
        assertFalse(((android.widget.TextView) six.findViewById(R.id.size)).getText().toString().isEmpty());
        d.tap(six.findViewById(R.id.delete));
        d.tap(R.id.confirm);
        assertFalse(state.exists());
        assertFalse(new File(game, "Save6/screenshot.png").exists());
    }
}
