/*
 * Runs Combo widgets without any UI: each test builds a combo from key, delay, script or
 * widget-exec actions, starts it and compares the key events it sent. setUp swaps Input.service
 * for a stub that records each key as its code plus + for down or - for up, so the order of those
 * entries is what the tests check. Delays wait on the main looper, which later advances with
 * Robolectric's idleFor. EmuSignal.init runs before every test because delays resume through
 * EmuSignal.
 */
package fentenix.layout.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.Global;
import fentenix.core.EmuSignal;
import fentenix.core.LayoutScript;
import fentenix.core.LayoutScriptContext;
import fentenix.dosbox.Input;
import fentenix.dosbox.InputService;
import fentenix.keyboard.KeyAction;

/** Combo's rules: a key held across actions, the delay path through EmuSignal, execute_widget. */
@RunWith(RobolectricTestRunner.class)
public class ComboTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty, and the stub from setUp
     * appends to it.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        EmuSignal.init();
        // Only setKeyboardValues is overridden. The unicode flag and the modifier flags are left
        // out of the record.
        Input.service = new InputService() {
            @Override
            public void setKeyboardValues(int keyCode, boolean unicode, boolean down, boolean ctrl, boolean alt, boolean shift) {
                sent.add(keyCode + (down ? "+" : "-"));
            }
        };
    }

    static KeyComboAction key(int code, KeyAction action) {
        KeyComboAction a = new KeyComboAction();
        a.key.keyCode = code;
        a.action = action;
        return a;
    }

    static DelayComboAction delay(int ms) {
        DelayComboAction a = new DelayComboAction();
        a.delay = ms;
        return a;
    }

    static Combo combo(ComboAction... actions) {
        Combo c = new Combo();
        c.setType(WidgetType.combo);
        c.actions.addAll(Arrays.asList(actions));
        return c;
    }

    /**
     * idleFor runs the main looper tasks that fall due within that many ms of the fake clock, with
     * no real waiting.
     */
    private static void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aKeyDownActionHoldsTheKeyUntilItsUpAction() {
        // 59 goes down, 31 is pressed and released inside, and then 59 comes up. down and up are
        // separate actions, while down_up sends both at once.
        Combo c = combo(key(59, KeyAction.down), key(31, KeyAction.down_up), key(59, KeyAction.up));
        c.start();
        assertEquals(Arrays.asList("59+", "31+", "31-", "59-"), sent);
    }

    @Test
    public void delayResumesThroughEmuSignalAndBlocksRestarts() {
        Combo c = combo(key(30, KeyAction.down_up), delay(300), key(31, KeyAction.down_up));
        c.start();
        // The second start comes while the combo is still running, so it must not send 30 a second
        // time.
        c.start();
        // At 299 ms the 300 ms delay is not yet due, so the combo is still executing. One more ms
        // runs the rest and closes it.
        later(299);
        assertEquals(Arrays.asList("30+", "30-"), sent);
        assertEquals(ComboState.executing, c.getState());
        later(1);
        assertEquals(Arrays.asList("30+", "30-", "31+", "31-"), sent);
        assertEquals(ComboState.closed, c.getState());
    }

    @Test
    public void zeroDelayGoesOnAtOnce() {
        // A delay of 0 does not wait for the looper: start alone sends the key and closes the
        // combo.
        Combo c = combo(delay(0), key(30, KeyAction.down_up));
        c.start();
        assertEquals(Arrays.asList("30+", "30-"), sent);
        assertEquals(ComboState.closed, c.getState());
    }

    @Test
    public void aScriptThatReturnsNonZeroEndsTheCombo() {
        // The script needs the application context and an initialised LayoutScriptContext before
        // it can run.
        Global.context = RuntimeEnvironment.getApplication();
        LayoutScriptContext.init();
        ScriptComboAction script = new ScriptComboAction();
        script.script = new LayoutScript("stop");
        // main returns 1, so the key action after the script is never run.
        script.script.text = "function main() { return 1; }";
        Combo c = combo(script, key(30, KeyAction.down_up));
        final int[] finished = {0};
        // The counter is an array so the lambda can change it. The finish listener must fire
        // exactly once.
        c.setOnFinishEventListener((w, refresh) -> finished[0]++);
        c.start();
        assertEquals(new ArrayList<String>(), sent);
        assertEquals(ComboState.closed, c.getState());
        assertEquals(1, finished[0]);
    }

    /** Each listed combo runs to its end before the next; what cannot run (a key, the combo itself) is skipped. */
    @Test
    public void executeWidgetRunsCombosOneAfterAnother() {
        Combo first = combo(key(30, KeyAction.down_up), delay(100));
        Combo second = combo(key(31, KeyAction.down_up));
        WidgetExecComboAction exec = new WidgetExecComboAction();
        Combo parent = combo(exec, key(32, KeyAction.down_up));
        // The list holds the first combo, a plain key widget, the parent itself and the second
        // combo. The key widget and the parent are skipped.
        exec.widgets.addAll(Arrays.asList(first, new KeyWidget(), parent, second));

        parent.start();
        // The first combo's delay holds back the chain, so 31 and 32 wait until its 100 ms have
        // passed.
        assertEquals(Arrays.asList("30+", "30-"), sent);
        later(100);
        assertEquals(Arrays.asList("30+", "30-", "31+", "31-", "32+", "32-"), sent);
        assertEquals(ComboState.closed, parent.getState());

        sent.clear();
        // Started again on its own, the first combo must not resume the parent, which stays
        // closed.
        first.start();
        later(100);
        assertEquals("the child runs on its own again", Arrays.asList("30+", "30-"), sent);
        assertEquals(ComboState.closed, parent.getState());
    }
}
