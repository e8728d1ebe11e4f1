/*
 * Drives the app through AppDriver to check how the game collection is stored and shown. It covers
 * a collection.xml that is empty or broken at launch, the recent-games list written as games
 * start, when paste is hidden after a cut, and what a failed duplicate leaves. saved() reads
 * collection.xml back from disk and shown() counts the items in the collection grid. Each test can
 * then compare the screen with the saved file.
 */
package fentenix.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.locales.Localization;
import ralrolia.magicbox.AppDriver;
import ralrolia.magicbox.R;

/** collection.xml, its backup and crash copy, the recent list, paste targets and a failed duplicate. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRulesTest {

    private static CollectionConfig saved() throws Exception {
        // Reads the file afresh on every call, so each assertion sees what is on disk at that
        // moment.
        return Global.loadXml(CollectionConfig.class, new AndroidFile(Global.gamesConfigFile));
    }

    private static int shown(AppDriver d) {
        return ((GridView) d.activity.findViewById(R.id.collection_gridview)).getCount();
    }

    @Test
    public void emptyCollectionIsRestoredFromItsBackupAndABrokenOneKeptAsACrashCopy() throws Exception {
        AppDriver.launch().finishWelcome();
        CollectionConfig config = new CollectionConfig();
        config.items.add(new CollectionItem("avatar.png", "Doom", "d1"));
        Global.writeXml(config, new File(Global.gamesConfigFile + ".bcp"));
        // An empty collection.xml sits next to a .bcp backup holding one game, and the next launch
        // must show that game.
        new File(Global.gamesConfigFile).createNewFile();

        AppDriver d = AppDriver.launch();
        assertEquals(1, shown(d));
        assertNotNull(d.byText("Doom"));

        // The document is cut off mid-element. After relaunch nothing is shown, and the unreadable
        // text is kept byte for byte in exactly one file in gamesRootPath whose name starts with
        // collection.xml.bcp_crash_.
        String broken = "<collection><items><game><id>d1";
        Files.write(Paths.get(Global.gamesConfigFile), broken.getBytes(StandardCharsets.UTF_8));
        d = AppDriver.launch();
        assertEquals(0, shown(d));
        File[] copies = new File(Global.gamesRootPath).listFiles((dir, name) -> name.startsWith("collection.xml.bcp_crash_"));
        assertEquals(1, copies.length);
        assertEquals(broken, new String(Files.readAllBytes(copies[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void recentGamesAreMostRecentFirstWithoutRepeats() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE").addGame("Zork", "ZORK/ZORK.EXE");
        // Doom, Zork and Doom again leave two IDs, Doom's first. The second start moves Doom ahead
        // of Zork instead of adding a repeat.
        for (String name : new String[]{"Doom", "Zork", "Doom"}) {
            d.tap(name);
            // Takes the activity this tap started off Robolectric's queue before the next tap.
            shadowOf(d.activity).getNextStartedActivity();
        }
        CollectionLastStartedItems recent = Global.loadXml(CollectionLastStartedItems.class, new File(Global.gamesLastStartedConfigFile));
        assertEquals(2, recent.lastItemIDs.size());
        assertEquals(saved().items.get(0).getID(), recent.lastItemIDs.get(0));
        assertEquals(saved().items.get(1).getID(), recent.lastItemIDs.get(1));
    }

    @Test
    public void pasteIsOfferedNeitherInTheSourceFolderNorInsideACutFolder() {
        AppDriver d = AppDriver.launch().finishWelcome();
        // Creates a folder named Box, and the next line selects it and cuts it.
        d.tap(-1001).tap("collection_new_folder").type(R.id.title_titlevalue, "Box").tap(R.id.title_confirm);
        d.tap(-1002).tap("common_select").tap("Box").tap(-1006).tap("common_cut");
        assertEquals(String.format(Localization.getString("msg_count_selecteditems"), 1), ShadowToast.getTextOfLatestToast());
        // Paste stays hidden both in the folder the item was cut from and inside the cut folder
        // itself.
        assertEquals(View.GONE, d.activity.findViewById(R.id.collection_paste).getVisibility());
        d.tap("Box");
        assertEquals(View.GONE, d.activity.findViewById(R.id.collection_paste).getVisibility());
    }

    @Test
    public void aFailedDuplicateCopyIsReportedAndAddsNothing() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        String id = saved().items.get(0).getID();
        // A link to a path that doesn't exist, placed in the game's data folder, makes the copy of
        // that folder fail.
        Files.createSymbolicLink(Paths.get(Global.gamesDataPath, id, "gone.png"), Paths.get("/nonexistent/gone.png"));

        d.longPress("Doom").tap("common_duplicate").tap(R.id.game_profile_duplicate_confirm);
        String failed = Localization.getString("gameprof_duplicate_duplication_failed");
        // The failure toast is polled for with waitFor rather than checked at once.
        assertTrue(d.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // Neither the grid nor collection.xml gains an entry.
        assertEquals(1, shown(d));
        assertEquals(1, saved().items.size());
    }
}
