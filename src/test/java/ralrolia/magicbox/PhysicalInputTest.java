/*
 * Starts a game named Pads through the launcher, with an optional mapper.xml and loopers.xml. It
 * then builds mouse, key, joystick and sensor events with the Android and Robolectric APIs and
 * sends them to the game window's decor view. Each test takes a log mark first and compares the
 * core's log lines after it, often the whole list, so any extra line fails. from, key, press,
 * stick, mouse and button build the events; buttonActions and waitLog read the log. start must run
 * before any helper that dispatches, since it sets d and decor.
 */
package ralrolia.magicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fentenix.Global;
import fentenix.graphics.EmuVideo;

/**
 * Job E6 in a started game: a physical mouse (with and without pointer capture), gamepads mapped by the game's
 * mapper.xml, and tilt, each checked by what the core's log received.
 */
@RunWith(RobolectricTestRunner.class)
public class PhysicalInputTest {
    private AppDriver d;
    /**
     * The game window's root view. It is set only once start has started a game, so endGame uses
     * it to tell whether there is a game to end.
     */
    private View decor;

    @After
    public void endGame() {
        if (decor != null)
            d.endGame();
    }

    @Test
    public void mouseClicksAndItsBackAndMenuKeysAreButtons() {
        start(null, null);
        // The middle of the game surface.
        float x = EmuVideo.surface.getWidth() / 2f, y = EmuVideo.surface.getHeight() / 2f;

        // the events Android sends for a click: down, button press, button release, up
        for (int button : new int[]{MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_PRIMARY}) {
            long mark = AppDriver.coreLogMark();
            // Each click is sent as four events: the button state is set on down and press, and
            // cleared on release and up.
            decor.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, x, y, button, InputDevice.SOURCE_MOUSE));
            decor.dispatchGenericMotionEvent(button(MotionEvent.ACTION_BUTTON_PRESS, x, y, button));
            decor.dispatchGenericMotionEvent(button(MotionEvent.ACTION_BUTTON_RELEASE, x, y, button));
            decor.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, x, y, 0, InputDevice.SOURCE_MOUSE));
            // The core numbers the primary button 0 and every other button here 1.
            int core = button == MotionEvent.BUTTON_PRIMARY ? 0 : 1;
            // The click counts once the log since the mark holds a press (0) for that button and
            // its last entry is a release (1).
            assertTrue("pressed and then released: " + AppDriver.coreLogSince(mark), d.waitFor(() -> {
                List<Integer> actions = buttonActions(AppDriver.coreLogSince(mark), core);
                return actions.contains(0) && actions.get(actions.size() - 1) == 1;
            }));
        }

        long mark = AppDriver.coreLogMark();
        // The expected lines show Back from a mouse source as a press (0) and release (1) of
        // button 1, and Menu as the same for button 2, Back first.
        key(KeyEvent.KEYCODE_BACK, 0, InputDevice.SOURCE_MOUSE);
        key(KeyEvent.KEYCODE_MENU, 0, InputDevice.SOURCE_MOUSE);
        assertEquals(Arrays.asList("nativeMouseEx -1 -1 0 0 0 1", "nativeMouseEx -1 -1 0 0 1 1",
                "nativeMouseEx -1 -1 0 0 0 2", "nativeMouseEx -1 -1 0 0 1 2"),
                AppDriver.coreLogSince(mark).stream().filter(l -> l.startsWith("nativeMouseEx")).collect(Collectors.toList()));
        assertFalse("Back from a mouse does not quit", d.activity.isFinishing());
        assertNull("nor opens the menu", d.byText("genset_menu_gamepads_reset"));
    }

    @Test
    public void capturedMouseMovesAndClicks() {
        start(null, null);
        // the system gives the game view pointer capture
        ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "handlePointerCaptureChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));

        long mark = AppDriver.coreLogMark();
        // A relative move of 5, -3 is logged as those values with action 2, followed by one press
        // and one release. The whole log must be these three lines, so the five events give just
        // those three between them.
        decor.dispatchCapturedPointerEvent(mouse(MotionEvent.ACTION_MOVE, 5, -3, 0, InputDevice.SOURCE_MOUSE_RELATIVE));
        decor.dispatchCapturedPointerEvent(mouse(MotionEvent.ACTION_DOWN, 0, 0, MotionEvent.BUTTON_PRIMARY, InputDevice.SOURCE_MOUSE_RELATIVE));
        MotionEvent press = mouse(MotionEvent.ACTION_BUTTON_PRESS, 0, 0, MotionEvent.BUTTON_PRIMARY, InputDevice.SOURCE_MOUSE_RELATIVE);
        press.setActionButton(MotionEvent.BUTTON_PRIMARY);
        decor.dispatchCapturedPointerEvent(press);
        MotionEvent release = mouse(MotionEvent.ACTION_BUTTON_RELEASE, 0, 0, 0, InputDevice.SOURCE_MOUSE_RELATIVE);
        release.setActionButton(MotionEvent.BUTTON_PRIMARY);
        decor.dispatchCapturedPointerEvent(release);
        decor.dispatchCapturedPointerEvent(mouse(MotionEvent.ACTION_UP, 0, 0, 0, InputDevice.SOURCE_MOUSE_RELATIVE));
        assertEquals(Arrays.asList("nativeMouseEx 5 -3 0 0 2 0", "nativeMouseEx -1 -1 0 0 0 0", "nativeMouseEx -1 -1 0 0 1 0"),
                AppDriver.coreLogSince(mark));
    }

    @Test
    public void gamepadButtonsSendKeysAndRunLoopers() {
        // Pad button A sends key 62; button X steps the looper weapons, whose keys are 8 and 9.
        start("<keyEventsP1>" + item(KeyEvent.KEYCODE_BUTTON_A, "<type>key</type>" + dosKey(62))
                + item(KeyEvent.KEYCODE_BUTTON_X, "<type>keyLoop</type><keyLooperID>weapons</keyLooperID>") + "</keyEventsP1>",
                "<loopers><looper><name>weapons</name><keys><key><keyCode>8</keyCode></key><key><keyCode>9</keyCode></key></keys></looper></loopers>");

        long mark = AppDriver.coreLogMark();
        // Device 7 is the pad. The second X press gives the looper's next key, so the log holds
        // 62, then 8, then 9, each pressed and released.
        press(7, KeyEvent.KEYCODE_BUTTON_A);
        press(7, KeyEvent.KEYCODE_BUTTON_X);
        press(7, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(Arrays.asList("sendNativeKey 1 62 1 0 0 0", "sendNativeKey 1 62 0 0 0 0", "sendNativeKey 1 8 1 0 0 0",
                "sendNativeKey 1 8 0 0 0 0", "sendNativeKey 1 9 1 0 0 0", "sendNativeKey 1 9 0 0 0 0"), waitLog(mark, 6));
    }

    @Test
    public void gamepadSticksMoveKeysJoystickAndMouse() {
        // The d-pad acts as a keypad, the left stick as a two-axis joystick and the right stick as
        // a mouse, each with the four arrows as its events.
        start("<dpadControlTypeP1>keypad</dpadControlTypeP1><dpadEventsP1>" + arrows() + "</dpadEventsP1>"
                + "<ljControlTypeP1>twoAxis</ljControlTypeP1><ljEventsP1>" + arrows() + "</ljEventsP1>"
                + "<rjControlTypeP1>mouse</rjControlTypeP1><rjEventsP1>" + arrows() + "</rjEventsP1>", null);

        long mark = AppDriver.coreLogMark();
        // The hat pushed right sends the right arrow (22, the fourth of 19 to 22) and releases it
        // at 0. The left stick at half right gives joystick x 128, then 0 when it returns.
        stick(7, MotionEvent.AXIS_HAT_X, 1f);
        stick(7, MotionEvent.AXIS_HAT_X, 0f);
        stick(7, MotionEvent.AXIS_X, 0.5f);
        stick(7, MotionEvent.AXIS_X, 0f);
        assertEquals(Arrays.asList("sendNativeKey 1 22 1 0 0 0", "sendNativeKey 1 22 0 0 0 0", "nativeJoystick 0 128 0 2 -1",
                "nativeJoystick 0 0 0 2 -1"), waitLog(mark, 4));

        // the right stick pushed right moves the mouse right (relative moves: x past its origin)
        long moved = AppDriver.coreLogMark();
        stick(7, MotionEvent.AXIS_Z, 1f);
        // Field indexes count the command name as 0: a nativeMouse line with field 6 equal to 2
        // and field 2 greater than field 4.
        assertTrue(d.waitFor(() -> AppDriver.coreLogSince(moved).stream().map(l -> l.split(" "))
                .anyMatch(f -> f[0].equals("nativeMouse") && f[6].equals("2") && Integer.parseInt(f[2]) > Integer.parseInt(f[4]))));
        // The stick returns to rest before the test ends.
        stick(7, MotionEvent.AXIS_Z, 0f);
    }

    @Test
    public void twoPlayersGetPadsAndResetGamepadsAssignsThemAgain() {
        // Player 1's button A sends 29 and player 2's sends 30. With twoPlayers on, the toasts
        // show pads going to players in the order of their first press.
        start("<twoPlayers>true</twoPlayers><keyEventsP1>" + item(KeyEvent.KEYCODE_BUTTON_A, "<type>key</type>" + dosKey(29))
                + "</keyEventsP1><keyEventsP2>" + item(KeyEvent.KEYCODE_BUTTON_A, "<type>key</type>" + dosKey(30)) + "</keyEventsP2>", null);

        long mark = AppDriver.coreLogMark();
        press(7, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("Player 1 : Pad 7", ShadowToast.getTextOfLatestToast());
        press(8, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("Player 2 : Pad 8", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("sendNativeKey 1 29 1 0 0 0", "sendNativeKey 1 29 0 0 0 0", "sendNativeKey 1 30 1 0 0 0",
                "sendNativeKey 1 30 0 0 0 0"), waitLog(mark, 4));

        // Reset is picked from the menu reached with Back. After it, pad 8, pressing first,
        // becomes player 1 and sends player 1's key 29.
        d.back();
        d.pick("genset_menu_gamepads_reset");
        long reset = AppDriver.coreLogMark();
        press(8, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("Player 1 : Pad 8", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("sendNativeKey 1 29 1 0 0 0", "sendNativeKey 1 29 0 0 0 0"), waitLog(reset, 2));
    }

    @Test
    public void tiltMovesTheJoystickAndCentres() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow SensorManager before the game starts.
        shadowOf(sensors).addSensor(accelerometer);
        // Tilt drives a two-axis joystick, with a left/right active angle of 50.
        start("<tiltControlType>twoAxis</tiltControlType><tiltLRActiveAngle>50</tiltLRActiveAngle>", null);

        long mark = AppDriver.coreLogMark();
        // Gravity along y of 2.5, 2.5, 9 and 0, with 9.8 on z. The two equal readings give a
        // single line (128); 9 gives 256 and 0 gives 0, so a repeated value adds no line.
        for (float tilt : new float[]{2.5f, 2.5f, 9f, 0f})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.uptimeMillis()).setValues(new float[]{0, tilt, 9.8f}).build());
        assertEquals(Arrays.asList("nativeJoystick 0 128 0 2 -1", "nativeJoystick 0 256 0 2 -1", "nativeJoystick 0 0 0 2 -1"),
                AppDriver.coreLogSince(mark).stream().filter(l -> l.startsWith("nativeJoystick")).collect(Collectors.toList()));
    }

    /** Launcher, welcome, a new game whose folder holds this mapper profile and these loopers (null: none), the game started. */
    private void start(String profile, String loopers) {
        // addGame returns the driver, so the calls chain and d is the driver returned at the end.
        d = AppDriver.launch().finishWelcome().addGame("Pads", "PADS/PADS.EXE");
        File[] games = new File(Global.gamesDataPath).listFiles(File::isDirectory);
        // Exactly one game folder must exist, so games[0] is Pads' folder.
        assertEquals(1, games.length);
        // mapper.xml gets an enabled mapper with this one profile; a null profile leaves the game
        // without a mapper.xml.
        if (profile != null)
            write(new File(games[0], "mapper.xml"), "<mapper><enabled>true</enabled><profiles><profile>" + profile + "</profile></profiles></mapper>");
        if (loopers != null)
            write(new File(games[0], "loopers.xml"), loopers);
        d.startGame("Pads");
        // decor is set last; endGame relies on it to know that a game was started.
        decor = d.activity.getWindow().getDecorView();
    }

    /**
     * IOException becomes an AssertionError, so callers need no throws clause. Unlike
     * InGameToolsTest.write it creates no folders; the game folder already exists when start calls
     * it.
     */
    private static void write(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String item(int keyCode, String body) {
        // One mapper entry: the Android key code, followed by its action body.
        return "<item><keyCode>" + keyCode + "</keyCode>" + body + "</item>";
    }

    private static String dosKey(int keyCode) {
        // The key the mapper sends to the core, given by its key code.
        return "<dosboxKey><keyCode>" + keyCode + "</keyCode></dosboxKey>";
    }

    /** up, down, left, right: the arrow keys */
    private static String arrows() {
        String s = "";
        for (int code : new int[]{19, 20, 21, 22})
            s += "<item><type>key</type>" + dosKey(code) + "</item>";
        return s;
    }

    /** The event comes from this device, as the system reports it (a gamepad "Pad <id>"; the mouse is 0). */
    private static <T extends InputEvent> T from(int device, T event) {
        // Device 0 keeps the event as built. Any other id gets a shadow InputDevice with that id,
        // the name Pad <id>, the descriptor pad-<id> and gamepad plus joystick sources.
        if (device != 0)
            ((ShadowInputEvent) Shadow.extract(event)).setDevice(new InputDevice.Builder().setId(device).setName("Pad " + device)
                    .setDescriptor("pad-" + device).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        return event;
    }

    private void key(int keyCode, int device, int source) {
        long t = SystemClock.uptimeMillis();
        // Down and then up, 50 ms apart. The device id and source are set in the KeyEvent itself
        // as well as in the attached device.
        decor.dispatchKeyEvent(from(device, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, 0, device, 0, 0, source)));
        decor.dispatchKeyEvent(from(device, new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, keyCode, 0, 0, device, 0, 0, source)));
        d.idle();
    }

    private void press(int device, int keyCode) {
        key(keyCode, device, InputDevice.SOURCE_GAMEPAD);
    }

    private void stick(int device, int axis, float value) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        // One pointer whose only set value is the given axis, so a call for AXIS_X also reports
        // every other axis at 0.
        pc[0].setAxisValue(axis, value);
        long t = SystemClock.uptimeMillis();
        decor.dispatchGenericMotionEvent(from(device, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1, 1, device, 0,
                InputDevice.SOURCE_JOYSTICK, 0)));
        d.idle();
    }

    public static MotionEvent mouse(int action, float x, float y, int buttons, int source) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        pp[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        pc[0].x = x;
        pc[0].y = y;
        long t = SystemClock.uptimeMillis();
        // One mouse-tool pointer at x, y, with the given button state and source and device id 1.
        return MotionEvent.obtain(t, t, action, 1, pp, pc, 0, buttons, 1, 1, 1, 0, source, 0);
    }

    private static MotionEvent button(int action, float x, float y, int button) {
        // The button state holds the button only for a press, and a release carries none; the
        // action button is set either way.
        MotionEvent e = mouse(action, x, y, action == MotionEvent.ACTION_BUTTON_PRESS ? button : 0, InputDevice.SOURCE_MOUSE);
        e.setActionButton(button);
        return e;
    }

    /** The presses (0) and releases (1) of a mouse button (0 left, 1 right) in the core's log, in order. */
    private static List<Integer> buttonActions(List<String> log, int button) {
        List<Integer> actions = new ArrayList<>();
        for (String line : log) {
            String[] f = line.split(" ");
            // The last field is the button and the one before it is the action; lines with action
            // 2 (moves) are skipped. For "nativeMouseEx -1 -1 0 0 0 1" and button 1, a 0 is added.
            if (f[0].startsWith("nativeMouse") && Integer.parseInt(f[f.length - 1]) == button && !f[f.length - 2].equals("2"))
                actions.add(Integer.parseInt(f[f.length - 2]));
        }
        return actions;
    }

    private List<String> waitLog(long mark, int lines) {
        // The wait's outcome is ignored and the full log is returned, so on a timeout the caller's
        // assertEquals shows what did arrive, including any lines beyond the count.
        d.waitFor(() -> AppDriver.coreLogSince(mark).size() >= lines);
        return AppDriver.coreLogSince(mark);
    }
}
