package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fentenix.CrossSettings;
import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.dosbox.Input;
import fentenix.graphics.EmuVideo;
import fentenix.keyboard.VirtualKeyboard;
import fentenix.layout.widgets.DpadType;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.FolderState;
import fentenix.layout.widgets.VirtualDpad;
import fentenix.layout.widgets.Widget;
import fentenix.locales.Localization;
import fentenix.mouse.MouseType;

/**
 * Jobs E1-E5: a game started from the collection, played through touches and keys on the game
 * view; what reaches the stand-in core is read from its call log. The layouts.xml of the game is
 * written by the test before the start. The screen is 320x470 (portrait), the core's picture
 * 640x400 fills (0,135)-(320,335).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    private AppDriver d;
    private View game;

    @After
    public void endGame() {
        if (d != null)
            d.destroyActivity();
    }

    /** Collection, new game, its layouts.xml, tap on it: the emulation activity is running. */
    private void play(String layoutsXml) throws Exception {
        d = AppDriver.launch().finishWelcome().addGame("Game", "GAME/GAME.EXE");
        if (layoutsXml != null)
            Files.write(new File(Global.currentGameRootPath, "layouts.xml").toPath(), layoutsXml.getBytes(StandardCharsets.UTF_8));
        d.startGame("Game");
        game = EmuVideo.surface;
    }

    /** A widget of the layouts.xml (P percentages of the 320x470 screen). */
    static String widget(String entry, String cls, String name, String type, int left, int top, int width, int height, String inner) {
        return "<" + entry + " class=\"" + cls + "\"><percentageLeftP>" + left + "</percentageLeftP><percentageTopP>" + top
                + "</percentageTopP><percentageWidthP>" + width + "</percentageWidthP><percentageHeightP>" + height
                + "</percentageHeightP><name>" + name + "</name><type>" + type + "</type><designIndex>1</designIndex>"
                + inner + "</" + entry + ">";
    }

    static String key(int code) {
        return "<key><keyCode>" + code + "</keyCode></key>";
    }

    static String layer(String name, boolean visible, boolean modal, String widgets) {
        return "<layer><name>" + name + "</name><title>" + name + "</title><visible_at_start>" + visible
                + "</visible_at_start><modal>" + modal + "</modal><widgets>" + widgets + "</widgets></layer>";
    }

    static String layouts(String layoutInner, String settings) {
        return "<config><layouts><layout>" + layoutInner + "</layout></layouts>" + settings + "</config>";
    }

    private static void touch(View view, int action, long down, long at, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(Widget w) {
        AppDriver.touch(game, w.getRawLeft() + w.getWidth() / 2, w.getRawTop() + w.getHeight() / 2, 50);
        d.idle();
    }

    /** Waits until the core's log after the mark holds these lines, in this order. */
    private List<String> expect(long mark, String... lines) {
        d.waitFor(() -> containsInOrder(AppDriver.coreLogSince(mark), lines));
        List<String> log = AppDriver.coreLogSince(mark);
        assertTrue("core log " + log + " lacks " + String.join(", ", lines), containsInOrder(log, lines));
        return log;
    }

    static boolean containsInOrder(List<String> log, String... lines) {
        int i = 0;
        for (String l : log)
            if (i < lines.length && l.equals(lines[i]))
                i++;
        return i == lines.length;
    }

    static String keyLine(int code, boolean down) {
        return "sendNativeKey 1 " + code + (down ? " 1" : " 0") + " 0 0 0";
    }

    private void typeKeys(int... codes) {
        for (int code : codes) {
            d.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            d.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        d.idle();
    }

    /**
     * E1: the core starts with the config the launcher wrote; the first screen size shows the
     * splash and runs the start widget (speed unlock and a key); Back opens the in-game menu;
     * EXIT at the DOS prompt ends the core and the activity, which stops and disposes all.
     */
    @Test
    public void e1_gameStartsAndQuits() throws Exception {
        String start = "<actions><ComboAction class=\"fentenix.layout.widgets.SpecialComboAction\"><action>turboMode</action></ComboAction>"
                + "<ComboAction class=\"fentenix.layout.widgets.KeyComboAction\">" + key(131) + "</ComboAction></actions>";
        long mark = AppDriver.coreLogMark();
        play(layouts("<layers>" + layer("base", true, false, widget("uiWidget", "fentenix.layout.widgets.Combo", "s", "combo", 0, 0, 25, 10, start)) + "</layers>",
                "<startupWidgetID>s</startupWidgetID><startupWidgetEnabled>true</startupWidgetEnabled>"));

        File config = new File(Global.currentGameTempPath, "dosbox.conf");
        assertEquals("nativeStart " + config.getAbsolutePath() + " " + Global.currentGameRootPath, AppDriver.coreLogSince(mark).get(0));
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("GAME.EXE"));
        expect(mark, "nativeSetOption 2 0 null", keyLine(131, true), keyLine(131, false));
        assertEquals(Localization.getString("msg_emu_splash"), ShadowToast.getTextOfLatestToast());

        typeKeys(KeyEvent.KEYCODE_BACK);
        assertTrue("in-game menu", ShadowDialog.getLatestDialog() instanceof InGameMenu && ShadowDialog.getLatestDialog().isShowing());
        d.back();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        typeKeys(KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_ENTER);
        assertTrue("EXIT ends the game", d.waitFor(() -> d.activity.isFinishing()));
        mark = AppDriver.coreLogMark();
        d.destroyActivity();                   // Android ends the finished activity
        expect(mark, "nativeStop");
        assertTrue("disposed", EmuManager.blockEvents);
        assertNull("input service stopped", Input.service);
    }

    /** E1: a layouts.xml that cannot be read stays as it is; the game starts with a new, empty layout. */
    @Test
    public void e1_unreadableLayoutsStartANewOne() throws Exception {
        EmuManager.current = null; // the first game since the app started
        play("<config><layouts><layout>");
        assertTrue(EmuManager.current.layers.stream().allMatch(l -> l.widgets.isEmpty()));
        assertEquals("<config><layouts><layout>", new String(Files.readAllBytes(new File(Global.currentGameRootPath, "layouts.xml").toPath())));
    }

    static String mouse(int ax, int ay, int action, int button) {
        return "nativeMouse 1 0 0 " + ax + " " + ay + " " + action + " " + button;
    }

    private static MotionEvent pen(int action, float x, float y) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.id = 0;
        pp.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    }

    /**
     * E3: outside the widgets the touches are the mouse. Pen hover moves it; with the layout's
     * double tap, long press, two-finger tap and swipe on, a tap clicks once the double-tap time
     * is over, a double tap double-clicks, a held finger and a second finger press the right
     * button, a swipe runs its widget; after the mouse type widget's switch a drag moves relatively.
     * Picture points: (40,160) is 125,125 of the core's 0..1000, (80,185) 250,250, (160,235)
     * 500,500, (240,285) 750,750.
     */
    @Test
    public void e3_touchMouseAndGestures() throws Exception {
        String gestures = "<swipes><enabled>true</enabled><items><swipeitem><widgetID>sw</widgetID><direction>left</direction>"
                + "<enabled>true</enabled></swipeitem></items></swipes><twoPointTap><enabled>true</enabled></twoPointTap>"
                + "<dblTap><enabled>true</enabled></dblTap><longpress><enabled>true</enabled></longpress>";
        play(layouts(gestures + "<layers>" + layer("base", true, false,
                widget("uiWidget", "fentenix.layout.widgets.MouseTypeAction", "nav", "mouse_type", 0, 0, 25, 10, "<mouseType>2</mouseType>")
                        + widget("uiWidget", "fentenix.layout.widgets.KeyWidget", "sw", "key", 75, 0, 25, 10, key(62))) + "</layers>", ""));

        long mark = AppDriver.coreLogMark();
        game.dispatchGenericMotionEvent(pen(MotionEvent.ACTION_HOVER_ENTER, 40, 160));
        game.dispatchGenericMotionEvent(pen(MotionEvent.ACTION_HOVER_MOVE, 40, 160));
        game.dispatchGenericMotionEvent(pen(MotionEvent.ACTION_HOVER_EXIT, 40, 160));
        expect(mark, mouse(125, 125, 0, -1));

        mark = AppDriver.coreLogMark();
        AppDriver.touch(game, 80, 185, 50);
        expect(mark, mouse(250, 250, 0, -1), mouse(-1, -1, 0, 0), mouse(-1, -1, 1, 0));

        mark = AppDriver.coreLogMark();
        AppDriver.touch(game, 240, 285, 50);
        AppDriver.touch(game, 240, 285, 50);
        expect(mark, mouse(750, 750, 0, -1), mouse(-1, -1, 0, 0), mouse(-1, -1, 1, 0), mouse(-1, -1, 0, 0), mouse(-1, -1, 1, 0));

        mark = AppDriver.coreLogMark();
        long t = SystemClock.uptimeMillis();
        touch(game, MotionEvent.ACTION_DOWN, t, t, 160, 235);
        d.waitFor(() -> SystemClock.uptimeMillis() > t + 800);
        touch(game, MotionEvent.ACTION_UP, t, t + 800, 160, 235);
        expect(mark, mouse(500, 500, 0, -1), mouse(-1, -1, 0, 1), mouse(-1, -1, 1, 1));

        mark = AppDriver.coreLogMark();
        long t2 = SystemClock.uptimeMillis();
        touch(game, MotionEvent.ACTION_DOWN, t2, t2, 80, 185);
        touch(game, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, t2, t2 + 20, 80, 185, 240, 285);
        touch(game, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, t2, t2 + 80, 80, 185, 240, 285);
        touch(game, MotionEvent.ACTION_UP, t2, t2 + 90, 80, 185);
        expect(mark, mouse(-1, -1, 0, 1), mouse(-1, -1, 1, 1));

        // ClassicPlayScheme.onSwipe names a finger's move to the right "left"
        mark = AppDriver.coreLogMark();
        long t3 = SystemClock.uptimeMillis();
        touch(game, MotionEvent.ACTION_DOWN, t3, t3, 80, 235);
        touch(game, MotionEvent.ACTION_MOVE, t3, t3 + 40, 240, 235);
        touch(game, MotionEvent.ACTION_UP, t3, t3 + 80, 240, 235);
        expect(mark, keyLine(62, true), keyLine(62, false));

        tap(EmuManager.findWidgetByName("nav"));
        assertEquals(MouseType.relative, EmuManager.getMouseType());
        mark = AppDriver.coreLogMark();
        long t4 = SystemClock.uptimeMillis();
        touch(game, MotionEvent.ACTION_DOWN, t4, t4, 160, 235);
        d.waitFor(() -> SystemClock.uptimeMillis() > t4 + 300);
        touch(game, MotionEvent.ACTION_MOVE, t4, t4 + 300, 260, 235);
        touch(game, MotionEvent.ACTION_MOVE, t4, t4 + 320, 280, 245);
        touch(game, MotionEvent.ACTION_UP, t4, t4 + 340, 280, 245);
        List<String> log = expect(mark, "nativeMouse 1 280 245 260 235 2 -1");
        assertFalse("a drag is no click: " + log, log.contains(mouse(-1, -1, 0, 0)));
    }

    /** A frame of the view, the renderer's part (there is no GL thread here): the keyboard lays out its keys. */
    private static void frame() {
        EmuVideo.surface.renderer.onSurfaceCreated(null, null);
        EmuVideo.surface.renderer.onDrawFrame(null);
    }

    /** Taps the built-in keyboard (rows of 45 dp at the bottom of the screen) at x in the row. */
    private void tapKey(float x, int row, int rows) {
        AppDriver.touch(game, x, Screen.emuHeight - (rows - row - 0.5f) * Global.DensityToPixels(45), 50);
        d.idle();
    }

    /**
     * E4: a combo's show_built_in_keyboard opens the keyboard (8 rows, 32 px keys): a, Shift + a,
     * Ctrl + a reach the core; the numpad page sends its 7 and goes back; the options save a new
     * style, opacity and colour; the hide key closes it.
     */
    @Test
    public void e4_builtInKeyboard() throws Exception {
        CrossSettings.dbxKeyboardOpacity = 100;
        CrossSettings.dbxKeyboardBackgroundStyle = VirtualKeyboard.BackgroundType.fill;
        String show = "<actions><ComboAction class=\"fentenix.layout.widgets.SpecialComboAction\"><action>show_built_in_keyboard</action></ComboAction></actions>";
        play(layouts("<layers>" + layer("base", true, false, widget("uiWidget", "fentenix.layout.widgets.Combo", "kb", "combo", 0, 0, 25, 10, show)) + "</layers>", ""));

        tap(EmuManager.findWidgetByName("kb"));
        assertTrue("keyboard shown", EmuManager.systemKeyboard.isVisible());
        frame();
        long mark = AppDriver.coreLogMark();
        tapKey(16, 4, 8);                      // a
        tapKey(24, 6, 8);                      // Shift
        tapKey(16, 4, 8);
        tapKey(72, 6, 8);                      // Ctrl
        tapKey(16, 4, 8);
        expect(mark, keyLine(29, true), keyLine(29, false), keyLine(59, true), keyLine(29, true), keyLine(29, false), keyLine(59, false),
                keyLine(113, true), keyLine(29, true), keyLine(29, false), keyLine(113, false));

        mark = AppDriver.coreLogMark();
        tapKey(16, 0, 8);                      // numpad page: 6 rows, keys of 40 px
        frame();
        tapKey(100, 2, 6);                     // 7
        tapKey(16, 0, 6);                      // back to the main page
        frame();
        tapKey(16, 4, 8);
        expect(mark, keyLine(151, true), keyLine(151, false), keyLine(29, true), keyLine(29, false));

        tapKey(160, 7, 8);                     // options
        d.tap(R.id.style_plus).tap(R.id.opacity_plus).tap(R.id.colorpick);
        d.tap(((android.view.ViewGroup) d.byId(R.id.color_picker_grid)).getChildAt(6));
        d.tap(R.id.confirm);
        assertEquals("outline", Global.getSharedString("cs_kb_style"));
        assertEquals("101", Global.getSharedString("cs_kb_opacity"));
        assertEquals("" + Color.RED, Global.getSharedString("cs_kb_color"));

        tapKey(304, 0, 8);                     // hide
        assertFalse("keyboard hidden", EmuManager.systemKeyboard.isVisible());
    }

    /**
     * E5: a combo's show_keyboard opens Android's keyboard; the text it commits through the game
     * view's input connection arrives as keys (the capital with Shift), Backspace as the key.
     */
    @Test
    public void e5_androidKeyboard() throws Exception {
        String show = "<actions><ComboAction class=\"fentenix.layout.widgets.SpecialComboAction\"><action>show_keyboard</action></ComboAction></actions>";
        play(layouts("<layers>" + layer("base", true, false, widget("uiWidget", "fentenix.layout.widgets.Combo", "ime", "combo", 0, 0, 25, 10, show)) + "</layers>", ""));

        InputMethodManager imm = (InputMethodManager) d.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean before = shadowOf(imm).isSoftInputVisible();
        tap(EmuManager.findWidgetByName("ime"));
        assertEquals("Android's keyboard toggled", !before, shadowOf(imm).isSoftInputVisible());

        long mark = AppDriver.coreLogMark();
        InputConnection ic = game.onCreateInputConnection(new EditorInfo());
        // a key code past the input service's 0..255 stays with the system; typing and taps go on
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PASTE));
        ic.commitText("Hi", 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        expect(mark, "sendNativeKey 1 36 1 0 0 1", "sendNativeKey 1 36 0 0 0 1", keyLine(37, true), keyLine(37, false),
                keyLine(67, true), keyLine(67, false));
        mark = AppDriver.coreLogMark();
        AppDriver.touch(game, 160, 235, 50);
        expect(mark, mouse(500, 500, 0, -1));
    }

    /**
     * E2: an old-format layouts.xml (the former widget classes in ralrolia.magicbox) is converted
     * and loaded; a key widget, a point click, the dpad, a combo (key, delay, key, open folder, show
     * layer), the folder's member and the modal layer do what they say.
     */
    @Test
    public void e2_layoutWidgetsTakeTouches() throws Exception {
        String old = "ralrolia.magicbox.";
        String combo = "<actions>"
                + "<ComboAction class=\"" + old + "KeyComboAction\">" + key(53) + "</ComboAction>"
                + "<ComboAction class=\"" + old + "DelayComboAction\"><delay>400</delay></ComboAction>"
                + "<ComboAction class=\"" + old + "KeyComboAction\">" + key(42) + "</ComboAction>"
                + "<ComboAction class=\"" + old + "FolderComboAction\"><widgetID>f</widgetID><action>open_folder</action></ComboAction>"
                + "<ComboAction class=\"" + old + "LayersComboAction\"><layersID><string>menu</string></layersID></ComboAction>"
                + "</actions>";
        String member = widget("widget", old + "uiKeyWidget", "m", "key", 0, 0, 25, 10, key(41));
        String base = widget("uiWidget", old + "uiKeyWidget", "k", "key", 0, 0, 25, 10, key(62))
                + widget("uiWidget", old + "uiCombo", "c", "combo", 25, 0, 25, 10, combo)
                + widget("uiWidget", old + "uiFolder", "f", "folder", 50, 0, 25, 10, "<widgets>" + member + "</widgets>")
                + widget("uiWidget", old + "uiDpad", "d", "dpad", 0, 70, 40, 27, "")
                + widget("uiWidget", old + "uiPointClick", "p", "point_click", 75, 0, 25, 10, "<x>250</x><y>750</y>");
        String menu = widget("uiWidget", old + "uiKeyWidget", "x", "key", 60, 75, 25, 10, key(52));
        play(layouts("<layers>" + layer("base", true, false, base) + layer("menu", false, true, menu) + "</layers>", ""));

        File root = new File(Global.currentGameRootPath);
        assertTrue("original kept as backup", new File(root, "backup_layouts.xml").exists());
        assertTrue(new String(Files.readAllBytes(new File(root, "layouts.xml").toPath())).contains("fentenix.layout.widgets.Combo"));

        long mark = AppDriver.coreLogMark();
        tap(EmuManager.findWidgetByName("k"));
        expect(mark, keyLine(62, true), keyLine(62, false));

        mark = AppDriver.coreLogMark();
        tap(EmuManager.findWidgetByName("p"));
        expect(mark, mouse(250, 750, 0, -1), mouse(-1, -1, 0, 0), mouse(-1, -1, 1, 0));

        // dpad: the finger from the middle to the right edge holds DPAD_RIGHT
        mark = AppDriver.coreLogMark();
        Widget pad = EmuManager.findWidgetByName("d");
        float cx = pad.getRawLeft() + pad.getWidth() / 2, cy = pad.getRawTop() + pad.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        touch(game, MotionEvent.ACTION_DOWN, t, t, cx, cy);
        touch(game, MotionEvent.ACTION_MOVE, t, t + 50, cx + pad.getWidth() / 2 - 2, cy);
        touch(game, MotionEvent.ACTION_UP, t, t + 100, cx + pad.getWidth() / 2 - 2, cy);
        expect(mark, keyLine(22, true), keyLine(22, false));

        // full-range joystick: a second touch on the same point sends it again (28 px is half the radius)
        VirtualDpad vpad = (VirtualDpad) pad;
        vpad.dpadType = DpadType.native_two_axis;
        vpad.twoAxisFullRange = true;
        vpad.update();
        mark = AppDriver.coreLogMark();
        for (int i = 0; i < 2; i++)
            AppDriver.touch(game, cx + 28, cy, 50);
        expect(mark, "nativeJoystick 0 128 0 2 -1", "nativeJoystick 0 0 0 2 -1", "nativeJoystick 0 128 0 2 -1");
        // the native dpad keeps its diagonals with joinDirections off
        vpad.twoAxisFullRange = false;
        vpad.update();
        mark = AppDriver.coreLogMark();
        AppDriver.touch(game, cx + 28, cy + 28, 50);
        expect(mark, "nativeDpad 0 1 1 2 -1", "nativeDpad 0 0 0 2 -1");

        mark = AppDriver.coreLogMark();
        tap(EmuManager.findWidgetByName("c"));
        Folder folder = (Folder) EmuManager.findWidgetByName("f");
        assertEquals("the delay holds the rest", FolderState.closed, folder.getState());
        expect(mark, keyLine(53, true), keyLine(53, false), keyLine(42, true), keyLine(42, false));
        assertEquals(FolderState.opened, folder.getState());
        assertTrue("layer shown", EmuManager.findLayerByName("menu").isVisible);

        mark = AppDriver.coreLogMark();
        Widget m = EmuManager.findWidgetByName("m");
        AppDriver.touch(game, folder.getDialog().getRawLeft() + m.getRawLeft() + 5, folder.getDialog().getRawTop() + m.getRawTop() + 5, 50);
        expect(mark, keyLine(41, true), keyLine(41, false));

        // the modal layer holds touches: the key below it sends nothing, its own key does
        mark = AppDriver.coreLogMark();
        tap(EmuManager.findWidgetByName("k"));
        tap(EmuManager.findWidgetByName("x"));
        List<String> log = expect(mark, keyLine(52, true), keyLine(52, false));
        assertFalse(log.toString(), log.contains(keyLine(62, true)));
    }
}
