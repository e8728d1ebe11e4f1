/*
 * Feeds relative-mouse MotionEvents and mouse-key calls to PhysicalMouse and checks which button
 * lines reach the core's call log. setUp loads the native library and calls PhysicalMouse.init
 * before each test. Capture is switched on with setHasCapture. Each assertion reads the log from a
 * mark taken just before the calls it checks.
 */
package fentenix.mouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrolia.magicbox.AppDriver;
import ralrolia.magicbox.PhysicalInputTest;

/**
 * The physical mouse's button rules under pointer capture: nothing without capture, the Back button as the right one
 * while another is held, and the mouse keys' buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PhysicalMouseTest {

    @Before
    public void setUp() {
        System.loadLibrary("fentenix");
        PhysicalMouse.init();
    }

    @Test
    public void withoutCaptureNothingIsSentAndBackIsTheRightButton() {
        long mark = AppDriver.coreLogMark();
        // The move is reported as handled, returning true, even though without capture no line is
        // logged.
        assertTrue(PhysicalMouse.onCapturePointerEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 4, 4)));
        assertEquals("nothing without capture", Arrays.asList(), AppDriver.coreLogSince(mark));
        PhysicalMouse.setHasCapture(true);
        // The primary press comes before the mark, so its line lies outside the assertion.
        PhysicalMouse.onCapturePointerEvent(event(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_PRIMARY, 0, 0));
        // a second button while the first is held comes as a button press only; Back is the right button
        mark = AppDriver.coreLogMark();
        // Buttons hold primary plus Back, and the action button is Back. The expected lines carry
        // the same trailing 1 that mouseButtonFix(…, 1) logs, with 0 on the press and 1 on the
        // release.
        PhysicalMouse.onCapturePointerEvent(event(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_BACK,
                MotionEvent.BUTTON_BACK, 0, 0));
        PhysicalMouse.onCapturePointerEvent(event(MotionEvent.ACTION_BUTTON_RELEASE, MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_BACK, 0, 0));
        assertEquals(Arrays.asList("nativeMouseEx -1 -1 0 0 0 1", "nativeMouseEx -1 -1 0 0 1 1"), AppDriver.coreLogSince(mark));
    }

    @Test
    public void mouseKeysPressTheirButtonOnce() {
        long mark = AppDriver.coreLogMark();
        // The repeated press and repeated release add no line: only a change in the button's state
        // is logged.
        PhysicalMouse.mouseButtonFix(true, 1);
        PhysicalMouse.mouseButtonFix(true, 1);
        PhysicalMouse.mouseButtonFix(false, 1);
        PhysicalMouse.mouseButtonFix(false, 1);
        assertEquals(Arrays.asList("nativeMouseEx -1 -1 0 0 0 1", "nativeMouseEx -1 -1 0 0 1 1"), AppDriver.coreLogSince(mark));
    }

    private static MotionEvent event(int action, int buttons, int actionButton, float x, float y) {
        MotionEvent e = PhysicalInputTest.mouse(action, x, y, buttons, InputDevice.SOURCE_MOUSE_RELATIVE);
        // Moves pass 0 here and keep the event's own action button.
        if (actionButton != 0)
            e.setActionButton(actionButton);
        return e;
    }
}
