/*
 * Drives Tilt through a shadowed accelerometer and checks the key and joystick lines it leaves in
 * the core's call log. setUp registers the sensor, initialises Tilt and starts Input, and tearDown
 * disposes Tilt and stops Input. Each test configures Tilt with Tilt.set and feeds readings
 * through tilt(). It then compares the log lines written after a mark taken beforehand. Key lines
 * may arrive after tilt() returns, so they are polled with waitLog.
 */
package fentenix.mapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import fentenix.Global;
import fentenix.dosbox.Input;
import fentenix.keyboard.Key;
import ralrolia.magicbox.AppDriver;

/**
 * Tilt's rules: keys pressed once past the dead zone and released inside it (up and down only when enabled), the
 * joystick's Y ramp around the middle angle, and the centred joystick or released keys when tilt ends.
 */
@RunWith(RobolectricTestRunner.class)
public class TiltTest {
    private SensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        System.loadLibrary("fentenix");
        Global.context = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) Global.context.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow manager before Tilt.init. tilt() only reaches
        // listeners registered on this manager.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Tilt.init();
        // Events are dropped while Tilt.isPaused is set, as the up/down case shows, so each test
        // starts unpaused.
        Tilt.isPaused = false;
        Input.start();
    }

    @After
    public void tearDown() {
        Tilt.dispose();
        Input.stop();
    }

    @Test
    public void keysArePressedOncePastTheDeadZone() {
        List<MapperProfileItem> keys = new ArrayList<>();
        for (int code : new int[]{19, 20, 21, 22}) {
            MapperProfileItem item = new MapperProfileItem();
            item.type = MapperProfileItemType.key;
            item.dosboxKey = new Key(code);
            keys.add(item);
        }
        // Dead zone 3, up/down off. Traced: sideways 4 presses 22, the fourth key; 5 adds nothing;
        // 3 is not past the zone and releases it; −4 presses 21; 0 releases it; forward 4 is
        // dropped.
        Tilt.set(false, 3, false, keys, 0, 0, 0, 0, false);

        long mark = AppDriver.coreLogMark();
        tilt(0, 4);
        tilt(0, 5);
        tilt(0, 3);
        tilt(0, -4);
        tilt(0, 0);
        tilt(4, 0);
        assertEquals("right, then left; forward tilt ignored", Arrays.asList("sendNativeKey 1 22 1 0 0 0", "sendNativeKey 1 22 0 0 0 0",
                "sendNativeKey 1 21 1 0 0 0", "sendNativeKey 1 21 0 0 0 0"), waitLog(mark, 4));

        // The same keys with up/down on: forward 4 presses 20 and 0 releases it, while the paused
        // −4 must send nothing.
        Tilt.set(false, 3, true, keys, 0, 0, 0, 0, false);
        long updown = AppDriver.coreLogMark();
        tilt(4, 0);
        tilt(0, 0);
        Tilt.isPaused = true;
        tilt(-4, 0);
        // Three lines are awaited where two are expected. waitLog therefore runs its full time, so
        // a line from the paused tilt would still be caught.
        assertEquals(Arrays.asList("sendNativeKey 1 20 1 0 0 0", "sendNativeKey 1 20 0 0 0 0"), waitLog(updown, 3));

        // tilt ends while a key is held: the key is released
        Tilt.isPaused = false;
        long held = AppDriver.coreLogMark();
        tilt(0, 4);
        // Disposing while 22 is still pressed must send its release.
        Tilt.dispose();
        assertEquals(Arrays.asList("sendNativeKey 1 22 1 0 0 0", "sendNativeKey 1 22 0 0 0 0"), waitLog(held, 2));
    }

    @Test
    public void joystickYFollowsTheRampAroundTheMiddleAngle() {
        // Joystick mode with no keys. Only the fifth argument changes later, from 90 to 45, and
        // the comment below reads 45 as 4.5.
        Tilt.set(true, 0, false, new ArrayList<>(), 90, 20, 50, 90, true);

        long mark = AppDriver.coreLogMark();
        tilt(7, 0);
        tilt(-7, 0);
        tilt(3.5f, 0);
        tilt(1, 4.5f);
        tilt(5, 0);
        tilt(9, -9);
        // maxX 45 is 4.5: half of it gives half the axis
        Tilt.set(true, 0, false, new ArrayList<>(), 45, 20, 50, 90, true);
        tilt(5, 2.25f);
        Tilt.dispose();
        // The log is read once, after dispose, and every expected line is compared in order.
        assertEquals(Arrays.asList("nativeJoystick 0 0 128 2 -1", "nativeJoystick 0 0 -128 2 -1", "nativeJoystick 0 128 -256 2 -1",
                "nativeJoystick 0 0 0 2 -1", "nativeJoystick 0 -256 256 2 -1", "nativeJoystick 0 128 0 2 -1", "nativeJoystick 0 0 0 2 -1"),
                AppDriver.coreLogSince(mark));
    }

    /** The device tilted forward or back (values[0]) and sideways (values[1]). */
    private void tilt(float forward, float sideways) {
        // values[2] stays at 9.8 and the timestamp at 1, so only the first two values differ
        // between calls.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1)
                .setValues(new float[]{forward, sideways, 9.8f}).build());
    }

    private static List<String> waitLog(long mark, int lines) {
        // Polls every 20 ms up to 250 times, about five seconds, and stops once the log holds the
        // wanted count. On timeout it returns what arrived, so the assertion shows the actual
        // lines.
        for (int i = 0; i < 250 && AppDriver.coreLogSince(mark).size() < lines; i++)
            LockSupport.parkNanos(20_000_000L);
        return AppDriver.coreLogSince(mark);
    }
}
