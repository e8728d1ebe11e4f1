/*
 * Drives the app end to end under Robolectric. Each test adds the game "Doom" through the
 * launcher, writes any fixture files it needs into that game's data folder, starts the game, opens
 * the in-game menu with the Menu key and works one tool. Results are checked three ways: the files
 * the tool leaves in the game folder, the state of EmuManager and its widgets, and the lines the
 * core logs after a mark taken with AppDriver.coreLogMark. The static helpers layout, widget,
 * write, read and png build layouts.xml text and fixture files, and LayoutScriptSettingsTest calls
 * them too. The field d is set by addDoom and read by the @After method.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fentenix.Global;
import fentenix.controls.ImageViewerItem;
import fentenix.core.EmuManager;
import fentenix.core.PixelTrigger;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.Mode;
import fentenix.layout.widgets.Widget;

/** Jobs T1-T7: the in-game menu and its tools, in a game started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class InGameToolsTest {
    /**
     * Set by addDoom, so it is still null in a test that fails before that call; endGame checks
     * for this.
     */
    private AppDriver d;

    /** A layer with the given widgets, as layouts.xml holds it (portrait percentages). */
    public static String layout(String widgets) {
        // The widgets string goes in verbatim, inside a single layer named base that is visible
        // from the start, in one layout. Callers pass one or more widget() strings joined
        // together.
        return "<config><layouts class=\"java.util.ArrayList\"><layout><layers class=\"java.util.ArrayList\"><layer>"
                + "<name>base</name><title>Layer 1</title><visible_at_start>true</visible_at_start>"
                + "<widgets class=\"java.util.ArrayList\">" + widgets + "</widgets></layer></layers></layout></layouts></config>";
    }

    /**
     * Only the left edge varies: every widget is 10 down, 30 wide and 15 high in portrait
     * percentages. So widgets at left 10 and 50 span 10 to 40 and 50 to 80 and do not overlap. cls
     * is appended to the fentenix.layout.widgets package to form the class attribute, and inner is
     * placed as the widget's own XML, such as looperID or actions.
     */
    public static String widget(String type, String cls, String name, int left, String inner) {
        return "<uiWidget class=\"fentenix.layout.widgets." + cls + "\"><percentageLeftP>" + left + "</percentageLeftP>"
                + "<percentageTopP>10</percentageTopP><percentageWidthP>30</percentageWidthP><percentageHeightP>15</percentageHeightP>"
                + "<name>" + name + "</name><type>" + type + "</type><designIndex>0</designIndex>" + inner + "</uiWidget>";
    }

    /** The launcher, the welcome wizard and the game "Doom" added; returns its data folder. */
    File addDoom() {
        // A fresh launch with the welcome wizard finished, then Doom added with DOOM/DOOM.EXE as
        // its program.
        d = AppDriver.launch().finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        // Takes the first sub-folder of the games data path, which is Doom's while Doom is the
        // only game added; t7 finds Keen's folder by comparing against this one.
        return new File(Global.gamesDataPath).listFiles(File::isDirectory)[0];
    }

    /**
     * Creates missing parent folders first, so fixtures can go into folders such as Scripts or
     * Fonts before the app has made them; an existing file is overwritten, in UTF-8.
     */
    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * An 8 by 8 PNG filled with one colour; t7 compares such a file byte for byte after it has
     * been copied.
     */
    public static void png(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger's tap in the middle of the widget on the game view. */
    public static void tapWidget(AppDriver d, Widget w) {
        // Touches the centre of the widget's bounds on the game surface: for a widget at left 100
        // and width 60, x is 100 + 30 = 130. d.idle() follows so the caller checks only after the
        // tap is handled.
        AppDriver.touch(EmuVideo.surface, w.getLeft() + w.getWidth() / 2, w.getTop() + w.getHeight() / 2, 50);
        d.idle();
    }

    static boolean logged(long mark, String line) {
        // True when any core log line written after the mark starts with the given text. A prefix
        // such as "sendNativeKey 1 47 0" therefore matches whatever fields follow it, and lines
        // from before the mark, such as those logged at startup, are ignored.
        return AppDriver.coreLogSince(mark).stream().anyMatch(l -> l.startsWith(line));
    }

    /** The colour (RGB 565) of a pixel of the core's picture; the core draws its mouse as a white square. */
    static int pixel(int x, int y) {
        // Reads through EmuManager, using the renderer's frame width as the row length. A white
        // pixel reads 0xFFFF in RGB 565, since all sixteen bits are set.
        return EmuManager.getNativePixelRGB(x, y, EmuVideo.surface.renderer.frameWidth);
    }

    @After
    public void endGame() {
        // Ends the game only while the current activity is the emulation one, which leaves out
        // tests that failed before a game started.
        if (d != null && d.activity instanceof uiEmulationActivity)
            d.endGame();
    }

    @Test
    public void t1_menuKeyOpensTheMenuWhoseEntriesRunTheirCode() throws Exception {
        File game = addDoom();
        d.startGame("Doom");

        // The Menu key opens a grid of ImageViewerItem entries; their names are collected in the
        // order the adapter holds them.
        d.key(KeyEvent.KEYCODE_MENU);
        AdapterView<?> grid = (AdapterView<?>) d.byId(R.id.image_viewer_gridview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            shown.add(((ImageViewerItem) grid.getItemAtPosition(i)).getName());
        // The whole list is compared, so an added, missing or reordered entry fails this test.
        assertEquals(Arrays.asList("edit_mode", "screen_adjust", "save_state", "load_state", "screenshot", "screenshot_gallery",
                "hide_all_buttons", "input_method", "gamepads_reset", "import_widgets", "loopers", "pixel_trigger",
                "layout_scripts", "help"), shown);

        d.tap("genset_menu_editmode");
        assertEquals(Mode.design, EmuManager.mode);
        // The help page is closed only when it is present, so the steps below run either way.
        if (d.byId(R.id.help_html) != null)
            d.back();
        // The Back key and a second tap on the same entry take the game back to play mode.
        d.key(KeyEvent.KEYCODE_BACK);
        d.tap("genset_menu_editmode");
        assertEquals(Mode.play, EmuManager.mode);
        assertTrue("leaving design mode saves the layout", new File(game, "layouts.xml").exists());
    }

    @Test
    public void t2_stateSavedToASlotAndLoadedBack() throws Exception {
        File game = addDoom();
        File config = new File(game, "config.xml");
        // The new game's config.xml holds unlockSaveState false; it is flipped before start so the
        // save entry works. If the text does not contain exactly that tag, replace leaves the file
        // unchanged.
        write(config, read(config).replace("<unlockSaveState>false</unlockSaveState>", "<unlockSaveState>true</unlockSaveState>"));
        d.startGame("Doom");
        // The mark is taken after start, so only lines from the save and load below count.
        long mark = AppDriver.coreLogMark();

        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_savestate");
        d.tap("1");
        // Slot 1 is stored in the game's Save1 folder. The wait lasts until the state file has
        // content, and the check below requires a screenshot next to it.
        File state = new File(game, "Save1/save_v2.sav");
        assertTrue(d.waitFor(() -> state.length() > 0));
        assertTrue(new File(game, "Save1/screenshot.png").exists());
        // The core must have been asked to save slot 1 to exactly this path.
        assertTrue(logged(mark, "nativeSaveState 1 " + state.getPath()));

        Rect r = EmuVideo.getScreenRect();
        // A touch near the top-left corner of the picture moves the core's mouse away, so the
        // middle pixel stops being white. The saved state still holds the picture with the mouse
        // in the middle.
        AppDriver.touch(EmuVideo.surface, r.left + 5, r.top + 5, 50);
        assertTrue("the mouse left the middle", d.waitFor(() -> pixel(320, 200) != 0xFFFF));
        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_loadstate");
        d.tap("1");
        // Loading slot 1 must be logged, and then the white mouse pixel must return at 320, 200,
        // showing that the saved picture replaced the current one.
        assertTrue(d.waitFor(() -> logged(mark, "nativeLoadState 1 -1")));
        assertTrue("the saved picture is back", d.waitFor(() -> pixel(320, 200) == 0xFFFF));
    }

    @Test
    public void t3_screenshotsBrowsedDeletedAndSent() throws Exception {
        File game = addDoom();
        d.startGame("Doom");
        File shots = new File(game, "Screenshots");
        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_screenshot");
        // After the first shot there is one file, so index 0 is that shot.
        File older = shots.listFiles()[0];
        // Set a minute back, so the two screenshots differ in modification time.
        older.setLastModified(System.currentTimeMillis() - 60000);
        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_screenshot");
        // Each use of the menu entry adds a file rather than replacing one.
        assertEquals(2, shots.listFiles().length);

        d.key(KeyEvent.KEYCODE_MENU);
        d.tap("genset_menu_gallery");
        // a swipe to the left shows the older one, which is then deleted
        GalleryView view = (GalleryView) d.byId(R.id.screenshot_image);
        long t = SystemClock.uptimeMillis();
        // A leftward drag of 200 pixels in three events (down at x 250, move at 150, up at 50, all
        // at y 200, 20 ms apart), dispatched straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
        d.idle();
        // Delete asks for confirmation; the file is gone only after YES.
        d.tap(R.id.delete);
        d.tap("YES");
        assertFalse(older.exists());
        assertEquals(1, shots.listFiles().length);

        d.tap(R.id.share);
        // Share starts a chooser activity. The real send intent is its EXTRA_INTENT, and that
        // intent's stream must name the one file left.
        Intent chooser = shadowOf(d.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(shots.listFiles()[0].getName()));
        d.tap(R.id.send);
        // The send button broadcasts an intent whose action extra is screenshot; only the most
        // recent broadcast is checked.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("screenshot", sent.get(sent.size() - 1).getStringExtra("action"));
    }

    @Test
    public void t4_looperEditedWithTheKeyPickerSavedAndRunByItsWidget() throws Exception {
        File game = addDoom();
        // A looper widget named walker bound to looper loop1, and loop1 with the title Walk and no
        // keys yet.
        write(new File(game, "layouts.xml"), layout(widget("looper", "LooperWidget", "walker", 10, "<looperID>loop1</looperID>")));
        write(new File(game, "loopers.xml"), "<loopers><looper><name>loop1</name><title>Walk</title></looper></loopers>");
        d.startGame("Doom");

        d.key(KeyEvent.KEYCODE_MENU);
        // The looper list shows loopers by title. Walk opens its editor, where each add button
        // picks one key: A, then S.
        d.pick("common_loopers");
        d.tap("Walk");
        d.tap(R.id.mapper_addbutton);
        d.pick("A");
        d.tap(R.id.mapper_addbutton);
        d.pick("S");
        d.tap(R.id.confirm);
        d.tap(R.id.confirm);
        String saved = read(new File(game, "loopers.xml"));
        // keyCode 29 is A and 47 is S, as picked above, so A must be saved before S.
        assertTrue(saved, saved.indexOf("<keyCode>29</keyCode>") < saved.indexOf("<keyCode>47</keyCode>"));

        long mark = AppDriver.coreLogMark();
        // Each tap of the walker widget sends the next key of the loop: A on the first tap, S on
        // the second.
        Widget walker = EmuManager.findWidgetByName("walker");
        tapWidget(d, walker);
        tapWidget(d, walker);
        // Waits for the release of S, the last line expected, then collects every sendNativeKey
        // line. The list must match exactly: each key is pressed (1) and then released (0), in
        // turn, with no extra lines.
        assertTrue(d.waitFor(() -> logged(mark, "sendNativeKey 1 47 0")));
        List<String> keys = new ArrayList<>();
        for (String l : AppDriver.coreLogSince(mark))
            if (l.startsWith("sendNativeKey"))
                keys.add(l);
        assertEquals(Arrays.asList("sendNativeKey 1 29 1 0 0 0", "sendNativeKey 1 29 0 0 0 0",
                "sendNativeKey 1 47 1 0 0 0", "sendNativeKey 1 47 0 0 0 0"), keys);
    }

    @Test
    public void t5_pixelTriggerPlacedOnThePictureFiresItsKeys() throws Exception {
        File game = addDoom();
        d.startGame("Doom");

        d.key(KeyEvent.KEYCODE_MENU);
        d.pick("genset_menu_pixel_triggers");
        // a trigger added and deleted leaves the hint, and delete mode stays off until another is added
        d.tap(R.id.pixeltriggers_addbutton);
        // Delete mode is started with one trigger, which is then deleted. Starting delete mode
        // again with none left must not show its end button.
        d.tap(R.id.pixeltriggers_delmodestart);
        d.tap(R.id.item_delete);
        d.tap(R.id.pixeltriggers_delmodestart);
        assertNull(d.byId(R.id.pixeltriggers_delmodeend));
        d.tap(R.id.pixeltriggers_addbutton);
        // With a trigger present again, the add hint is gone.
        assertNull(d.byText("msg_press_plus_add_item"));
        // The new trigger's settings put the game into findPixel mode.
        d.tap(R.id.item_settings);
        assertEquals(Mode.findPixel, EmuManager.mode);
        // the pixel under the core's mouse (the middle of the picture), then the picture taken as reference
        Rect r = EmuVideo.getScreenRect();
        // Touch at the picture centre; d.idle lets it take effect before the buttons below are
        // tapped.
        AppDriver.touch(EmuVideo.surface, r.centerX(), r.centerY(), 50);
        d.idle();
        d.tap(R.id.mt_lvl1_button_13);
        d.tap(R.id.mt_lvl1_button_22);
        // On appear the trigger sends key A, on disappear key S; one confirm closes that editor.
        d.tap(R.id.on_appear_widget);
        d.tap("common_key");
        d.pick("A");
        d.tap(R.id.on_disappear_widget);
        d.tap("common_key");
        d.pick("S");
        d.tap(R.id.confirm);
        // The back button of the pixel screen returns the game to play mode.
        d.tap(R.id.mt_lvl1_button_00_back);
        assertEquals(Mode.play, EmuManager.mode);
        // The mark comes before the trigger list is confirmed, so only key lines from the live
        // trigger are caught.
        long mark = AppDriver.coreLogMark();
        d.tap(R.id.pixeltriggers_confirm);

        // The trigger's code names its file under Triggers. The file without the underscore prefix
        // must exist, and the one with it must not.
        PixelTrigger trigger = EmuManager.current.triggers.get(0);
        assertTrue(new File(game, "Triggers/" + trigger.code).exists());
        assertFalse(new File(game, "Triggers/_" + trigger.code).exists());
        // The mouse still sits on the chosen pixel, so the appear key A comes first. Moving the
        // mouse to the top left then makes the pixel vanish, which sends S.
        assertTrue("the pixel is there: key A", d.waitFor(() -> logged(mark, "sendNativeKey 1 29 1")));
        AppDriver.touch(EmuVideo.surface, r.left + 5, r.top + 5, 50);
        assertTrue("the mouse moved away: key S", d.waitFor(() -> logged(mark, "sendNativeKey 1 47 1")));
    }

    @Test
    public void t6_scriptEditedAndRenamedRunsInTheCombo() throws Exception {
        File game = addDoom();
        // A combo named spell: its first action runs script scr1, and its second sends key 29.
        write(new File(game, "layouts.xml"), layout(widget("combo", "Combo", "spell", 10, "<actions class=\"java.util.ArrayList\">"
                + "<ComboAction class=\"fentenix.layout.widgets.ScriptComboAction\"><name>a1</name><scriptID>scr1</scriptID></ComboAction>"
                + "<ComboAction class=\"fentenix.layout.widgets.KeyComboAction\"><name>a2</name><key><keyCode>29</keyCode></key></ComboAction>"
                + "</actions>")));
        // scripts.xml lists scr1 under the title Stop; its code lives in scr1.js and at first
        // returns 1.
        write(new File(game, "Scripts/scripts.xml"), "<scripts><script><name>Stop</name><code>scr1</code></script></scripts>");
        write(new File(game, "Scripts/scr1.js"), "function main() { return 1; }");
        d.startGame("Doom");

        d.key(KeyEvent.KEYCODE_MENU);
        d.pick("common_scripts");
        d.tap(R.id.item_settings);
        // The script is replaced with one that shows a toast and returns 0, and then the title
        // Stop is renamed to Go; the two confirms save both changes.
        d.type(R.id.script, "function main() { thiz.showToast('Hi'); return 0; }");
        d.tap(R.id.combo_folder_edit_confirm);
        d.tap("Stop");
        d.type(R.id.value, "Go");
        d.tap(R.id.confirm);
        d.tap(R.id.confirm);
        // The file keeps the code name scr1 while the title changes, so only scripts.xml holds the
        // new name.
        assertEquals("function main() { thiz.showToast('Hi'); return 0; }", read(new File(game, "Scripts/scr1.js")));
        assertTrue(read(new File(game, "Scripts/scripts.xml")).contains("<name>Go</name>"));

        // main() returns 0: the combo goes on with its key
        long mark = AppDriver.coreLogMark();
        // The release of key 29 shows that the second action ran. The toast Hi shows that the
        // edited code ran, not the earlier code.
        tapWidget(d, EmuManager.findWidgetByName("spell"));
        assertTrue(d.waitFor(() -> logged(mark, "sendNativeKey 1 29 0")));
        assertTrue(ShadowToast.showedToast("Hi"));
    }

    @Test
    public void t7_widgetImportedFromAnotherGameWithItsImage() throws Exception {
        File doom = addDoom();
        // the import browser opened and closed before Keen is added lists Keen later
        android.app.Activity launcher = d.activity;
        d.startGame("Doom");
        d.key(KeyEvent.KEYCODE_MENU);
        d.pick("genset_menu_import_widgets");
        d.back();
        exitGame();
        // The game is quit at the DOS prompt and its activity destroyed, so Keen can be added from
        // the launcher.
        d.destroyActivity();
        d.activity = launcher;
        d.addGame("Keen", "KEEN/KEEN.EXE");
        File keen = null;
        // Keen's folder is the one game folder that is not Doom's.
        for (File f : new File(Global.gamesDataPath).listFiles(File::isDirectory))
            if (!f.equals(doom))
                keen = f;
        // Keen's layout holds two key widgets: fire, with text in font keen.ttf and the image
        // user_fire.png, and jump, with text only.
        write(new File(keen, "layouts.xml"), layout(
                widget("key", "KeyWidget", "fire", 10, "<text><name>t1</name><text>Fire</text><font>keen.ttf</font></text>"
                        + "<bitmap><name>b1</name><resourceName>user_fire.png</resourceName></bitmap><key><keyCode>62</keyCode></key>")
                + widget("key", "KeyWidget", "jump", 50, "<text><name>t2</name><text>Jump</text></text><key><keyCode>29</keyCode></key>")));
        // A red image under that resource name, so its bytes can be compared after the import
        // copies it.
        png(new File(keen, "Images/user_fire.png"), Color.RED);
        // a font of Keen's own, which Doom lacks
        write(new File(keen, "Fonts/keen.ttf"), "keen font");
        write(new File(keen, "fonts.xml"), "<ExternalFonts><fonts class=\"java.util.ArrayList\"><ExternalFontItem><title>Keen</title>"
                + "<fileName>keen.ttf</fileName></ExternalFontItem></fonts></ExternalFonts>");
        // Doom is started again, and its import browser now has Keen to list.
        d.startGame("Doom");

        d.key(KeyEvent.KEYCODE_MENU);
        d.pick("genset_menu_import_widgets");
        d.tap("Keen");
        // The widget is picked by its text Fire and taken with the viewer's take button; the
        // import is waited for, since it may finish after the tap.
        d.tap("Fire");
        d.tap(R.id.image_viewer_take);
        assertTrue(d.waitFor(() -> EmuManager.findWidgetByName("fire") != null));

        Widget fire = EmuManager.findWidgetByName("fire");
        // The imported widget lands in Doom's first layer.
        assertEquals(EmuManager.current.layers.get(0), fire.parentLayer);
        assertNull("only the picked one", EmuManager.findWidgetByName("jump"));
        // The image is copied into Doom's Images folder with identical bytes.
        assertArrayEquals(Files.readAllBytes(new File(keen, "Images/user_fire.png").toPath()),
                Files.readAllBytes(new File(doom, "Images/user_fire.png").toPath()));
        assertEquals("it keeps its own font", "keen.ttf", fire.getTextData().getFont());
        // The font file and its fonts.xml entry are copied as well.
        assertEquals("keen font", read(new File(doom, "Fonts/keen.ttf")));
        assertTrue(read(new File(doom, "fonts.xml")).contains("<fileName>keen.ttf</fileName>"));
        long mark = AppDriver.coreLogMark();
        tapWidget(d, fire);
        // The tap must send key 62, the key code held in the imported widget's data.
        assertTrue(d.waitFor(() -> logged(mark, "sendNativeKey 1 62 0")));

        // EXIT at the DOS prompt quits the game, which keeps the imported widget
        exitGame();
        // layouts.xml, read after the exit, must hold the imported fire widget and its font.
        String saved = read(new File(doom, "layouts.xml"));
        assertTrue(saved, saved.contains("<name>fire</name>") && saved.contains("<font>keen.ttf</font>"));
    }

    /** EXIT typed at the DOS prompt: the core and the game's activity end. */
    private void exitGame() {
        // Each letter goes through d.key in turn. The assertion fails when waitFor gives up before
        // the activity is finishing.
        for (int key : new int[] {KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_ENTER})
            d.key(key);
        assertTrue(d.waitFor(() -> d.activity.isFinishing()));
    }
}
