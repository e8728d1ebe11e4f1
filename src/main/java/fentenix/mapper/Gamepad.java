/*
 * Turns one device's input into emulator actions. Buttons, triggers and pedals look up an item in
 * map and go through run, which tracks held items in a set so that each press and each release
 * acts once. Hat and sticks go through DirectionalJoystick handlers that the create methods build
 * from the direction items and the settings. reset drops those handlers so a later build picks up
 * new settings. The dead-zone and diagonal setters update the stored value and also any handler
 * that already exists.
 */
package fentenix.mapper;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.HashSet;

import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.NativeControl;
import fentenix.joystick.DirectionalJoystick;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.KeyWidget;
import fentenix.layout.widgets.LooperWidget;
import fentenix.layout.widgets.PointClick;
import fentenix.layout.widgets.SpecialAction;
import fentenix.layout.widgets.Widget;

/**
 * One player's gamepad: the device it is bound to, its button map and how its hat, sticks,
 * triggers and pedals act. Mapper fills the settings from the current profile.
 */
public class Gamepad {

    // analog triggers and pedals count as pressed past this value
    private static final float TRIGGER_PRESSED = 0.25f;

    /**
     * reset(true) sets this to -1.
     */
    public int deviceID;
    public String deviceName;
    public String deviceLabel;
    /**
     * Fixed at construction and passed as the player index to nativeDpad in two-axis hat mode.
     */
    public final int deviceIndex;

    /**
     * Keyed by Android key codes, plus 10000-10002 for the pedals.
     */
    public HashMap<Integer, MapperProfileItem> map = new HashMap<Integer, MapperProfileItem>();
    /**
     * Only handleAxis raises it, and only when a trigger or pedal actually changes between pressed
     * and released.
     */
    public int eventCounter;

    public DirectionalJoystick dpad;
    public DirectionalJoystick leftJoystick;
    public DirectionalJoystick rightJoystick;

    public MapperControlType dpadType;
    public MapperControlType ljType;
    public MapperControlType rjType;
    public boolean dpadDiagonals;
    public boolean dpad8WayFix;
    public boolean lj8WayFix;
    public boolean rj8WayFix;
    public boolean isLeftJoystickEnabled;
    public boolean isRightJoystickEnabled;

    /**
     * A null item makes that direction do nothing, because run ignores null. Whether the right-up
     * item is set alone decides if the hat, left stick or right stick gets 8 directions of its
     * own.
     */
    public MapperProfileItem hatup, hatdown, hatleft, hatright, hatrightup, hatrightdown, hatleftup, hatleftdown;
    public MapperProfileItem ljup, ljdown, ljleft, ljright, ljrightup, ljrightdown, ljleftup, ljleftdown;
    public MapperProfileItem rjup, rjdown, rjleft, rjright, rjrightup, rjrightdown, rjleftup, rjleftdown;

    public int previousXaxis, previousYaxis, previousZaxis, previousRzaxis;

    /**
     * When a flag is false, the matching analog value is ignored entirely.
     */
    public boolean L2Enabled, R2Enabled, brakeEnabled, gasEnabled, throttleEnabled;

    /**
     * Kept here so that a stick built later by its create method starts with these values.
     */
    private float ljDeadZone = 0.25f;
    private float rjDeadZone = 0.25f;
    private boolean ljDiagonals = true;
    private boolean rjDiagonals = true;

    // items whose button, direction or trigger is held now
    private final HashSet<MapperProfileItem> pressed = new HashSet<MapperProfileItem>();

    public Gamepad(int index) {
        deviceIndex = index;
    }

    /**
     * Forgets held items and the hat and stick handlers, which the next event builds again from
     * the current settings. resetDevice also frees the player slot from its device.
     */
    public void reset(boolean resetDevice) {
        if (resetDevice) {
            deviceID = -1;
            deviceName = "";
            deviceLabel = "";
        }
        // Items held now get no release event. After clearing, pressing them again acts instead of
        // being ignored as a repeat.
        pressed.clear();
        dpad = null;
        leftJoystick = null;
        rightJoystick = null;
        previousXaxis = 0;
        previousYaxis = 0;
        previousZaxis = 0;
        previousRzaxis = 0;
    }

    public void setLjDeadZone(float deadZone) {
        ljDeadZone = deadZone;
        if (leftJoystick != null) leftJoystick.deadZone = deadZone;
    }

    public void setRjDeadZone(float deadZone) {
        rjDeadZone = deadZone;
        if (rightJoystick != null) rightJoystick.deadZone = deadZone;
    }

    public void setLjDiagonals(boolean diagonals) {
        ljDiagonals = diagonals;
        if (leftJoystick != null) leftJoystick.useDiagonals = diagonals;
    }

    public void setRjDiagonals(boolean diagonals) {
        rjDiagonals = diagonals;
        if (rightJoystick != null) rightJoystick.useDiagonals = diagonals;
    }

    /**
     * The hat either moves the emulated joystick (two-axis) or acts through its direction items.
     */
    public void createDpad() {
        dpad = new DirectionalJoystick();
        // The hat always uses 0.25, whatever the stick dead zones are set to.
        dpad.deadZone = 0.25f;

        if (dpadType == MapperControlType.twoAxis) {
            dpad.useDiagonals = true;
            dpad.useStates = false;
            dpad.directions = 4;
            dpad.event = new DirectionalJoystick.DirectionalJoystickListener() {
                @Override
                public void onDirection(boolean isPressed, Direction direction) {
                    // The listener ignores isPressed and sends only a step. For example, left_up
                    // gives dx -1 and dy -1. Any direction not listed leaves both at 0, which is
                    // sent as well.
                    int dx = 0, dy = 0;
                    switch (direction) {
                        case right: dx = 1; break;
                        case right_down: dx = 1; dy = 1; break;
                        case down: dy = 1; break;
                        case left_down: dx = -1; dy = 1; break;
                        case left: dx = -1; break;
                        case left_up: dx = -1; dy = -1; break;
                        case up: dy = -1; break;
                        case right_up: dx = 1; dy = -1; break;
                    }
                    NativeControl.nativeDpad(deviceIndex, dx, dy, 2, -1);
                }
            };
        } else if (dpadType != MapperControlType.none) {
            // The hat goes through its direction items for every type except twoAxis and none.
            // With none, dpad is still created but gets no listener.
            setupKeyJoystick(dpad, dpadDiagonals, dpad8WayFix, hatrightup != null);
            dpad.event = new DirectionalJoystick.DirectionalJoystickListener() {
                @Override
                public void onDirection(boolean isPressed, Direction direction) {
                    // A direction without an item yields null here, and run then does nothing.
                    run(getItem(direction, hatup, hatdown, hatleft, hatright, hatrightup, hatrightdown, hatleftup, hatleftdown), isPressed);
                }
            };
        }
    }

    public void createLeftJoystick() {
        leftJoystick = new DirectionalJoystick();
        leftJoystick.deadZone = ljDeadZone;
        setupKeyJoystick(leftJoystick, ljDiagonals, lj8WayFix, ljrightup != null);
        leftJoystick.event = new DirectionalJoystick.DirectionalJoystickListener() {
            @Override
            public void onDirection(boolean isPressed, Direction direction) {
                run(getItem(direction, ljup, ljdown, ljleft, ljright, ljrightup, ljrightdown, ljleftup, ljleftdown), isPressed);
            }
        };
    }

    public void createRightJoystick() {
        rightJoystick = new DirectionalJoystick();
        rightJoystick.deadZone = rjDeadZone;
        setupKeyJoystick(rightJoystick, rjDiagonals, rj8WayFix, rjrightup != null);
        rightJoystick.event = new DirectionalJoystick.DirectionalJoystickListener() {
            @Override
            public void onDirection(boolean isPressed, Direction direction) {
                run(getItem(direction, rjup, rjdown, rjleft, rjright, rjrightup, rjrightdown, rjleftup, rjleftdown), isPressed);
            }
        };
    }

    /**
     * With diagonal items the stick has 8 directions of their own; otherwise a diagonal presses
     * its two neighbours when diagonals are allowed.
     */
    private void setupKeyJoystick(DirectionalJoystick joystick, boolean diagonals, boolean eightWayFix, boolean hasDiagonalItems) {
        joystick.useStates = true;
        joystick.useDiagonals = diagonals;
        // For example, with diagonals on and a right-up item set the result is 8. With diagonals
        // off it is 4 even if diagonal items exist.
        joystick.directions = hasDiagonalItems && diagonals ? 8 : 4;
        joystick.eightDirectionalFix = eightWayFix;
    }

    private MapperProfileItem getItem(Direction direction, MapperProfileItem up, MapperProfileItem down, MapperProfileItem left, MapperProfileItem right,
                                      MapperProfileItem rightup, MapperProfileItem rightdown, MapperProfileItem leftup, MapperProfileItem leftdown) {
        switch (direction) {
            case up: return up;
            case down: return down;
            case left: return left;
            case right: return right;
            case right_up: return rightup;
            case right_down: return rightdown;
            case left_up: return leftup;
            case left_down: return leftdown;
        }
        // Any direction not covered above has no item.
        return null;
    }

    public void handleL2R2(float l2, float r2) {
        // L2 and R2 use the same key codes as digital buttons, so the analog and digital inputs
        // share one map entry.
        if (L2Enabled) handleAxis(KeyEvent.KEYCODE_BUTTON_L2, l2);
        if (R2Enabled) handleAxis(KeyEvent.KEYCODE_BUTTON_R2, r2);
    }

    // 10000-10002 are the mapper's codes for brake, gas and throttle
    public void handleBrakeGasThrottle(float brake, float gas, float throttle) {
        if (brakeEnabled) handleAxis(10000, brake);
        if (gasEnabled) handleAxis(10001, gas);
        if (throttleEnabled) handleAxis(10002, throttle);
    }

    private void handleAxis(int code, float value) {
        // For example, 0.3 counts as a press and 0.25 exactly counts as a release. Because run
        // reports only real changes, values that stay on one side of the threshold do not count.
        if (run(map.get(code), value > TRIGGER_PRESSED)) eventCounter++;
    }

    /**
     * Returns false when the button is not mapped, so the key can be handled elsewhere.
     */
    public boolean handleKeyCode(int keyCode, boolean isDown) {
        MapperProfileItem item = map.get(keyCode);
        // An item that exists but is not mapped also returns false.
        if (item == null || !item.isMapped()) return false;

        run(item, isDown);
        return true;
    }

    /**
     * Presses or releases an item once: repeated presses while held, and releases of items not
     * held, do nothing. Returns true when the state changed.
     */
    private boolean run(MapperProfileItem item, boolean down) {
        if (item == null) return false;
        // Set.add is false when the item is already held, so a repeated press stops here. remove
        // is false when the item is not held, so a stray release stops too.
        if (down ? !pressed.add(item) : !pressed.remove(item)) return false;

        switch (item.type) {
            case key: {
                Key key = item.dosboxKey;
                if (key != null) Keyboard.sendEvent(key.keyCode, down, key.ctrl, key.alt, key.shift);
                break;
            }
            case widget:
                if (item.widget != null) runWidget(item.widget, down);
                break;
            case keyLoop:
                // Loop items act on the press only; their release just clears the held state.
                if (down && item.keyLooper != null) item.keyLooper.next(item.keyLooperIncrease);
                break;
            case keyLoopReset:
                // Every listed looper starts over at its first key.
                if (down) for (Looper looper : item.resetLoopers) looper.reset();
                break;
        }

        // The follow-up item gets a full press and release after this item's release. If it is
        // already held, its press is skipped but the release still goes through and ends that
        // hold.
        if (!down && item.onFinish != null) {
            run(item.onFinish, true);
            run(item.onFinish, false);
        }
        return true;
    }

    /**
     * A key widget follows the button; the other widgets start when it is pressed.
     */
    private void runWidget(Widget widget, boolean down) {
        switch (widget.getType()) {
            case key:
                if (down) ((KeyWidget) widget).sendKeyDown(0);
                else ((KeyWidget) widget).sendKeyUp(0);
                break;
            case combo:
                if (down) ((Combo) widget).start();
                break;
            case folder:
                if (down) ((Folder) widget).open();
                break;
            case special:
                if (down) ((SpecialAction) widget).start();
                break;
            case looper:
                if (down) ((LooperWidget) widget).start();
                break;
            case point_click:
                // Point-and-click is skipped while the mouse is disabled.
                if (down && !EmuManager.isMouseDisabled()) ((PointClick) widget).start(0);
                break;
            // Widget types not listed, such as zoom or walkthrough, do nothing when bound to a
            // button.
            default:
                break;
        }
    }
}
