/*
 * Starts the launcher activity through AppDriver and checks each collection job on screen and in
 * what it saves. That covers the global and collection XML files, shared settings, game data
 * folders and the core's call log. Most tests begin with launch().finishWelcome() and add games
 * with addGame, which writes the program file before picking it. The static helpers read saved
 * state back: saved() reloads the collection file, and idOf turns a shown name into the item ID
 * used for data folders and intents. The test that starts a game ends it with endGame.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.collection.CollectionConfig;
import fentenix.collection.CollectionFolder;
import fentenix.collection.CollectionItem;
import fentenix.controls.HelpViewer;
import fentenix.controls.ImageSize;
import fentenix.core.Theme;
import fentenix.dosbox.DosboxConfig;

/** Jobs L1-L9: the launcher started as the manifest declares it and driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reloads the collection from Global.gamesConfigFile on each call, so it reflects what was
     * last written to disk.
     */
    static CollectionConfig saved() throws Exception {
        return Global.loadXml(CollectionConfig.class, new AndroidFile(Global.gamesConfigFile));
    }

    /**
     * Looks only at top-level items, not inside folders. The first item whose description matches
     * wins, and a missing name fails the test.
     */
    static String idOf(String name) throws Exception {
        for (CollectionItem item : saved().items)
            if (item.getDescription().equals(name)) return item.getID();
        throw new AssertionError("not saved: " + name);
    }

    static GridView grid(AppDriver d) {
        return (GridView) d.byId(R.id.collection_gridview);
    }

    static String caption(AppDriver d) {
        // Goes through the activity rather than byId, so the caption is found whether or not it is
        // shown.
        return ((TextView) d.activity.findViewById(R.id.dialog_theme_caption)).getText().toString();
    }

    static void addFolder(AppDriver d, String name) {
        // -1001 is the view that l1 checks for the mainmenu_add drawable. Its
        // collection_new_folder entry asks for a title, which is typed and confirmed.
        d.tap(-1001).tap("collection_new_folder").type(R.id.title_titlevalue, name).tap(R.id.title_confirm);
    }

    @Test
    public void l1_startLoadsLanguageAndThemeAndMakesTheFolders() throws Exception {
        AppDriver d = AppDriver.launch();
        assertNotNull("English texts of assets/translation", d.byText("Welcome"));
        d.finishWelcome();

        assertTrue(new File(Global.gamesPath).isDirectory());
        String global = read(new File(Global.gamesRootPath, "global.xml").getPath());
        // finishWelcome only taps Next past the theme and hints pages, so global.xml holds magic
        // and en.
        assertTrue(global, global.contains("magic") && global.contains("en"));
        ImageView add = (ImageView) d.byId(-1001);
        assertEquals(Theme.get("mainmenu_add"), shadowOf(add.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void l1_refusedOnADeviceWithoutOpenGlEs2() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An empty ConfigurationInfo has reqGlEsVersion 0, below the 0x20000 that AppDriver.launch
        // sets, so the activity is built here directly.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(new ConfigurationInfo());
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sorry this device doesn't support OpenGL ES 2.0 :(", ShadowToast.getTextOfLatestToast());
        // An AppDriver without an activity still works here, because byId searches only the shown
        // windows.
        assertNull(new AppDriver().byId(R.id.next));
    }

    @Test
    public void l2_wizardUsesAndSavesTheChosenFoldersAndIsNotShownAgain() throws Exception {
        AppDriver d = AppDriver.launch();
        d.tap(R.id.next);
        // With no games folder chosen, tapping Next leaves no Next button shown.
        assertNull("Next waits for a folder", d.byId(R.id.next));
        d.tap(R.id.choose_games_path).tap("common_disk_private");
        assertNotNull("private-storage warning", d.byText("I understand"));
        d.tap("I understand").tap(R.id.messagebox_button1).tap(R.id.file_browser_take);
        String games = new File(d.activity.getExternalFilesDir(null), "Games").getAbsolutePath();
        assertEquals(games, ((TextView) d.byId(R.id.settings_path)).getText().toString());

        d.tap(R.id.next).tap(R.id.choose_settings_path).tap("common_disk_private");
        // The private-storage warning, accepted for the games folder, does not come back for the
        // data folder.
        assertNull("the warning was accepted once", d.byText("I understand"));
        d.tap(R.id.file_browser_take).tap(R.id.next);
        // Unlike finishWelcome, this taps check_material, which leads to the conservative theme
        // that global.xml and AppTheme.type show below.
        d.tap(R.id.check_material).tap(R.id.next).tap(R.id.next);

        assertNotNull(d.byId(R.id.collection_gridview));
        assertEquals(games, Global.getSharedString("gamesdirectory"));
        assertTrue(new File(games).isDirectory());
        File data = new File(d.activity.getExternalFilesDir(null), "MagicDosbox");
        assertEquals(data.getAbsolutePath(), Global.getSharedString("datadirectory"));
        assertTrue(read(new File(data, "Games/global.xml").getPath()).contains("conservative"));

        // A second launch skips the wizard and opens the collection.
        AppDriver again = AppDriver.launch();
        assertNotNull(again.activity.findViewById(R.id.collection_gridview));
        assertEquals(ThemeType.conservative, AppTheme.type);
    }

    @Test
    public void l2_folderPickedThroughTheSystemPickerIsUsed() {
        AppDriver d = AppDriver.launch();
        d.tap(R.id.next).tap(R.id.choose_games_path).tap("common_public_storage");
        // common_public_storage hands the choice to the system folder picker, started for a
        // result.
        Intent picker = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        String tree = "content://com.android.externalstorage.documents/tree/primary%3ADOS";
        // The returned tree URI is shown and stored as it is, not as a file path.
        shadowOf(d.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        d.idle();
        assertEquals(tree, ((TextView) d.byId(R.id.settings_path)).getText().toString());
        assertEquals(tree, Global.getSharedString("gamesdirectory"));
        assertNotNull("Next shown", d.byId(R.id.next));
        // Global.gamesPath is static, so it is cleared here to keep the picked tree out of later
        // tests.
        Global.gamesPath = null;
    }

    @Test
    public void l3_folderOpenAndLeaveSettingsAndHelp() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome();
        addFolder(d, "Arcade");
        d.tap("Arcade");
        assertEquals("Arcade", caption(d));
        // A new folder opens empty with its own name as caption. Back returns to the root, where
        // the folder is still listed.
        assertEquals(0, grid(d).getCount());
        d.back();
        assertNotNull(d.byText("Arcade"));

        // -1000 opens the collection settings. The test types a new title, raises the item size
        // one step and taps show_laststarted, which the saved config then shows as false.
        d.tap(-1000).type(R.id.collection_name, "My games").tap(R.id.collection_itemsize_plus);
        d.tap(R.id.collection_show_laststarted).tap(R.id.collection_confirm);
        assertEquals("My games", caption(d));
        // The grid's column width follows the saved item size.
        assertEquals(ImageSize.small.getInPixels(), grid(d).getColumnWidth());
        CollectionConfig config = saved();
        assertEquals("My games", config.title);
        assertEquals(ImageSize.small, config.itemsSize);
        assertFalse(config.showLastStarted);

        d.tap(R.id.collection_help);
        assertTrue(((TextView) d.byId(R.id.help_html)).getText().toString().contains("Your collection"));

        // a start page that is no asset opens the help empty; Home still leads to the home page
        d.back();
        new HelpViewer("common_help", "help/tips/collection/index.html", "help/tips/none.html").show();
        d.idle();
        assertEquals("", ((TextView) d.byId(R.id.help_html)).getText().toString());
        d.tap(R.id.help_home);
        assertTrue(((TextView) d.byId(R.id.help_html)).getText().toString().contains("Your collection"));
    }

    @Test
    public void l4_newGameAndNewFolderAreSavedAndShown() throws Exception {
        // addGame types the title, then browses from the root through DOOM to DOOM.EXE.
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        addFolder(d, "Arcade");

        assertNotNull(d.byText("Doom"));
        assertNotNull(d.byText("Arcade"));
        List<CollectionItem> items = saved().items;
        // Items are saved in the order added: the game first, the folder second.
        assertEquals(2, items.size());
        assertTrue(items.get(1) instanceof CollectionFolder);

        Global.setCurrentGame(items.get(0).getID());
        DosboxConfig.load();
        // Drive C is saved relative to the games folder through the <games> prefix, and the main
        // program as a bare file name.
        assertEquals("<games>/DOOM", DosboxConfig.config.getDriveC());
        assertEquals("DOOM.EXE", DosboxConfig.config.getMainProgram());
    }

    @Test
    public void l5_duplicateAndDeleteWithConfirm() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        // The ID is read before the delete, to check afterwards that its data folder is gone.
        String id = idOf("Doom");

        d.longPress("Doom").tap("common_duplicate");
        d.type(R.id.game_profile_duplicate_newtitle, "Doom II").tap(R.id.game_profile_duplicate_confirm);
        // The copy appears only after a while, so the test waits for its title before reading its
        // saved ID.
        assertTrue(d.waitFor(() -> d.byText("Doom II") != null));
        assertTrue(new File(Global.gamesDataPath, idOf("Doom II") + "/config.xml").exists());

        d.longPress("Doom").tap("common_delete");
        // Delete first asks with msg_delete_game. Only confirm removes the item and its data
        // folder, leaving one item saved.
        assertNotNull(d.byText("msg_delete_game"));
        d.tap(R.id.confirm);
        assertNull(d.byText("Doom"));
        assertFalse(new File(Global.gamesDataPath, id).exists());
        assertEquals(1, saved().items.size());
    }

    @Test
    public void l5_avatarThenDesktopShortcutThatStartsTheGame() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        Bitmap face = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // The 32×32 image is written into the games folder, so the avatar picker finds it under
        // common_games.
        try (FileOutputStream out = new FileOutputStream(new File(Global.gamesPath, "face.png"))) {
            face.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String id = idOf("Doom");

        d.longPress("Doom").tap("collection_avatar").tap("common_games").tap("face.png");
        // The picked image is stored as avatar.png in the game's data folder, and the first grid
        // cell then shows a bitmap.
        assertTrue(new File(Global.gamesDataPath, id + "/avatar.png").exists());
        ImageView cell = (ImageView) grid(d).getChildAt(0).findViewById(R.id.collection_item_image);
        assertTrue(cell.getDrawable() instanceof BitmapDrawable);

        d.longPress("Doom").tap("collection_shortcut");
        List<ShortcutInfo> shortcuts = d.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Doom", shortcuts.get(0).getShortLabel().toString());

        // Launching with the pinned shortcut's intent skips the collection and starts the
        // emulation activity for that game ID.
        AppDriver fromDesktop = AppDriver.launch(shortcuts.get(0).getIntent());
        assertNull("no collection on a direct start", fromDesktop.activity.findViewById(R.id.collection_gridview));
        assertEquals(id, shadowOf(fromDesktop.activity).getNextStartedActivity().getStringExtra(uiEmulationActivity.EXTRA_GAME_ID));
    }

    @Test
    public void l5_programSettingsGoIntoTheProfile() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        d.longPress("Doom").tap("common_settings");
        // The typed text becomes mainProgramParams, and one tap of the spinner's plus gives
        // mainProgramFreeSize 500.
        d.type(R.id.params, "-warp 1").tap(R.id._spinner_plus).tap(R.id.confirm);

        Global.setCurrentGame(idOf("Doom"));
        DosboxConfig.load();
        assertEquals("-warp 1", DosboxConfig.config.mainProgramParams);
        assertEquals(500, DosboxConfig.config.mainProgramFreeSize);
    }

    @Test
    public void l6_selectMoveCutPasteAndOrderAreSaved() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Zork", "ZORK/ZORK.EXE").addGame("Alpha", "A/A.EXE");
        addFolder(d, "Box");

        // -1002 opens a menu whose common_order sorts by name, giving Alpha, Box, Zork. The
        // assertions check both ends.
        d.tap(-1002).tap("common_order");
        assertEquals("Alpha", saved().items.get(0).getDescription());
        assertEquals("Zork", saved().items.get(2).getDescription());

        // In select mode, tapping Zork checks its cell, the third in the grid.
        d.tap(-1002).tap("common_select").tap("Zork");
        assertTrue(((android.widget.CheckBox) grid(d).getChildAt(2).findViewById(R.id.collection_item_select)).isChecked());
        // -1004 moves the selected Zork from position 2 to position 1.
        d.tap(-1004);
        assertEquals("Zork", ((CollectionItem) grid(d).getItemAtPosition(1)).getDescription());
        // After these taps and common_cut, Zork is still saved at index 1. It leaves the root only
        // on paste, after which the root holds two items with Zork inside Box.
        d.tap(-1005).tap(-1004).tap(-1006).tap("common_cut");
        assertEquals("Zork", saved().items.get(1).getDescription());

        d.tap("Box").tap(R.id.collection_paste);
        assertNotNull(d.byText("Zork"));
        List<CollectionItem> root = saved().items;
        assertEquals(2, root.size());
        assertEquals("Zork", ((CollectionFolder) root.get(1)).items.get(0).getDescription());
    }

    @Test
    public void l7_recentGamesOnTheRightToolbarStartAGame() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        String id = idOf("Doom");
        d.tap("Doom");
        // The started emulation activity is taken off the queue without being run, so no core
        // starts. The last-started file is written before that start.
        shadowOf(d.activity).getNextStartedActivity();
        assertTrue(read(Global.gamesLastStartedConfigFile).contains(id));

        AppDriver again = AppDriver.launch();
        // On the next launch the right toolbar lists the last started game. Tapping it starts the
        // game by its ID.
        TextView recent = (TextView) again.activity.findViewById(R.id.collection_righttoolbar).findViewById(R.id.collection_item_text);
        assertEquals("Doom", recent.getText().toString());
        again.tap(recent);
        assertEquals(id, shadowOf(again.activity).getNextStartedActivity().getStringExtra(uiEmulationActivity.EXTRA_GAME_ID));
    }

    @Test
    public void l8_tapStartsTheGameWithItsWrittenConfig() throws Exception {
        AppDriver d = AppDriver.launch().finishWelcome().addGame("Doom", "DOOM/DOOM.EXE");
        String id = idOf("Doom");
        // The mark is taken before the start, so the nativeStart line falls after it.
        long mark = AppDriver.coreLogMark();
        d.startGame("Doom");

        assertTrue(read(Global.gamesLastStartedConfigFile).contains(id));
        String conf = d.activity.getIntent().getStringExtra(uiEmulationActivity.EXTRA_START_CONFIG);
        assertEquals(new File(Global.gamesDataPath, id + "/Temp/dosbox.conf").getAbsolutePath(), conf);
        String text = read(conf);
        // The written dosbox.conf mounts the game's folder as C, switches to it and runs DOOM.EXE.
        assertTrue(text, text.contains("mount c: \"" + Global.gamesPath + "/DOOM\"\nc:\nDOOM.EXE"));
        assertTrue(AppDriver.coreLogSince(mark).contains("nativeStart " + conf + " " + Global.currentGameRootPath));
        // Ending the game stops its core and input threads, so they cannot read the next test's
        // input.
        d.endGame();
    }

    @Test
    public void l9_fileBrowserMakesEntersAndLeavesFolders() {
        AppDriver d = AppDriver.launch();
        d.tap(R.id.next).tap(R.id.choose_games_path).tap("common_disk_private");
        d.tap("I understand").tap(R.id.messagebox_button1);

        d.tap(R.id.file_browser_root).type(R.id.file_browser_mkdir_name, "MyGames").tap(R.id.file_browser_mkdir_confirm);
        // Making a folder also enters it, and the path is shown from the drive's root.
        assertEquals("/MyGames", ((TextView) d.byId(R.id.file_browser_path)).getText().toString());
        d.tap(R.id.file_browser_back);
        assertEquals("/", ((TextView) d.byId(R.id.file_browser_path)).getText().toString());
        d.tap("MyGames").tap(R.id.file_browser_take);
        // Taking MyGames sets Global.gamesPath to that folder below the app's external files
        // folder.
        assertEquals(new File(d.activity.getExternalFilesDir(null), "MyGames").getAbsolutePath(), Global.gamesPath);
    }
}
