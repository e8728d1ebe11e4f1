package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.Mode;
import fentenix.layout.Layer;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;

/**
 * The user's part in the design jobs: a started game, design mode entered from the in-game menu,
 * fingers on the game view (view coordinates, the view lies at 0,0) and the Back key on the game.
 */
public class DesignDriver {
    private static long downTime;
    private static android.app.Activity launcher;

    /** The game "Doom" started from the launcher, in play mode. */
    public static AppDriver startGame() {
        AppDriver d = AppDriver.launch();
        d.finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        launcher = d.activity;
        d.startGame("Doom");
        return d;
    }

    /** The game ended and started again from the collection. */
    public static void restartGame(AppDriver d) {
        d.endGame();
        d.activity = launcher;
        d.startGame("Doom");
    }

    /** The in-game menu's edit entry, then the design help that opens with it closed. */
    public static AppDriver startInDesign() {
        AppDriver d = startGame();
        toggleDesign(d);
        if (d.byId(R.id.help_html) != null)
            d.back();
        assertEquals(Mode.design, EmuManager.mode);
        return d;
    }

    /** The Back key on the game (the mode gets it), then the in-game menu's edit entry. */
    public static void toggleDesign(AppDriver d) {
        backOnGame(d);
        d.tap("genset_menu_editmode");
    }

    public static void backOnGame(AppDriver d) {
        View game = d.activity.getWindow().getDecorView();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        d.idle();
    }

    /**
     * One event on the game view with fingers 0..n-1 at the given x,y pairs; for a pointer down or
     * up, index is the finger that goes down or up.
     */
    public static void touch(int action, int index, float... xy) {
        touch(action, index, null, xy);
    }

    /** As touch above, with the fingers' ids given (null: 0..n-1). */
    public static void touch(int action, int index, int[] ids, float... xy) {
        int n = xy.length / 2;
        long t = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = t;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = ids == null ? i : ids[i];
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[i * 2];
            pc[i].y = xy[i * 2 + 1];
        }
        int a = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        EmuVideo.surface.dispatchTouchEvent(MotionEvent.obtain(downTime, t, a, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    public static void down(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
    }

    public static void move(float x, float y) {
        touch(MotionEvent.ACTION_MOVE, 0, x, y);
    }

    public static void up(float x, float y) {
        touch(MotionEvent.ACTION_UP, 0, x, y);
    }

    public static void tap(AppDriver d, float x, float y) {
        down(x, y);
        up(x, y);
        d.idle();
    }

    /** A widget of this type made as the design mode's new-widget picker makes it, then placed. */
    public static Widget addWidget(Layer layer, WidgetType type, float left, float top, float width, float height) {
        Widget w = EmuManager.createWidgetByType(type, left, top);
        EmuManager.addWidget(layer, w);
        w.init();
        w.setPosition(left, top, width, height);
        w.flushPercentage();
        w.update();
        EmuManager.addNewWidget(w);
        return w;
    }

    /** The mode toolbar's first or second level of buttons (the level shown last stays for the next toolbar). */
    public static void level(AppDriver d, int level) {
        if (level == 1 && d.byId(R.id.mt_lvl1_button_00) == null)
            d.tap(R.id.mt_lvl2_button_00);
        if (level == 2 && d.byId(R.id.mt_lvl2_button_00) == null)
            d.tap(R.id.mt_lvl1_button_00);
    }

    /**
     * The GL surface made and one frame drawn, as the GL thread does (GL itself does nothing here):
     * the mode places its overlay, e.g. design mode's resize handle on the selected widget's corner.
     */
    public static void frame() {
        EmuVideo.surface.renderer.onSurfaceCreated(null, null);
        EmuVideo.surface.renderer.onDrawFrame(null);
    }

    /** A finger on a view (its own coordinates): down, up or move. */
    public static void touchView(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger held down for the given time (past the long-press time when it is long). */
    public static void hold(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void longPress(AppDriver d, float x, float y) {
        down(x, y);
        hold(700);
        up(x, y);
        d.idle();
    }

    /** Scrolls the top list or grid until the item showing this text (or key) is shown, then taps it. */
    public static void pick(AppDriver d, String text) {
        AdapterView<?> list = (AdapterView<?>) AppDriver.windows().get(0).findViewById(R.id.image_viewer_gridview);
        for (int i = 0; d.byText(text) == null && i < list.getCount(); i++) {
            list.setSelection(i);
            d.idle();
        }
        d.tap(text);
    }

    public static String layoutsXml() {
        try {
            return new String(Files.readAllBytes(new File(Global.currentGameRootPath, "layouts.xml").toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
