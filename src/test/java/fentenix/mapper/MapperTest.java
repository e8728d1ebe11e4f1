/*
 * Tests Mapper's gamepad handling against the native core, loaded as the fentenix library; the
 * calls it makes are read back from the core log through AppDriver.coreLogMark and coreLogSince.
 * setUp points the game root at a files directory and starts Input, which tearDown stops after
 * each test. Profiles come either from a mapper.xml that write() puts under that root for
 * Mapper.load, or from MapperProfile objects passed to Mapper.update. Events carry a shadowed
 * InputDevice with an id and descriptor, which is how the players' pads are told apart. Key sends
 * pass through the input thread, so waitLog polls for them.
 */
package fentenix.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

import fentenix.Global;
import fentenix.core.Direction;
import fentenix.dosbox.Input;
import fentenix.joystick.DirectionalJoystick;
import fentenix.keyboard.Key;
import ralrolia.magicbox.AppDriver;

/**
 * The rules gamepad mapping rests on: mapper.xml loading (old profile flags), the two players' pads, the sticks' dead
 * zones and directions, and the block button. Keys and joystick moves are read from the core's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MapperTest {
    /**
     * The game's root folder under the app's files directory; write() puts mapper.xml here.
     */
    private File root;

    @Before
    public void setUp() {
        // The core's native library; the log lines checked below come from it.
        System.loadLibrary("fentenix");
        Global.context = RuntimeEnvironment.getApplication();
        root = new File(Global.context.getFilesDir(), "game");
        root.mkdirs();
        // Mapper.load finds the mapper.xml written under this path.
        Global.currentGameRootPath = root.getAbsolutePath();
        Input.start();
    }

    @After
    public void tearDown() {
        Input.stop();
    }

    @Test
    public void loadTurnsOldProfileFlagsIntoControlTypes() throws Exception {
        // There is no mapper.xml yet in the new root, so mapping is off and no gamepads are made.
        Mapper.load();
        assertFalse("no mapper.xml: no mapping", Mapper.enabled);
        assertNull(Mapper.gamepads);

        // Old flags: native2AxisDpad turns the dpad into twoAxis, and rjMouseEnabled makes the
        // right stick the mouse.
        write("<native2AxisDpad>true</native2AxisDpad><rjMouseEnabled>true</rjMouseEnabled><rjEventsP1>" + arrows() + "</rjEventsP1>");
        Mapper.load();
        assertTrue(Mapper.enabled);
        assertEquals(MapperControlType.twoAxis, Mapper.current.dpadControlTypeP1);
        assertEquals(MapperControlType.mouse, Mapper.current.rjControlTypeP1);
        assertTrue(Mapper.mouseEnabled);
        // the hat is the emulated two-axis pad
        long mark = AppDriver.coreLogMark();
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_HAT_X, 1f));
        assertEquals(Collections.singletonList("nativeDpad 0 1 0 2 -1"), AppDriver.coreLogSince(mark));

        // Without those flags the same events give the keypad dpad, no right stick control and no
        // mouse.
        write("<rjEventsP1>" + arrows() + "</rjEventsP1>");
        Mapper.load();
        assertEquals(MapperControlType.keypad, Mapper.current.dpadControlTypeP1);
        assertEquals(MapperControlType.none, Mapper.current.rjControlTypeP1);
        assertFalse(Mapper.mouseEnabled);
        assertFalse(Mapper.gamepads[0].isRightJoystickEnabled);
    }

    @Test
    public void twoPlayersTakeFreePadsAndKeepThemByDescriptor() {
        MapperProfile p = new MapperProfile();
        // Each player has its own key list: button A sends 29 for player 1 and 30 for player 2.
        p.twoPlayers = true;
        p.keyEventsP1.add(button(KeyEvent.KEYCODE_BUTTON_A, 29));
        p.keyEventsP2.add(button(KeyEvent.KEYCODE_BUTTON_A, 30));
        Mapper.update(new ArrayList<>(Collections.singletonList(p)), true, true);

        long mark = AppDriver.coreLogMark();
        // The first pad seen takes player 1's slot, and the next pad with another descriptor takes
        // player 2's.
        press(7, "pad-a");
        press(8, "pad-b");
        // a third pad has no slot: its motions are not taken, its buttons act for player 1
        assertFalse(Mapper.onHandleJoy(joy(9, MotionEvent.AXIS_X, 1f)));
        press(9, "pad-c");
        // Three presses give six lines, a down and an up each. pressedKeys keeps the downs: 29,
        // 30, 29.
        assertEquals(Arrays.asList(29, 30, 29), pressedKeys(waitLog(mark, 6)));

        // player 2's pad comes back with another id
        press(11, "pad-b");
        // The same descriptor pad-b arrives under device id 11, and slot 2 takes the new id
        // instead of treating it as a third pad.
        assertEquals(11, Mapper.gamepads[1].deviceID);
    }

    @Test
    public void sticksActPastTheirDeadZoneInTheirDirection() {
        MapperProfile p = new MapperProfile();
        p.ljControlTypeP1 = MapperControlType.keypad;
        p.ljEventsP1 = arrowItems();
        // With a dead zone of 25, 0.2 stays inside it and sends nothing. 0.9 presses right (22,
        // the fourth arrow item) and 0 releases it.
        p.ljDeadZoneP1 = 25;
        p.rjControlTypeP1 = MapperControlType.twoAxis;
        p.rjEventsP1 = arrowItems();
        Mapper.update(new ArrayList<>(Collections.singletonList(p)), true, true);

        long mark = AppDriver.coreLogMark();
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_X, 0.2f));
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_X, 0.9f));
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_X, 0f));
        // right stick: the emulated joystick, sent only on a change of its -256..256 value
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_Z, 0.5f));
        // 0.5 maps to 128 of the -256..256 range. 0.502 does not change that value, so no second
        // joystick line is sent.
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_Z, 0.502f));
        // sorted puts joystick lines before key lines, so the expected list does not depend on
        // thread timing.
        assertEquals(Arrays.asList("nativeJoystick 0 128 0 2 -1", "sendNativeKey 1 22 1 0 0 0", "sendNativeKey 1 22 0 0 0 0"),
                sorted(waitLog(mark, 3)));

        // a stick as the mouse: direction flags only past the dead zone, speed by how far it is pushed
        p.rjControlTypeP1 = MapperControlType.mouse;
        p.mouseDeadZone = 20;
        p.mouseRate = 3;
        // update is called again with the changed profile so the right stick's new mouse role
        // takes effect.
        Mapper.update(new ArrayList<>(Collections.singletonList(p)), true, false);
        // 0.1 is inside the dead zone of 20, so no direction flag is set.
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_Z, 0.1f));
        assertFalse(Mapper.mleft || Mapper.mright || Mapper.mup || Mapper.mdown);
        // -0.6 on RZ sets mup only, and at this push mouseRateY comes to 1.5 with mouseRate 3.
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_RZ, -0.6f));
        assertTrue(Mapper.mup && !Mapper.mdown && !Mapper.mright);
        assertEquals(1.5f, Mapper.mouseRateY, 0.001f);
        Mapper.onHandleJoy(joy(0, MotionEvent.AXIS_RZ, 0f));
        assertFalse("centred: the mouse stops", Mapper.mup);

        // a rotated stick gives diagonals; straight along an axis, the one clockwise of it
        List<Direction> seen = new ArrayList<>();
        // A DirectionalJoystick used on its own: rotated, with useStates off, and a callback that
        // collects each direction.
        DirectionalJoystick rotated = new DirectionalJoystick();
        rotated.rotated = true;
        rotated.useStates = false;
        rotated.event = (pressed, direction) -> seen.add(direction);
        // Up (0,-1) gives right_up, right gives right_down, down gives left_down and left gives
        // left_up.
        rotated.onMove(0, -1);
        rotated.onMove(1, 0);
        rotated.onMove(0, 1);
        rotated.onMove(-1, 0);
        assertEquals(Arrays.asList(Direction.right_up, Direction.right_down, Direction.left_down, Direction.left_up), seen);
    }

    @Test
    public void blockButtonTurnsTheMappingOffAndOn() {
        MapperProfile p = new MapperProfile();
        // SELECT is the block button. Its down and up are both taken, and each release flips the
        // block.
        p.blockCode = KeyEvent.KEYCODE_BUTTON_SELECT;
        p.keyEventsP1.add(button(KeyEvent.KEYCODE_BUTTON_A, 29));
        Mapper.update(new ArrayList<>(Collections.singletonList(p)), true, true);
        KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);

        // B has no item in the profile, so handleKeyCode returns false.
        assertFalse("an unmapped button is left to the caller", Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_B, true, e));
        assertTrue(Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT, true, e));
        // This release turns blocking on. A is then handed back to the caller until the next
        // release turns blocking off.
        assertTrue(Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT, false, e));
        assertFalse("blocked", Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_A, true, e));
        Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_SELECT, false, e);
        assertTrue("unblocked", Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_A, true, e));
    }

    private void write(String profile) throws Exception {
        // The profile text goes inside a fixed wrapper that also sets enabled to true.
        Files.write(new File(root, "mapper.xml").toPath(), ("<mapper><enabled>true</enabled><profiles><profile>" + profile
                + "</profile></profiles></mapper>").getBytes(StandardCharsets.UTF_8));
    }

    private static String arrows() {
        String s = "";
        for (int code : new int[]{19, 20, 21, 22})
            s += "<item><type>key</type><dosboxKey><keyCode>" + code + "</keyCode></dosboxKey></item>";
        return s;
    }

    private static MapperProfileItem button(int keyCode, int dosKey) {
        MapperProfileItem item = new MapperProfileItem();
        item.keyCode = keyCode;
        item.type = MapperProfileItemType.key;
        // keyCode is the pad button and dosKey the core key; arrowItems passes -1 for the button.
        item.dosboxKey = new Key(dosKey);
        return item;
    }

    /** up, down, left, right: the arrow keys */
    private static List<MapperProfileItem> arrowItems() {
        List<MapperProfileItem> items = new ArrayList<>();
        for (int code : new int[]{19, 20, 21, 22})
            items.add(button(-1, code));
        return items;
    }

    /**
     * The shadow lets the test set the event's InputDevice, giving it an id, a name and the
     * descriptor that pads are told apart by.
     */
    private static <T extends InputEvent> T from(int device, String descriptor, T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(new InputDevice.Builder().setId(device).setName("Pad " + device)
                .setDescriptor(descriptor).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        return event;
    }

    /** Button A pressed and released on this device. */
    private static void press(int device, String descriptor) {
        // Down then up, so each press adds two log lines.
        Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_A, true, from(device, descriptor, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        Mapper.handleKeyCode(KeyEvent.KEYCODE_BUTTON_A, false, from(device, descriptor, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
    }

    /** A joystick motion with one axis set, the others centred. */
    private static MotionEvent joy(int device, int axis, float value) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        pp[0].id = 0;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        // Only the given axis is set; every other axis in the coordinates stays 0.
        pc[0].setAxisValue(axis, value);
        long t = SystemClock.uptimeMillis();
        // The descriptor is pad- plus the id, so the same device number always reads as the same
        // pad.
        return from(device, "pad-" + device, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, pp, pc, 0, 0, 1, 1, device, 0,
                InputDevice.SOURCE_JOYSTICK, 0));
    }

    /**
     * Only downs are counted, as lines ending in 1 0 0 0, and the key is the third space-separated
     * field. For example, sendNativeKey 1 22 1 0 0 0 gives 22.
     */
    private static List<Integer> pressedKeys(List<String> log) {
        List<Integer> keys = new ArrayList<>();
        for (String line : log)
            if (line.startsWith("sendNativeKey") && line.endsWith(" 1 0 0 0"))
                keys.add(Integer.parseInt(line.split(" ")[2]));
        return keys;
    }

    /** Joystick calls come at once, keys through the input thread: the order between the two kinds is not kept. */
    private static List<String> sorted(List<String> log) {
        // Joystick lines come first, then key lines, each group in log order.
        List<String> joystick = new ArrayList<>(), keys = new ArrayList<>();
        for (String line : log)
            (line.startsWith("nativeJoystick") ? joystick : keys).add(line);
        joystick.addAll(keys);
        return joystick;
    }

    private static List<String> waitLog(long mark, int lines) {
        // Polls every 20 ms for up to 250 rounds, about 5 s, until the log has the wanted count.
        // On timeout it returns what it has, and the caller's assertion shows the difference.
        for (int i = 0; i < 250 && AppDriver.coreLogSince(mark).size() < lines; i++)
            LockSupport.parkNanos(20_000_000L);
        return AppDriver.coreLogSince(mark);
    }
}
