package fentenix.dosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.core.EmuConfig;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.VideoScaleMode;
import fentenix.keyboard.Keyboard;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;
import ralrolia.magicbox.AppDriver;

/**
 * The input thread between the app and the core (its call log): a key is held long enough for
 * DOS to see it, only changes of a key are passed on, and absolute touches are scaled to the
 * core's 0..1000 over the picture: a 320x470 view with the 640x400 picture at (0,135)-(320,335).
 */
@RunWith(RobolectricTestRunner.class)
public class InputServiceTest {
    private long mark;

    @Before
    public void setUp() {
        System.loadLibrary("fentenix");
        new EmuConfig();
        Screen.emuWidth = 320;
        Screen.emuHeight = 470;
        EmuVideo.videoScale = VideoScaleMode.fit_screen;
        EmuVideo.scaleFactor = 100;
        EmuVideo.percVideoSceneShiftX = EmuVideo.percVideoSceneShiftY = 0;
        new EmuVideo(RuntimeEnvironment.getApplication(), 320, 470);
        EmuVideo.onNativeScreenSizeChange(640, 400);
        Input.start();
        mark = AppDriver.coreLogMark();
    }

    @After
    public void tearDown() {
        Input.stop();
        EmuVideo.surface = null;
    }

    private List<String> sentAfter(String last) {
        new AppDriver().waitFor(() -> AppDriver.coreLogSince(mark).contains(last));
        return AppDriver.coreLogSince(mark);
    }

    @Test
    public void aKeyIsHeldAtLeast81MsAndOnlyChangesPass() {
        long start = System.nanoTime();
        Keyboard.sendEvent(30, true, false, false, false);
        Keyboard.sendEvent(30, true, false, false, false);
        Keyboard.sendEvent(30, true, false, false, true);
        Keyboard.sendEvent(30, false, false, false, true);
        List<String> log = sentAfter("sendNativeKey 1 30 0 0 0 1");
        assertTrue("held " + (System.nanoTime() - start) / 1000000 + " ms", System.nanoTime() - start >= 81000000L);
        assertEquals(Arrays.asList("sendNativeKey 1 30 1 0 0 0", "sendNativeKey 1 30 1 0 0 1", "sendNativeKey 1 30 0 0 0 1"), log);
    }

    /** Up to 20 units beyond the picture's edge count as the edge; farther touches are dropped. */
    @Test
    public void absoluteTouchesAreScaledToThePicture() {
        Input.setAbsoluteValues(0, 160, 235, MouseAction.down, MouseButton.none, true);
        Input.setAbsoluteValues(0, 80, 131, MouseAction.down, MouseButton.none, true);
        Input.setAbsoluteValues(0, 80, 130, MouseAction.down, MouseButton.none, true);
        Input.setAbsoluteValues(0, 700, 300, MouseAction.down, MouseButton.none, false);
        assertEquals(Arrays.asList("nativeMouse 1 0 0 500 500 0 -1", "nativeMouse 1 0 0 250 0 0 -1", "nativeMouse 1 0 0 700 300 0 -1"),
                sentAfter("nativeMouse 1 0 0 700 300 0 -1"));
    }

    @Test
    public void aReleaseWithoutButtonKeepsTheServiceRunning() {
        Input.setMouseValues(0, -1, -1, MouseAction.up, MouseButton.none, true);
        Keyboard.sendDownUpEvent(31, false, false, false);
        assertEquals(Arrays.asList("sendNativeKey 1 31 1 0 0 0", "sendNativeKey 1 31 0 0 0 0"), sentAfter("sendNativeKey 1 31 0 0 0 0"));
    }
}
