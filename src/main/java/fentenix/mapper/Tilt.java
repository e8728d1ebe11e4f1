/*
 * Turns accelerometer readings into emulator input, either as one analog joystick (two-axis mode)
 * or as up to four direction keys that are pressed when the tilt passes a deadzone and released
 * when it comes back. A single shared instance lives in a static field: set() creates it on first
 * use, picks the mode and loads the thresholds or key mappings. The constructor registers the
 * listener on the first accelerometer at game rate. Sensor events are dropped while the static
 * isPaused flag is true. dispose() neutralizes any output, unregisters and clears the instance,
 * after which runs() reports false.
 */
package fentenix.mapper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import fentenix.Global;
import fentenix.core.NativeControl;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;

public class Tilt implements SensorEventListener {
    /**
     * Shared by all instances and true at start; nothing in this class sets it false, so events
     * are ignored until other code clears it.
     */
    public static boolean isPaused = true;
    private static Tilt tilt = null;
    private boolean twoAxis = true;
    private boolean updownEnabled = false;
    /**
     * Threshold in m/s2 compared directly against raw sensor values in key mode; it stays 3 until
     * set() receives a four-item key mapping.
     */
    private double deadzone = 3;
    private float maxY, maxX, middleY, minY;
    /**
     * Last joystick values sent, so a reading that maps to the same axis values causes no new
     * native call.
     */
    private int previousValueY, previousValueX;
    private boolean axisY;
    /**
     * Each flag records that a key-down was sent, so every press gets exactly one matching key-up,
     * here or in dispose().
     */
    private boolean rightpressed = false, leftpressed = false;
    private boolean uppressed = false, downpressed = false;
    private MapperProfileItem up, down, right, left;
    private SensorManager sensorManager;

    public Tilt() {
        sensorManager = ((SensorManager) Global.context.getSystemService(Context.SENSOR_SERVICE));
        // With no accelerometer no listener is registered, so the instance never receives events
        // although runs() still reports true.
        if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0)
            sensorManager.registerListener(this, sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Only drops the reference: unlike dispose() it neither unregisters the listener nor releases
     * keys or the joystick.
     */
    public static void init() {
        tilt = null;
    }

    public static boolean runs() {
        return tilt != null;
    }

    /**
     * Pauses before unregistering and, in two-axis mode, sends a centered joystick so the axis is
     * not left deflected; in key mode the keys still held are released.
     */
    public static void dispose() {
        if (tilt != null) {
            isPaused = true;
            tilt.sensorManager.unregisterListener(tilt);
            if (tilt.twoAxis)
                NativeControl.nativeJoystick(0, 0, 0, 2, -1);
            else {
                release(tilt.up, tilt.uppressed);
                release(tilt.down, tilt.downpressed);
                release(tilt.left, tilt.leftpressed);
                release(tilt.right, tilt.rightpressed);
            }
            tilt = null;
        }
    }

    /**
     * Sends a key-up only for a mapped key whose down was sent, with the same modifier flags as
     * the press.
     */
    private static void release(MapperProfileItem item, boolean pressed) {
        if (item != null && pressed)
            Keyboard.sendEvent(item.dosboxKey.keyCode, false, item.dosboxKey.ctrl, item.dosboxKey.alt, item.dosboxKey.shift);
    }

    /**
     * Reuses the existing instance, so the listener is registered once. The four key mappings are
     * cleared first, so keys from an earlier call never survive a mode change or a rejected list.
     * In key mode a list without exactly four items returns early, leaving every direction
     * unmapped and deadzone and updownEnabled unchanged. The list order is up, down, left, right.
     * An item that is not a key, or has no dosboxKey, leaves its direction unmapped.
     */
    public static void set(boolean twoAxis, double deadzone, boolean updownEnabled, List<MapperProfileItem> mapperItems, int maxX, int minY, int middleY, int maxY, boolean axisY) {
        if (tilt == null)
            tilt = new Tilt();

        tilt.twoAxis = twoAxis;
        tilt.up = null;
        tilt.down = null;
        tilt.left = null;
        tilt.right = null;

        if (twoAxis) {
            tilt.axisY = axisY;
            // The settings are in tenths of m/s2: 95 becomes 9.5.
            tilt.maxX = maxX / 10f;
            tilt.minY = minY / 10f;
            tilt.middleY = middleY / 10f;
            tilt.maxY = maxY / 10f;
        } else {

            if (mapperItems.size() == 0 || mapperItems.size() != 4)
                return;

            tilt.deadzone = deadzone;
            tilt.updownEnabled = updownEnabled;

            MapperProfileItem up = mapperItems.get(0);
            tilt.up = (up.type == MapperProfileItemType.key && up.dosboxKey != null) ? up : null;

            MapperProfileItem down = mapperItems.get(1);
            tilt.down = (down.type == MapperProfileItemType.key && down.dosboxKey != null) ? down : null;

            MapperProfileItem left = mapperItems.get(2);
            tilt.left = (left.type == MapperProfileItemType.key && left.dosboxKey != null) ? left : null;

            MapperProfileItem right = mapperItems.get(3);
            tilt.right = (right.type == MapperProfileItemType.key && right.dosboxKey != null) ? right : null;
        }
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        if (isPaused)
            return;

        solveSensor(sensorEvent);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void solveSensor(SensorEvent sensorEvent) {
        if (twoAxis) {
            int jx = 0, jy = 0;
            // values[1] drives the x axis: at or beyond plus or minus maxX it clamps to plus or
            // minus 256, and inside that range it is linear. For example, with maxX 5, a reading
            // of 2.5 gives 128 and -1 gives -51.
            if (sensorEvent.values[1] >= maxX) {
                jx = 256;
            }
            else if (sensorEvent.values[1] <= -maxX) {
                jx = -256;
            }
            else jx = (int) ((sensorEvent.values[1] / maxX) * 256.0);

            if (axisY) {
                // below middleY maps to negative axis values, above it to positive ones
                float accVal = Math.abs(sensorEvent.values[0]);
                if (accVal > maxY) accVal = maxY;
                // Example with minY 2, middleY 5, maxY 9: 3.5 gives -128 and 7 gives 128. The
                // ramp reaches -256 at minY and stays there below it.
                if (accVal < middleY) {
                    if (accVal < minY) jy = -256;
                    else jy = -((int) (((middleY - accVal) / (middleY - minY)) * 256.0));
                }
                else if (accVal > middleY) {
                    jy = (int) (((accVal - middleY) / (maxY - middleY)) * 256.0);
                }
                else {
                    jy = 0;
                }
            }

            // At game sensor rate most readings repeat the last axis values, so only changes reach
            // native code. When axisY is off, jy stays 0 and y is sent as 0.
            if (jx != previousValueX || jy != previousValueY) {
                NativeControl.nativeJoystick(0, jx, axisY ? jy : 0, 2, -1);
                previousValueX = jx;
                previousValueY = jy;
            }
        }
        else {

            // A positive values[0] beyond the deadzone presses down and a negative one presses up;
            // both are skipped unless updownEnabled.
            if (updownEnabled) {
                if (down != null) {
                    Key key = down.dosboxKey;
                    // There is no hysteresis: the key is released as soon as the reading falls
                    // back inside the deadzone. With a deadzone of 3, a reading of 3.5 presses the
                    // key and 2.9 releases it.
                    if (sensorEvent.values[0] > deadzone) {
                        if (!downpressed) {
                            Keyboard.sendEvent(key.keyCode, true, key.ctrl, key.alt, key.shift);
                            downpressed = true;
                        }
                    }
                    else if (downpressed) {
                        Keyboard.sendEvent(key.keyCode, false, key.ctrl, key.alt, key.shift);
                        downpressed = false;
                    }
                }

                if (up != null) {
                    Key key = up.dosboxKey;

                    if (sensorEvent.values[0] < -deadzone) {
                        if (!uppressed) {
                            Keyboard.sendEvent(key.keyCode, true, key.ctrl, key.alt, key.shift);
                            uppressed = true;
                        }
                    }
                    else if (uppressed) {
                        Keyboard.sendEvent(key.keyCode, false, key.ctrl, key.alt, key.shift);
                        uppressed = false;
                    }
                }
            }

            if (right != null) {
                Key key = right.dosboxKey;

                // values[1] above the deadzone holds right, below minus the deadzone holds left.
                // Right and left are checked independently, but one reading cannot satisfy both.
                if (sensorEvent.values[1] > deadzone) {
                    if (!rightpressed) {
                        Keyboard.sendEvent(key.keyCode, true, key.ctrl, key.alt, key.shift);
                        rightpressed = true;
                    }
                }
                else if (rightpressed) {
                    Keyboard.sendEvent(key.keyCode, false, key.ctrl, key.alt, key.shift);
                    rightpressed = false;
                }
            }

            if (left != null) {
                Key key = left.dosboxKey;

                if (sensorEvent.values[1] < -deadzone) {
                    if (!leftpressed) {
                        Keyboard.sendEvent(key.keyCode, true, key.ctrl, key.alt, key.shift);
                        leftpressed = true;
                    }
                }
                else if (leftpressed) {
                    Keyboard.sendEvent(key.keyCode, false, key.ctrl, key.alt, key.shift);
                    leftpressed = false;
                }
            }
        }
    }
}
