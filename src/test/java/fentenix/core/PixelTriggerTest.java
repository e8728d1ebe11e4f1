/*
 * Tests that a pixel trigger runs its actions only when its chosen pixels of the core's 640x400
 * RGB565 frame switch between all matching and not all matching the frame captured for it. The
 * setup draws two pixels into a fresh frame, saves that frame as the trigger's reference and
 * installs the trigger as the only one of the current layout in play mode. Each check calls
 * EmuManager.runTriggers from a separate thread, as the core would, while the test thread drains
 * the main looper so that work posted to the UI thread can run.
 */
package fentenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.Global;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.Mode;
import fentenix.layout.Layout;

/**
 * Pixel triggers against the core's frames: a reference frame captured at one size, pixels that appear and
 * disappear, runTriggers as the core thread calls it (it waits until the UI thread ran the actions).
 */
@RunWith(RobolectricTestRunner.class)
public class PixelTriggerTest {
    /**
     * Buffer handed out by onNativeScreenSizeChange; writing to it stands for the core drawing a
     * frame, two bytes per pixel.
     */
    private byte[] frame;
    private PixelTrigger trigger;

    @Before
    public void frameAndTrigger() {
        Global.context = RuntimeEnvironment.getApplication();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Triggers");
        Global.currentGameTriggersPath = dir.getAbsolutePath();
        EmuManager.current = new Layout();
        EmuManager.mode = Mode.play;
        // A fresh queue, so actions queued in an earlier test cannot leak into this one.
        EmuManager.triggersToExecute = new LinkedList<>();
        EmuSignal.init();
        new EmuVideo(Global.context, 640, 400);
        frame = EmuVideo.onNativeScreenSizeChange(640, 400);
        // Drawn before the capture, so the reference holds these values and the first check at
        // 640x400 sees both pixels present.
        setPixel(10, 5, 0x1234);
        setPixel(600, 300, 0xF800);

        // Both points are checked, and one matching pixel alone does not fire.
        trigger = new PixelTrigger("door");
        trigger.pixels.add(point(10, 5));
        trigger.pixels.add(point(600, 300));
        // The only action runs on appear; the disappear list starts empty, so a disappearance
        // returns false until the test adds one.
        PixelTriggerAction key = new PixelTriggerAction();
        key.type = PixelTriggerActionType.key;
        key.key = new fentenix.keyboard.Key();
        trigger.onAppearActions.add(key);
        // captured as the settings do: "_" + code, renamed to code on confirm
        trigger.saveVideoBuffer(640, 400);
        assertTrue(new File(dir, "_" + trigger.code).renameTo(new File(dir, trigger.code)));
        // A new list, so this trigger is the only one checked.
        EmuManager.current.triggers = new ArrayList<>();
        EmuManager.current.triggers.add(trigger);
    }

    private static PixelPoint point(int x, int y) {
        PixelPoint p = new PixelPoint();
        p.x = x;
        p.y = y;
        return p;
    }

    /**
     * Stores the value low byte first at offset (y * 640 + x) * 2. For example, (10, 5) gives
     * (3200 + 10) * 2 = 6420: 0x34 goes to 6420 and 0x12 to 6421.
     */
    private void setPixel(int x, int y, int rgb565) {
        frame[(y * 640 + x) * 2] = (byte) rgb565;
        frame[(y * 640 + x) * 2 + 1] = (byte) (rgb565 >> 8);
    }

    /** runTriggers on a core thread, while the UI thread (this one) runs what it posts. */
    private static boolean runTriggers(int width, int height) throws Exception {
        // A holder the lambda can write to, read here after the thread has ended.
        AtomicBoolean fired = new AtomicBoolean();
        Thread core = new Thread(() -> fired.set(EmuManager.runTriggers(width, height)));
        core.start();
        // runTriggers waits for the UI thread, and that is this thread, so the looper must be
        // idled while the core thread runs; join(10) bounds each wait so the looper is drained
        // again.
        while (core.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            core.join(10);
        }
        return fired.get();
    }

    @Test
    public void firesOnlyAtTheStoredFrameSizeWhenAllPixelsChange() throws Exception {
        assertEquals(640, trigger.bitmapWidth);
        // A call at another size returns false and leaves the state alone, so the next call at
        // 640x400 still sees the pixels appear.
        assertFalse("other frame size: not checked", runTriggers(320, 200));
        assertTrue("pixels appear", runTriggers(640, 400));
        // Same frame again: no transition, so nothing fires.
        assertFalse("no change", runTriggers(640, 400));

        setPixel(600, 300, 0);
        assertFalse("gone, but nothing to do when they disappear", runTriggers(640, 400));
        setPixel(10, 5, 0);
        setPixel(600, 300, 0xF800);
        // Only 600,300 matches now, so the trigger does not count as appeared.
        assertFalse("one pixel is not enough", runTriggers(640, 400));
        setPixel(10, 5, 0x1234);
        assertTrue("back again", runTriggers(640, 400));

        // The same action object now also runs on disappear.
        trigger.onDisappearActions.add(trigger.onAppearActions.get(0));
        setPixel(10, 5, 0);
        assertTrue("disappear with an action", runTriggers(640, 400));
    }

    @Test
    public void disabledTriggersAndOtherModesDoNotFire() throws Exception {
        EmuManager.current.triggersEnabled = false;
        assertFalse(runTriggers(640, 400));
        EmuManager.current.triggersEnabled = true;
        // Triggers are back on but design mode is set, so this call must still return false.
        EmuManager.mode = Mode.design;
        assertFalse(runTriggers(640, 400));
        EmuManager.mode = Mode.play;
        // Neither earlier call used up the appearance, so the first call in play mode fires.
        assertTrue(runTriggers(640, 400));
    }
}
