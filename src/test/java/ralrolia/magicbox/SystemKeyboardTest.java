/*
 * Robolectric tests drive the built-in keyboard with touch down/up pairs at fixed screen points
 * and record each key event the input service receives as "code+" or "code-". setUp builds a
 * 320x470 portrait play-mode layout, installs the recording service, shows the keyboard and draws
 * the layout before any tap; tearDown resets the shared emulator state. Each test compares the
 * recorded order of presses and releases.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;

import android.text.TextPaint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.dosbox.Input;
import fentenix.dosbox.InputService;
import fentenix.graphics.opengl.GLText;
import fentenix.gui_modes.ModeManager;
import fentenix.keyboard.VirtualKeyboard;
import fentenix.layout.Layout;
import fentenix.locales.Language;
import fentenix.locales.Localization;

/**
 * The built-in keyboard's modifiers: a tap holds one for the next key, a second tap locks it, a
 * third releases it; hiding releases all; the numpad releases what the main page holds. Portrait
 * 320x470: the main page's rows are 45 px from y 110 (a at 16,312; Shift 24,402; Ctrl 72,402),
 * the numpad's from y 200 (7 at 100,312).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemKeyboardTest {
    /**
     * Grows across taps within one test, so a test must clear it to start a fresh sequence.
     */
    private final List<String> sent = new ArrayList<>();
    private SystemKeyboard keyboard;

    @Before
    public void setUp() {
        Global.context = RuntimeEnvironment.getApplication();
        Global.clientProject = new ProjectSpecificData();
        Language en = new Language("en", "en", "en");
        Localization.setLanguages(new Language[]{en}, en);
        Localization.loadLanguage(en);
        Screen.emuWidth = 320;
        Screen.emuHeight = 470;
        Screen.emuOrientation = 1;
        ModeManager.init();
        ModeManager.startPlayMode();
        EmuManager.current = new Layout();
        EmuManager.current.init();
        // Keeps only the key code and direction; the unicode and modifier flags are dropped, so
        // the assertions check only the order of presses and releases.
        Input.service = new InputService() {
            @Override
            public void setKeyboardValues(int keyCode, boolean unicode, boolean down, boolean ctrl, boolean alt, boolean shift) {
                sent.add(keyCode + (down ? "+" : "-"));
            }
        };
        keyboard = new SystemKeyboard();
        EmuManager.systemKeyboard = keyboard;
        keyboard.show();
        EmuManager.current.draw();
    }

    @After
    public void tearDown() {
        EmuManager.reset();
    }

    /** The keyboard shown (on the reserved layer) takes a finger's tap. */
    private void tap(float x, float y) {
        // Assumes the keyboard is the first widget on the reserved layer.
        VirtualKeyboard shown = (VirtualKeyboard) EmuManager.getReservedLayer().widgets.get(0);
        // Down and up use the same point, so the press and release land on the same key.
        shown.onTouchDown(0, 0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shown.onTouchUp(0, 0, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapHoldsForOneKeySecondTapLocksThirdReleases() {
        tap(24, 402);
        tap(16, 312);
        // Held Shift wraps exactly one key: 59 down, a's 29 down and up, then 59 up.
        assertEquals(Arrays.asList("59+", "29+", "29-", "59-"), sent);
        sent.clear();
        tap(24, 402);
        tap(24, 402);
        tap(16, 312);
        tap(16, 312);
        tap(24, 402);
        // Locked Shift stays down across both a taps; the third Shift tap emits the single 59-.
        assertEquals(Arrays.asList("59+", "29+", "29-", "29+", "29-", "59-"), sent);
    }

    @Test
    public void hidingReleasesLockedModifiers() {
        tap(72, 402);
        tap(72, 402);
        keyboard.hide();
        // Two Ctrl taps lock it, so only hide produces 113-.
        assertEquals(Arrays.asList("113+", "113-"), sent);
        int count = EmuManager.systemWidgetDialogsCount;
        keyboard.hide();
        assertEquals("a second hide leaves the dialog count", count, EmuManager.systemWidgetDialogsCount);
    }

    @Test
    public void aLabelWithACharacterOutsideTheGlyphSetCompiles() {
        GLText text = new GLText(new TextPaint(), 1);
        // The test passes as long as compile does not throw; it has no assertion.
        text.addText("a\tb\u00fc", 0, 0, 1, 1, 1, 1);
        text.compile();
    }

    @Test
    public void numpadKeyReleasesTheMainPagesHeldShift() {
        tap(24, 402);
        // false switches to the numpad, which is drawn again before tapping its 7.
        keyboard.setCurrentKeyboard(false);
        EmuManager.current.draw();
        tap(100, 312);
        assertEquals(Arrays.asList("59+", "151+", "151-", "59-"), sent);
    }
}
