/*
 * Routes Android gamepad key and motion events to mapped actions for up to two players, using a
 * profile list stored as mapper.xml in the current game folder. load clears the static state,
 * reads the file, passes the profiles to update, then resolves widget and looper references
 * through setConstraints. update resets both Gamepad slots, takes the first profile as current and
 * copies its per-player dpad, stick, trigger and tilt settings onto the pads. After that,
 * onHandleJoy and handleKeyCode pick a pad for each event and delegate to it, while moveMouse
 * turns stick deflection into mouse speed and direction fields. Every field is static and shared,
 * so update must have run before events arrive.
 */
package fentenix.mapper;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.core.EmuManager;
import fentenix.core.NativeControl;
import fentenix.dosbox.Input;
import fentenix.locales.Localization;
import fentenix.logging.MessageInfo;

/**
 * Holds only static state and methods; the two Gamepad slots, the active profile and the mouse
 * values are shared by every caller.
 */
public class Mapper {

    /**
     * Profiles as loaded or passed to update; only the first entry is ever made current.
     */
    public static List<MapperProfile> profiles;
    public static MapperProfile current;
    public static Gamepad[] gamepads;
    public static boolean enabled;
    /**
     * Key code that toggles input blocking; -1 means the profile defines no block key and
     * handleKeyCode skips the check.
     */
    public static int blockCode = -1;
    /**
     * While true, handleKeyCode reports every key other than blockCode as unhandled.
     */
    public static boolean isBlocked;
    /**
     * Copied from the current profile's twoPlayers flag; when false all events go to gamepads[0]
     * and player 2 is never set up.
     */
    public static boolean isMultiplayer;
    public static boolean mouseEnabled;
    /**
     * Base mouse speed taken from the profile; reset puts it back to 3 until update overwrites it.
     */
    public static int mouseRate;
    /**
     * Fraction from 0 to 1, derived from the profile's percentage, so 20 becomes 0.2.
     */
    public static float mouseDeadZone;
    /**
     * Per-axis speeds recomputed by moveMouse on each stick event; moveMouse never leaves them
     * below 1.
     */
    public static float mouseRateX = 1;
    public static float mouseRateY = 1;
    /**
     * Direction flags set by moveMouse; each is true only while the axis is pushed past the dead
     * zone in that direction.
     */
    public static boolean mleft;
    public static boolean mright;
    public static boolean mup;
    public static boolean mdown;
    /**
     * Recomputed at the start of each joystick event from the emulator's mouse state and
     * mouseEnabled.
     */
    private static boolean isMouseEnabled;
    /**
     * Axis values from the most recent motion event only; each call to onHandleJoy overwrites all
     * of them before any is used.
     */
    private static float zaxis;
    private static float rzaxis;
    private static float xaxis;
    private static float yaxis;
    private static float hatyaxis;
    private static float hatxaxis;
    private static float L2axis;
    private static float R2axis;
    private static float brakeaxis;
    private static float gasaxis;
    private static float throttleaxis;
    /**
     * Whether player 1's map has a mapped item for the volume keys, set by update.
     */
    private static boolean isVolumeUp, isVolumeDown;

    /**
     * Lets callers decide whether a volume key press belongs to the mapper or should keep its
     * normal system behaviour.
     */
    public static boolean isVolumeMapped(boolean isUp) {
        return isUp ? isVolumeUp : isVolumeDown;
    }

    /**
     * Frees both slots so the next device seen by getGamepad can claim them again; the mapping
     * settings on the pads stay as they are.
     */
    public static void resetGamepads() {
        gamepads[0].deviceID = -1;
        gamepads[0].deviceName = "";
        gamepads[0].deviceLabel = "";
        gamepads[1].deviceID = -1;
        gamepads[1].deviceName = "";
        gamepads[1].deviceLabel = "";
    }

    /**
     * Finds the slot for a device in three steps: a match on the current device id, then a match
     * on the stored descriptor, then the first free slot, where a free slot has id -1. Returns
     * null when both slots are held by other devices. Example: with slot 0 bound to id 5 and slot
     * 1 free, a new device with id 9 and an unknown descriptor takes slot 1, and a "player 2"
     * message is shown.
     */
    private static Gamepad getGamepad(InputDevice dev) {

        int id = dev.getId();

        if (gamepads[0].deviceID == id)
            return gamepads[0];
        else if (gamepads[1].deviceID == id)
            return gamepads[1];

        // The descriptor is Android's stable identifier for the physical device, so a pad that
        // reconnects under a new id still finds its old slot here.
        String descriptor = dev.getDescriptor();

        Gamepad g;

        if (gamepads[0].deviceName.equals(descriptor))
            g = gamepads[0];
        else if (gamepads[1].deviceName.equals(descriptor))
            g = gamepads[1];
        else {
            if (gamepads[0].deviceID == -1) {
                g = gamepads[0];
                MessageInfo.info(String.format(Localization.getString("common_playerx"), 1) + " : " + dev.getName());
            } else if (gamepads[1].deviceID == -1) {
                g = gamepads[1];
                MessageInfo.info(String.format(Localization.getString("common_playerx"), 2) + " : " + dev.getName());
            } else return null;

            // deviceName keeps the descriptor for later matching, while deviceLabel keeps the
            // readable name for display.
            g.deviceName = descriptor;
            g.deviceLabel = dev.getName();
        }

        // The id is refreshed on every path that finds a slot, so the next event from this device
        // matches on the fast id check.
        g.deviceID = id;

        return g;
    }

    /**
     * Handles one motion event from a gamepad. Returns false when no slot can take the device.
     * Otherwise it reads every axis, feeds triggers, dpad and both sticks to the pad, and returns
     * true when the right stick is enabled or when eventCounter shows that the dpad or left stick
     * produced something.
     */
    public static boolean onHandleJoy(final MotionEvent e) {

        Gamepad g;

        if (isMultiplayer)
            g = getGamepad(e.getDevice());
        else
            g = gamepads[0];

        // Only reachable in multiplayer when both slots belong to other devices; returning false
        // leaves the event unconsumed.
        if (g == null) {
            return false;
        }

        zaxis = e.getAxisValue(MotionEvent.AXIS_Z);
        rzaxis = e.getAxisValue(MotionEvent.AXIS_RZ);
        xaxis = e.getAxisValue(MotionEvent.AXIS_X);
        yaxis = e.getAxisValue(MotionEvent.AXIS_Y);
        hatyaxis = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        hatxaxis = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        L2axis = e.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        R2axis = e.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        brakeaxis = e.getAxisValue(MotionEvent.AXIS_BRAKE);
        gasaxis = e.getAxisValue(MotionEvent.AXIS_GAS);
        throttleaxis = e.getAxisValue(MotionEvent.AXIS_THROTTLE);

        // Mouse movement needs both the profile's mouse flag and the emulator not having the mouse
        // disabled.
        isMouseEnabled = !EmuManager.isMouseDisabled() && mouseEnabled;

        // The counter starts at zero for each event; the dpad and left-stick steps raise it and
        // the final return reads it.
        g.eventCounter = 0;

        g.handleL2R2(L2axis, R2axis);
        g.handleBrakeGasThrottle(brakeaxis, gasaxis, throttleaxis);

        // The dpad handler is created on first use, so a pad's first motion event builds it.
        if (g.dpad == null)
            g.createDpad();

        if (g.dpad.onMove(hatxaxis, hatyaxis)) g.eventCounter++;

        if (g.isLeftJoystickEnabled) {

            // Each stick works in one of three ways: it drives the mouse, it is sent as a native
            // analog joystick, or its direction is turned into mapped items by the joystick
            // helper.
            if (g.ljType == MapperControlType.mouse) {

                if (isMouseEnabled) {
                    moveMouse(xaxis, yaxis);
                    g.eventCounter++;
                }
            } else if (g.ljType == MapperControlType.twoAxis) {
                // Scales the -1..1 axis to about -256..256; the int cast truncates toward zero, so
                // 0.5 gives 128 and 0.999 gives 255.
                int scaledX = (int) (xaxis * 256);
                int scaledY = (int) (yaxis * 256);

                // The native call is made only when a scaled value changed, so small noise that
                // truncates to the same integers sends nothing.
                if (scaledX != g.previousXaxis || scaledY != g.previousYaxis) {
                    NativeControl.nativeJoystick(g.deviceIndex, scaledX, scaledY, 2, -1);
                    g.eventCounter++;
                    g.previousXaxis = scaledX;
                    g.previousYaxis = scaledY;
                }
            } else {

                // The helper is created on first use, like the dpad handler.
                if (g.leftJoystick == null)
                    g.createLeftJoystick();

                if (g.leftJoystick.onMove(xaxis, yaxis)) {
                    g.eventCounter++;
                }
            }
        }

        if (g.isRightJoystickEnabled) {

            if (g.rjType == MapperControlType.mouse) {

                if (isMouseEnabled) {
                    // Unlike the left stick, the right stick's mouse and two-axis branches do not
                    // touch eventCounter.
                    moveMouse(zaxis, rzaxis);
                }
            } else if (g.rjType == MapperControlType.twoAxis) {
                // The right stick reads the Z and RZ axes and keeps its own previous values,
                // separate from the left stick's.
                int scaledX = (int) (zaxis * 256);
                int scaledY = (int) (rzaxis * 256);

                if (scaledX != g.previousZaxis || scaledY != g.previousRzaxis) {
                    NativeControl.nativeJoystick(g.deviceIndex, scaledX, scaledY, 2, -1);
                    g.previousZaxis = scaledX;
                    g.previousRzaxis = scaledY;
                }
            } else {

                if (g.rightJoystick == null)
                    g.createRightJoystick();

                g.rightJoystick.onMove(zaxis, rzaxis);
            }

        } else if (g.eventCounter == 0)
            return false;

        // When the right stick is enabled this line is reached whatever happened above; the
        // eventCounter test only applies when it is disabled.
        return true;
    }

    /**
     * Converts one stick position into mouse speed and direction. Speed is the deflection beyond
     * the dead zone, stretched to 0..1 and multiplied by mouseRate and by a curve factor from
     * getRate, with 1 as the lowest result.
     */
    private static void moveMouse(float xf, float yf) {

        try {
            // make sure the input service is running
            if (Input.service == null) Input.start();

        } catch (Exception ex) {

        }

        float absX = Math.abs(xf);
        float absY = Math.abs(yf);

        // The curve factor depends only on the size of the deflection, not its sign.
        float dx = getRate(absX);
        float dy = getRate(absY);

        // Example with mouseDeadZone 0.2 and mouseRate 3: a deflection of 0.6 gives (0.4 / 0.8) *
        // 3 = 1.5, times a factor of 1 gives 1.5. A deflection of 0.9 gives 2.625 * 1.25, about
        // 3.28.
        mouseRateX = ((absX - mouseDeadZone) / (1 - mouseDeadZone)) * mouseRate;
        mouseRateY = ((absY - mouseDeadZone) / (1 - mouseDeadZone)) * mouseRate;

        if (dx < 0)
            mouseRateX = mouseRateX / dx;
        else
            mouseRateX = mouseRateX * dx;

        if (dy < 0)
            mouseRateY = mouseRateY / dy;
        else
            mouseRateY = mouseRateY * dy;

        // Inside the dead zone the formula turns negative; for example 0.1 gives -0.375 * 0.8 =
        // -0.3. The clamp raises that to 1, and the direction flags below stay false there.
        mouseRateX = Math.max(mouseRateX, 1);
        mouseRateY = Math.max(mouseRateY, 1);

        // A negative X means left and a negative Y means up, as Android stick axes report them.
        if (xf < -mouseDeadZone)
            mleft = true;
        else
            mleft = false;

        if (xf > mouseDeadZone)
            mright = true;
        else
            mright = false;

        if (yf < -mouseDeadZone)
            mup = true;
        else
            mup = false;

        if (yf > mouseDeadZone)
            mdown = true;
        else
            mdown = false;
    }

    /**
     * Handles one key press or release. It first applies the block toggle, then picks a pad and
     * lets it handle the key. If the device gets no slot, the key falls back to player 1's pad
     * instead of being refused.
     */
    public static boolean handleKeyCode(int keyCode, boolean isDown, InputEvent event) {

        if (blockCode != -1) {
            if (blockCode == keyCode) {
                // The block key is consumed on both press and release, but it only toggles on
                // release, so a single press flips the state once.
                if (!isDown) isBlocked = !isBlocked;
                return true;
            } else if (isBlocked) return false;
        }

        Gamepad g;

        if (isMultiplayer)
            g = getGamepad(event.getDevice());
        else
            g = gamepads[0];

        if (g == null)
            g = gamepads[0];

        return g.handleKeyCode(keyCode, isDown);
    }

    public static void save() {

        // The file lives in the current game's root folder, the same place load reads it from.
        AndroidFile af = new AndroidFile(Global.currentGameRootPath, "mapper.xml");

        try {
            // Only the profile list and the enabled flag are stored; runtime pad state is rebuilt
            // by update.
            MapperData md = new MapperData(profiles, enabled);

            Global.writeXml(md, af);

        } catch (Exception ex) {
            // Failures are printed and dropped, so the caller gets no sign that saving failed.
            ex.printStackTrace();
        }
    }

    /**
     * Shorthand for a full reset, including the device bindings on both pads.
     */
    private static void reset() {
        reset(true);
    }

    /**
     * On the first call both pads are created and fully reset, whatever resetDevices says. Later calls
     * pass resetDevices through to the existing pads.
     */
    private static void reset(boolean resetDevices) {

        if (gamepads == null) {
            gamepads = new Gamepad[2];

            gamepads[0] = new Gamepad(0);
            gamepads[1] = new Gamepad(1);

            gamepads[0].reset(true);
            gamepads[1].reset(true);
        } else {

            gamepads[0].reset(resetDevices);
            gamepads[1].reset(resetDevices);
        }

        // The mouse flags and the rate are returned to defaults here; update sets them again from
        // the profile.
        mouseEnabled = false;

        mleft = false;
        mright = false;
        mup = false;
        mdown = false;

        mouseRate = 3;
    }

    /**
     * Returns the mapper to an unloaded state. reset runs first, and gamepads is then set to null,
     * so the pads only exist again after the next update, which recreates them through reset.
     */
    private static void clear() {

        reset();

        profiles = null;
        enabled = false;

        current = null;
        gamepads = null;
        isBlocked = false;
    }

    /**
     * Fills in player 1's dpad and right-stick control types when the profile leaves them null,
     * deriving them from the profile's boolean flags native2AxisDpad and rjMouseEnabled. Player
     * 2's types are not touched.
     */
    private static void compatibilityFixes() {

        if (current.dpadControlTypeP1 == null)
            current.dpadControlTypeP1 = current.native2AxisDpad ? MapperControlType.twoAxis : MapperControlType.keypad;

        if (current.rjControlTypeP1 == null)
            current.rjControlTypeP1 = current.rjMouseEnabled ? MapperControlType.mouse : MapperControlType.none;
    }

    /**
     * Applies a profile list. The order matters: the pads are reset before any setting is copied.
     * compatibilityFixes runs before the mouse flag is derived, because it may fill in
     * rjControlTypeP1. The profile list must not be empty, since the first entry is read without a
     * check.
     */
    public static void update(List<MapperProfile> profiles, boolean enable, boolean resetDevices) {

        reset(resetDevices);

        Mapper.profiles = profiles;
        Mapper.enabled = enable;
        Mapper.current = profiles.get(0);

        compatibilityFixes();

        // Setting a new blockCode also clears any block left over from the previous profile.
        isMultiplayer = current.twoPlayers;

        isBlocked = false;
        blockCode = current.blockCode;

        // Mouse support is on when any of the four sticks, for either player, is in mouse mode.
        mouseEnabled = current.ljControlTypeP1 == MapperControlType.mouse || current.ljControlTypeP2 == MapperControlType.mouse
                || current.rjControlTypeP1 == MapperControlType.mouse || current.rjControlTypeP2 == MapperControlType.mouse;
        mouseRate = current.mouseRate;
        // The profile stores the dead zone as a percentage, so 15 becomes 0.15 here.
        mouseDeadZone = current.mouseDeadZone / 100f;

        Gamepad g = gamepads[0];

        setupPlayer1Gamepad(g);

        // The volume flags come from player 1's map only; a player 2 mapping of these keys does
        // not count.
        MapperProfileItem v = g.map.get(KeyEvent.KEYCODE_VOLUME_UP);
        isVolumeUp = v == null ? false : v.isMapped();
        v = g.map.get(KeyEvent.KEYCODE_VOLUME_DOWN);
        isVolumeDown = v == null ? false : v.isMapped();

        // Player 2's pad is configured only in multiplayer; otherwise its settings stay as reset
        // left them.
        if (isMultiplayer) {
            g = gamepads[1];
            setupPlayer2Gamepad(g);
        }

        // Tilt runs only when the mapper is enabled and the profile picks a tilt mode; in any
        // other case a running tilt handler is stopped.
        if (Mapper.enabled && Mapper.current.tiltControlType != MapperControlType.none) {

            Tilt.set(Mapper.current.tiltControlType == MapperControlType.twoAxis
                    , Mapper.current.tiltDeadZone
                    , Mapper.current.updownEnabled, Mapper.current.tiltEvents, Mapper.current.tiltLRActiveAngle, Mapper.current.tilt2AxisUDActiveAngleStart, Mapper.current.tilt2AxisUDActiveAngleMiddle, Mapper.current.tilt2AxisUDActiveAngleEnd, Mapper.current.tilt2AxisUpDownEnabled);

            // Copies the emulator's pause state so tilt starts paused if the emulator is paused.
            Tilt.isPaused = EmuManager.isPaused;

        } else if (Tilt.runs())
            Tilt.dispose();
    }

    /**
     * Loads the mapper for the current game. It always clears first, so a missing, empty or
     * unreadable file leaves the mapper cleared, with no profiles, no pads and enabled false.
     */
    public static void load() {

        clear();

        AndroidFile af = new AndroidFile(Global.currentGameRootPath, "mapper.xml");

        if (!af.exists())
            return;

        try {
            MapperData md = Global.loadXml(MapperData.class, af);

            if (md == null || md.profiles == null || md.profiles.size() == 0) {

                enabled = false;

                return;
            }

            // Device bindings are reset because this is a fresh load.
            update(md.profiles, md.enabled, true);

            // References can only be resolved once update has set current, since setConstraints
            // walks current's lists.
            setConstraints();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param type type value cannot be keyloop or keyloopreset if item is widget item (same also reverse)
     */
    public static void findItemConstraints(final MapperProfileItem mpi, MapperProfileItemType type) {

        if (mpi.type == MapperProfileItemType.widget && (type == null || type == MapperProfileItemType.widget)) {

            if (mpi.widgetID != null && mpi.widget == null) {
                mpi.widget = EmuManager.findWidgetByName(mpi.widgetID);
                if (mpi.widget == null) {
                    mpi.reset();
                }
            }
        } else if (mpi.type == MapperProfileItemType.keyLoop && (type == null || type == MapperProfileItemType.keyLoop)) {

            mpi.keyLooper = Loopers.getLooperByName(mpi.keyLooperID);

            if (mpi.keyLooper == null) {
                mpi.reset();
            }
        } else if (mpi.type == MapperProfileItemType.keyLoopReset && (type == null || type == MapperProfileItemType.keyLoopReset)) {

            // Rebuilds the resolved looper list from the stored names each time, so it never keeps
            // entries from an earlier pass.
            if (mpi.resetLooperIDs.size() > 0) {

                if (mpi.resetLoopers == null)
                    mpi.resetLoopers = new ArrayList<Looper>();
                else
                    mpi.resetLoopers.clear();

                boolean hasMissingLooper = false;

                for (String name : mpi.resetLooperIDs) {

                    Looper l = Loopers.getLooperByName(name);

                    if (l != null)
                        mpi.resetLoopers.add(l);
                    else
                        hasMissingLooper = true;
                }

                // drop ids of loopers that no longer exist
                if (hasMissingLooper) {

                    mpi.resetLooperIDs.clear();

                    for (Looper l : mpi.resetLoopers) {
                        mpi.resetLooperIDs.add(l.name);
                    }
                }
            }
        }
    }

    /**
     * Resolves every item in a list and also its onFinish follow-up, except when the item's type
     * is none. A null list is skipped.
     */
    public static void findConstraints(List<MapperProfileItem> items, MapperProfileItemType type) {

        if (items == null) return;

        for (MapperProfileItem mpi : items) {

            findItemConstraints(mpi, type);

            if (mpi.onFinish != null && mpi.type != MapperProfileItemType.none)
                findItemConstraints(mpi.onFinish, type);
        }
    }

    /**
     * @param type type value cannot be keyloop or keyloopreset if item is widget item (same also reverse)
     */
    public static void deleteItemConstraintsByID(final MapperProfileItem mpi, final String id, MapperProfileItemType type) {

        if (type == MapperProfileItemType.widget && mpi.type == MapperProfileItemType.widget) {

            if (mpi.widgetID != null && mpi.widgetID.equals(id)) {
                mpi.reset();
            }
        } else if (type == MapperProfileItemType.keyLoop && mpi.type == MapperProfileItemType.keyLoop) {

            if (mpi.keyLooperID != null && mpi.keyLooperID.equals(id)) {
                mpi.reset();
            }
        } else if (type == MapperProfileItemType.keyLoopReset && mpi.type == MapperProfileItemType.keyLoopReset) {

            if (mpi.resetLooperIDs.size() > 0) {

                for (int i = 0, cc = mpi.resetLooperIDs.size(); i < cc; i++) {

                    String name = mpi.resetLooperIDs.get(i);

                    if (name.equals(id)) {

                        // The index loop stops right after this removal, so its cached size cc is
                        // never used on the shorter list.
                        mpi.resetLooperIDs.remove(i);

                        for (Looper l : mpi.resetLoopers) {
                            if (l.name.equals(name)) {
                                // The break right after this removal stops the for-each before it
                                // can step over the changed list.
                                mpi.resetLoopers.remove(l);
                                break;
                            }
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the removal to each item and to its onFinish follow-up, using the same rule about
     * type none as findConstraints.
     */
    public static void deleteConstraintsByID(List<MapperProfileItem> all, final String id, MapperProfileItemType type) {

        if (all == null) return;

        for (MapperProfileItem mpi : all) {

            deleteItemConstraintsByID(mpi, id, type);

            if (mpi.onFinish != null && mpi.type != MapperProfileItemType.none)
                deleteItemConstraintsByID(mpi.onFinish, id, type);
        }
    }

    /**
     * Resolves references in all nine event lists of the current profile, covering keys, dpad,
     * both sticks for both players, and tilt. It does nothing when no profile is loaded.
     */
    private static void setConstraints() {

        if (current == null) return;

        findConstraints(current.keyEventsP1, null);
        findConstraints(current.keyEventsP2, null);

        findConstraints(current.dpadEventsP1, null);
        findConstraints(current.dpadEventsP2, null);

        findConstraints(current.ljEventsP1, null);
        findConstraints(current.ljEventsP2, null);

        findConstraints(current.rjEventsP1, null);
        findConstraints(current.rjEventsP2, null);

        findConstraints(current.tiltEvents, null);
    }

    /**
     * Clears every reference to the given id across the same nine lists, so no item keeps pointing
     * at a deleted widget or looper.
     */
    public static void unbound(MapperProfileItemType type, String id) {

        if (current == null) return;

        deleteConstraintsByID(current.keyEventsP1, id, type);
        deleteConstraintsByID(current.keyEventsP2, id, type);

        deleteConstraintsByID(current.dpadEventsP1, id, type);
        deleteConstraintsByID(current.dpadEventsP2, id, type);

        deleteConstraintsByID(current.ljEventsP1, id, type);
        deleteConstraintsByID(current.ljEventsP2, id, type);

        deleteConstraintsByID(current.rjEventsP1, id, type);
        deleteConstraintsByID(current.rjEventsP2, id, type);

        deleteConstraintsByID(current.tiltEvents, id, type);
    }

    /**
     * Copies player 1's settings from the current profile onto a pad. Each direction list fills
     * the slots only when it holds exactly 4 or 8 items, in the order up, down, left, right, then
     * rightup, rightdown, leftup, leftdown. A list of 4 clears the diagonal slots, and any other
     * size clears all eight.
     */
    private static void setupPlayer1Gamepad(Gamepad g) {

        // The key map is index 0; it is read again at the end to find out which triggers and
        // pedals are mapped.
        g.map = current.getMap(0);

        g.dpadDiagonals = current.dpadDiagonalsP1;
        g.dpadType = current.dpadControlTypeP1;
        g.dpad8WayFix = current.dpad8wayFixP1;

        final int dpadEventsP1Size = current.dpadEventsP1.size();

        if (dpadEventsP1Size != 0 && (current.dpadEventsP1.size() == 4 || current.dpadEventsP1.size() == 8)) {

            MapperProfileItem up = current.dpadEventsP1.get(0);
            g.hatup = !isJoystickEnabledItemType(up) ? null : up;
            MapperProfileItem down = current.dpadEventsP1.get(1);
            g.hatdown = !isJoystickEnabledItemType(down) ? null : down;
            MapperProfileItem left = current.dpadEventsP1.get(2);
            g.hatleft = !isJoystickEnabledItemType(left) ? null : left;
            MapperProfileItem right = current.dpadEventsP1.get(3);
            g.hatright = !isJoystickEnabledItemType(right) ? null : right;

            if (current.dpadEventsP1.size() == 8) {
                MapperProfileItem rightup = current.dpadEventsP1.get(4);
                g.hatrightup = !isJoystickEnabledItemType(rightup) ? null : rightup;
                MapperProfileItem rightdown = current.dpadEventsP1.get(5);
                g.hatrightdown = !isJoystickEnabledItemType(rightdown) ? null : rightdown;
                MapperProfileItem leftup = current.dpadEventsP1.get(6);
                g.hatleftup = !isJoystickEnabledItemType(leftup) ? null : leftup;
                MapperProfileItem leftdown = current.dpadEventsP1.get(7);
                g.hatleftdown = !isJoystickEnabledItemType(leftdown) ? null : leftdown;
            } else {
                g.hatrightup = null;
                g.hatrightdown = null;
                g.hatleftup = null;
                g.hatleftdown = null;
            }
        } else {
            g.hatup = null;
            g.hatdown = null;
            g.hatleft = null;
            g.hatright = null;

            g.hatrightup = null;
            g.hatrightdown = null;
            g.hatleftup = null;
            g.hatleftdown = null;
        }

        g.setLjDeadZone(current.ljDeadZoneP1 / 100f);
        g.setLjDiagonals(current.ljDiagonalsP1);
        g.lj8WayFix = current.lj8wayFixP1;

        final int ljEventsP1Size = current.ljEventsP1.size();

        if (ljEventsP1Size != 0 && (current.ljEventsP1.size() == 4 || current.ljEventsP1.size() == 8)) {

            // A stick counts as enabled only when its list has a valid size and its control type
            // is not none; for example, a 4-item list with type none still fills the slots but
            // leaves the stick off.
            g.isLeftJoystickEnabled = current.ljControlTypeP1 != MapperControlType.none;

            g.ljType = current.ljControlTypeP1;

            MapperProfileItem up = current.ljEventsP1.get(0);
            g.ljup = !isJoystickEnabledItemType(up) ? null : up;
            MapperProfileItem down = current.ljEventsP1.get(1);
            g.ljdown = !isJoystickEnabledItemType(down) ? null : down;
            MapperProfileItem left = current.ljEventsP1.get(2);
            g.ljleft = !isJoystickEnabledItemType(left) ? null : left;
            MapperProfileItem right = current.ljEventsP1.get(3);
            g.ljright = !isJoystickEnabledItemType(right) ? null : right;

            if (current.ljEventsP1.size() == 8) {
                MapperProfileItem rightup = current.ljEventsP1.get(4);
                g.ljrightup = !isJoystickEnabledItemType(rightup) ? null : rightup;
                MapperProfileItem rightdown = current.ljEventsP1.get(5);
                g.ljrightdown = !isJoystickEnabledItemType(rightdown) ? null : rightdown;
                MapperProfileItem leftup = current.ljEventsP1.get(6);
                g.ljleftup = !isJoystickEnabledItemType(leftup) ? null : leftup;
                MapperProfileItem leftdown = current.ljEventsP1.get(7);
                g.ljleftdown = !isJoystickEnabledItemType(leftdown) ? null : leftdown;
            } else {
                g.ljrightup = null;
                g.ljrightdown = null;
                g.ljleftup = null;
                g.ljleftdown = null;
            }
        } else {
            // With an invalid list the stick is switched off, but ljType keeps its old value.
            g.isLeftJoystickEnabled = false;
            g.ljup = null;
            g.ljdown = null;
            g.ljleft = null;
            g.ljright = null;

            g.ljrightup = null;
            g.ljrightdown = null;
            g.ljleftup = null;
            g.ljleftdown = null;
        }

        // Dead zones are stored as percentages, so 25 becomes 0.25 before it reaches the pad.
        g.setRjDeadZone(current.rjDeadZoneP1 / 100f);
        g.setRjDiagonals(current.rjDiagonalsP1);
        g.rj8WayFix = current.rj8wayFixP1;

        final int rjEventsP1Size = current.rjEventsP1.size();

        if (rjEventsP1Size != 0 && (current.rjEventsP1.size() == 4 || current.rjEventsP1.size() == 8)) {

            g.isRightJoystickEnabled = current.rjControlTypeP1 != MapperControlType.none;

            g.rjType = current.rjControlTypeP1;

            MapperProfileItem up = current.rjEventsP1.get(0);
            g.rjup = !isJoystickEnabledItemType(up) ? null : up;
            MapperProfileItem down = current.rjEventsP1.get(1);
            g.rjdown = !isJoystickEnabledItemType(down) ? null : down;
            MapperProfileItem left = current.rjEventsP1.get(2);
            g.rjleft = !isJoystickEnabledItemType(left) ? null : left;
            MapperProfileItem right = current.rjEventsP1.get(3);
            g.rjright = !isJoystickEnabledItemType(right) ? null : right;

            if (current.rjEventsP1.size() == 8) {
                MapperProfileItem rightup = current.rjEventsP1.get(4);
                g.rjrightup = !isJoystickEnabledItemType(rightup) ? null : rightup;
                MapperProfileItem rightdown = current.rjEventsP1.get(5);
                g.rjrightdown = !isJoystickEnabledItemType(rightdown) ? null : rightdown;
                MapperProfileItem leftup = current.rjEventsP1.get(6);
                g.rjleftup = !isJoystickEnabledItemType(leftup) ? null : leftup;
                MapperProfileItem leftdown = current.rjEventsP1.get(7);
                g.rjleftdown = !isJoystickEnabledItemType(leftdown) ? null : leftdown;
            } else {
                g.rjrightup = null;
                g.rjrightdown = null;
                g.rjleftup = null;
                g.rjleftdown = null;
            }

        } else {
            g.isRightJoystickEnabled = false;
            g.rjup = null;
            g.rjdown = null;
            g.rjleft = null;
            g.rjright = null;
            g.rjrightup = null;
            g.rjrightdown = null;
            g.rjleftup = null;
            g.rjleftdown = null;
        }

        // 10000-10002 are the mapper's own codes for brake, gas and throttle
        g.L2Enabled = g.map.get(KeyEvent.KEYCODE_BUTTON_L2) != null;
        g.R2Enabled = g.map.get(KeyEvent.KEYCODE_BUTTON_R2) != null;
        g.brakeEnabled = g.map.get(10000) != null;
        g.gasEnabled = g.map.get(10001) != null;
        g.throttleEnabled = g.map.get(10002) != null;
    }

    /**
     * Same as setupPlayer1Gamepad, using the P2 fields of the profile and key map index 1; update
     * calls it only in multiplayer.
     */
    private static void setupPlayer2Gamepad(Gamepad g) {

        g.map = current.getMap(1);

        g.dpadDiagonals = current.dpadDiagonalsP2;
        g.dpadType = current.dpadControlTypeP2;
        g.dpad8WayFix= current.dpad8wayFixP2;

        final int dpadEventsP2Size = current.dpadEventsP2.size();

        if (dpadEventsP2Size != 0 && (current.dpadEventsP2.size() == 4 || current.dpadEventsP2.size() == 8)) {

            MapperProfileItem up = current.dpadEventsP2.get(0);
            g.hatup = !isJoystickEnabledItemType(up) ? null : up;
            MapperProfileItem down = current.dpadEventsP2.get(1);
            g.hatdown = !isJoystickEnabledItemType(down) ? null : down;
            MapperProfileItem left = current.dpadEventsP2.get(2);
            g.hatleft = !isJoystickEnabledItemType(left) ? null : left;
            MapperProfileItem right = current.dpadEventsP2.get(3);
            g.hatright = !isJoystickEnabledItemType(right) ? null : right;

            if (current.dpadEventsP2.size() == 8) {
                MapperProfileItem rightup = current.dpadEventsP2.get(4);
                g.hatrightup = !isJoystickEnabledItemType(rightup) ? null : rightup;
                MapperProfileItem rightdown = current.dpadEventsP2.get(5);
                g.hatrightdown = !isJoystickEnabledItemType(rightdown) ? null : rightdown;
                MapperProfileItem leftup = current.dpadEventsP2.get(6);
                g.hatleftup = !isJoystickEnabledItemType(leftup) ? null : leftup;
                MapperProfileItem leftdown = current.dpadEventsP2.get(7);
                g.hatleftdown = !isJoystickEnabledItemType(leftdown) ? null : leftdown;
            } else {
                g.hatrightup = null;
                g.hatrightdown = null;
                g.hatleftup = null;
                g.hatleftdown = null;
            }
        } else {
            g.hatup = null;
            g.hatdown = null;
            g.hatleft = null;
            g.hatright = null;

            g.hatrightup = null;
            g.hatrightdown = null;
            g.hatleftup = null;
            g.hatleftdown = null;
        }

        g.setLjDeadZone(current.ljDeadZoneP2 / 100f);
        g.setLjDiagonals(current.ljDiagonalsP2);
        g.lj8WayFix = current.lj8wayFixP2;

        final int ljEventsP2Size = current.ljEventsP2.size();

        if (ljEventsP2Size != 0 && (current.ljEventsP2.size() == 4 || current.ljEventsP2.size() == 8)) {

            g.isLeftJoystickEnabled = current.ljControlTypeP2 != MapperControlType.none;

            g.ljType = current.ljControlTypeP2;

            MapperProfileItem up = current.ljEventsP2.get(0);
            g.ljup = !isJoystickEnabledItemType(up) ? null : up;
            MapperProfileItem down = current.ljEventsP2.get(1);
            g.ljdown = !isJoystickEnabledItemType(down) ? null : down;
            MapperProfileItem left = current.ljEventsP2.get(2);
            g.ljleft = !isJoystickEnabledItemType(left) ? null : left;
            MapperProfileItem right = current.ljEventsP2.get(3);
            g.ljright = !isJoystickEnabledItemType(right) ? null : right;

            if (current.ljEventsP2.size() == 8) {
                MapperProfileItem rightup = current.ljEventsP2.get(4);
                g.ljrightup = !isJoystickEnabledItemType(rightup) ? null : rightup;
                MapperProfileItem rightdown = current.ljEventsP2.get(5);
                g.ljrightdown = !isJoystickEnabledItemType(rightdown) ? null : rightdown;
                MapperProfileItem leftup = current.ljEventsP2.get(6);
                g.ljleftup = !isJoystickEnabledItemType(leftup) ? null : leftup;
                MapperProfileItem leftdown = current.ljEventsP2.get(7);
                g.ljleftdown = !isJoystickEnabledItemType(leftdown) ? null : leftdown;
            } else {
                g.ljrightup = null;
                g.ljrightdown = null;
                g.ljleftup = null;
                g.ljleftdown = null;
            }
        } else {
            g.isLeftJoystickEnabled = false;
            g.ljup = null;
            g.ljdown = null;
            g.ljleft = null;
            g.ljright = null;

            g.ljrightup = null;
            g.ljrightdown = null;
            g.ljleftup = null;
            g.ljleftdown = null;
        }

        g.setRjDeadZone(current.rjDeadZoneP2 / 100f);
        g.setRjDiagonals(current.rjDiagonalsP2);
        g.rj8WayFix = current.rj8wayFixP2;

        final int rjEventsP2Size = current.rjEventsP2.size();

        if (rjEventsP2Size != 0 && (current.rjEventsP2.size() == 4 || current.rjEventsP2.size() == 8)) {

            g.isRightJoystickEnabled = current.rjControlTypeP2 != MapperControlType.none;

            g.rjType = current.rjControlTypeP2;

            MapperProfileItem up = current.rjEventsP2.get(0);
            g.rjup = !isJoystickEnabledItemType(up) ? null : up;
            MapperProfileItem down = current.rjEventsP2.get(1);
            g.rjdown = !isJoystickEnabledItemType(down) ? null : down;
            MapperProfileItem left = current.rjEventsP2.get(2);
            g.rjleft = !isJoystickEnabledItemType(left) ? null : left;
            MapperProfileItem right = current.rjEventsP2.get(3);
            g.rjright = !isJoystickEnabledItemType(right) ? null : right;

            if (current.rjEventsP2.size() == 8) {
                MapperProfileItem rightup = current.rjEventsP2.get(4);
                g.rjrightup = !isJoystickEnabledItemType(rightup) ? null : rightup;
                MapperProfileItem rightdown = current.rjEventsP2.get(5);
                g.rjrightdown = !isJoystickEnabledItemType(rightdown) ? null : rightdown;
                MapperProfileItem leftup = current.rjEventsP2.get(6);
                g.rjleftup = !isJoystickEnabledItemType(leftup) ? null : leftup;
                MapperProfileItem leftdown = current.rjEventsP2.get(7);
                g.rjleftdown = !isJoystickEnabledItemType(leftdown) ? null : leftdown;
            } else {
                g.rjrightup = null;
                g.rjrightdown = null;
                g.rjleftup = null;
                g.rjleftdown = null;
            }

        } else {
            g.isRightJoystickEnabled = false;
            g.rjup = null;
            g.rjdown = null;
            g.rjleft = null;
            g.rjright = null;
            g.rjrightup = null;
            g.rjrightdown = null;
            g.rjleftup = null;
            g.rjleftdown = null;
        }

        // Each trigger or pedal is handled only when player 2's map has an entry for its code,
        // using the same codes as player 1.
        g.L2Enabled = g.map.get(KeyEvent.KEYCODE_BUTTON_L2) != null;
        g.R2Enabled = g.map.get(KeyEvent.KEYCODE_BUTTON_R2) != null;
        g.brakeEnabled = g.map.get(10000) != null;
        g.gasEnabled = g.map.get(10001) != null;
        g.throttleEnabled = g.map.get(10002) != null;
    }

    /**
     * Gives a speed factor that rises with the deflection size, for input from 0 to 1. Each bound
     * is exclusive: 0.1 gives 0.8, 0.5 gives 1, and anything from 0.98 up gives 1.6. Below 0.1 the
     * factor is 0.5.
     */
    private static float getRate(float deflection) {

        if (deflection < 0.1f) {
            return 0.5f;
        } else if (deflection < 0.5f) {
            return 0.8f;
        } else if (deflection < 0.7f) {
            return 1;
        } else if (deflection < 0.75f) {
            return 1.05f;
        } else if (deflection < 0.8f) {
            return 1.1f;
        } else if (deflection < 0.85f) {
            return 1.15f;
        } else if (deflection < 0.9f) {
            return 1.2f;
        } else if (deflection < 0.98f) {
            return 1.25f;
        } else {
            return 1.6f;
        }
    }

    private static boolean isJoystickEnabledItemType(MapperProfileItem mpi) {

        return true;
    }
}
