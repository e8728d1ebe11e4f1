/*
 * Translates a physical mouse into emulator mouse actions, either from pointer-capture events
 * (onCapturePointerEvent) or from ordinary motion events (onEvent), which are also passed on to
 * ClassicPlayScheme. All state is static and shared: buttons holds 1 for released and 0 for
 * pressed, and a down or up is acted on only when that array changes, so repeated presses collapse
 * into one. getButton compares the newest Android button mask with the one stored by updateState
 * to find which button changed. capture, release and toggleCapturePointer request or drop capture
 * on the video surface, and setHasCapture records the outcome. init must run before any event,
 * because buttons starts out null.
 */
package fentenix.mouse;

import android.os.Build;
import android.view.MotionEvent;

import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.NativeControl;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.ClassicPlayScheme;

public class PhysicalMouse {

    /**
     * Indices into buttons and the button numbers passed to nativeMouseEx.
     */
    private static final int BUTTON_LEFT = 0;
    private static final int BUTTON_RIGHT = 1;
    private static final int BUTTON_MIDDLE = 2;
    public static final String LOG_PHYSICAL_MOUSE = "PHYSICAL_MOUSE";
    public static final String LOG_PHYSICAL_MOUSE_NORMAL = "PHYSICAL_MOUSE_NORMAL";
    public static final String LOG_PHYSICAL_MOUSE_CAPTURE = "PHYSICAL_MOUSE_CAPTURE";
    /**
     * False until the first updateState. Until then getButton reports the first pressed button
     * rather than a change.
     */
    private static boolean hasPreviousState;
    private static int down_x;
    private static int down_y;
    private static int previousButtonsState;
    private static int newButtonsState;
    public static int[] buttons = null;
    /**
     * Button handled by the last solveButtons call, or -1 when no button changed.
     */
    public static int lastButton;
    public static boolean moveMouseInHybridMode = false;
    public static boolean isPointerHidden;
    public static boolean isCaptured = false;
    /**
     * Set when capture is lost, or when toggling below API 26; read by isHybridMouseEnabled.
     */
    private static boolean toggleDoubleCursorInteraction = false;


    public static void init() {
        buttons = new int[]{ 1, 1, 1 };
        hasPreviousState = false;
        previousButtonsState = 0;
        newButtonsState = 0;
        down_x = 0;
        down_y = 0;
        isPointerHidden = true;
        isCaptured = false;
        toggleDoubleCursorInteraction = false;
        moveMouseInHybridMode = false;
    }

    /**
     * Checks left, then right (secondary or back), then middle, and returns the first one whose
     * bit differs between the previous and the new mask, so only one button is reported per call.
     * For example, with previous PRIMARY and new PRIMARY|SECONDARY, left is unchanged and right
     * has changed, so BUTTON_RIGHT is returned.
     */
    public static int getButton() {
        if (!hasPreviousState) {
            if ((newButtonsState & MotionEvent.BUTTON_PRIMARY) != 0)
                return BUTTON_LEFT; // Left
            else if (((newButtonsState & MotionEvent.BUTTON_SECONDARY) != 0) || ((newButtonsState & MotionEvent.BUTTON_BACK) != 0))
                return BUTTON_RIGHT; // Right
            else if ((newButtonsState & MotionEvent.BUTTON_TERTIARY) != 0)
                return BUTTON_MIDDLE; // Middle

            return -1;
        }

        int oldLeft = (previousButtonsState & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0;
        int newLeft = (newButtonsState & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0;
        if ((oldLeft != 0 || newLeft != 0) && (oldLeft != newLeft))
            return BUTTON_LEFT; // Left

        int oldRight = ((previousButtonsState & MotionEvent.BUTTON_SECONDARY) != 0) || ((previousButtonsState & MotionEvent.BUTTON_BACK) != 0) ? 1 : 0;
        int newRight = ((newButtonsState & MotionEvent.BUTTON_SECONDARY) != 0) || ((newButtonsState & MotionEvent.BUTTON_BACK) != 0) ? 1 : 0;
        if ((oldRight != 0 || newRight != 0) && (oldRight != newRight))
            return BUTTON_RIGHT; // Right

        int oldMiddle = (previousButtonsState & MotionEvent.BUTTON_TERTIARY) != 0 ? 1 : 0;
        int newMiddle = (newButtonsState & MotionEvent.BUTTON_TERTIARY) != 0 ? 1 : 0;
        if ((oldMiddle != 0 || newMiddle != 0) && (oldMiddle != newMiddle))
            return BUTTON_MIDDLE; // Middle

        return -1;
    }

    /**
     * Must follow each handled event so the next getButton diffs against this mask instead of an
     * older one.
     */
    public static void updateState() {
        previousButtonsState = newButtonsState;
        hasPreviousState = true;
    }

    public static boolean onCapturePointerEvent(MotionEvent event) {

        // While not captured, the event is consumed without touching any state.
        if (!isCaptured) {
            return true;
        }

        // Stored before solveButtons because getButton reads this field.
        newButtonsState = event.getButtonState();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                solveButtons(true, true);
                updateState();
                break;
            }

            case MotionEvent.ACTION_UP: {
                solveButtons(false, true);
                updateState();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                solveButtons(false, true);
                updateState();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                solveButtons(false, true);
                updateState();
                break;
            }
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE: {
                // Coordinates are truncated and passed with zero deltas. Moves leave buttons
                // unchanged, but the mask is still recorded.
                int x = (int) event.getX();
                int y = (int) event.getY();
                int dx = 0;
                int dy = 0;

                NativeControl.nativeMouseEx(x, y, dx, dy, MouseAction.move.get(), 0);
                updateState();
                break;
            }

            // These actions name the exact button through getActionButton, so it is mapped
            // directly instead of being found by diffing masks.
            case MotionEvent.ACTION_BUTTON_PRESS:
            {
                solveButtonsNormal(true, event.getActionButton());
                updateState();
                break;
            }

            case MotionEvent.ACTION_BUTTON_RELEASE:
            {
                solveButtonsNormal(false, event.getActionButton());
                updateState();
                break;
            }
        }

        return true;
    }

    public static void capture() {
        // Below API 26 there is no pointer capture and this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EmuVideo.surface.requestPointerCapture();
        }
    }

    public static void release() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (EmuVideo.surface != null)) {
            EmuVideo.surface.releasePointerCapture();
        }
    }

    /**
     * Losing capture makes the pointer visible and sets the toggle flag, which lets
     * isHybridMouseEnabled return true on API 26 and above.
     */
    public static void setHasCapture(boolean hasCapture) {
        if (hasCapture) {
            isCaptured = true;
            isPointerHidden = true;
        } else {
            isCaptured = false;
            isPointerHidden = false;
            toggleDoubleCursorInteraction = true;
        }
    }

    public static void toggleCapturePointer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isCaptured) {
                EmuVideo.surface.releasePointerCapture();
            } else {
                EmuVideo.surface.requestPointerCapture();
            }
        } else {
            // Without capture support, only the pointer's hidden state is flipped.
            toggleDoubleCursorInteraction = true;
            isPointerHidden = !isPointerHidden;
        }
    }

    /**
     * Maps an Android button constant to an index. Unknown values return without any change. Like
     * solveButtons, it only acts when the button's entry in buttons actually flips.
     */
    private static void solveButtonsNormal(boolean down, int button) {
        switch (button) {
            case MotionEvent.BUTTON_PRIMARY: { button = BUTTON_LEFT; break; }
            case MotionEvent.BUTTON_SECONDARY:
            case MotionEvent.BUTTON_BACK: { button = BUTTON_RIGHT; break; }
            case MotionEvent.BUTTON_TERTIARY:
            case 128: { button = BUTTON_MIDDLE; break; }
            default: return;
        }

        if (down) {
            if (buttons[button] == 1) {
                buttons[button] = 0;
                NativeControl.nativeMouseEx(-1, -1, 0, 0, MouseAction.down.get(), button);
            }
        } else {
            if (buttons[button] == 0) {
                buttons[button] = 1;
                NativeControl.nativeMouseEx(-1, -1, 0, 0, MouseAction.up.get(), button);
            }
        }
    }

    /**
     * When hybridChanged is false, the buttons array and lastButton are updated but nothing is
     * sent to native code; onEvent calls it this way. If no button changed, lastButton becomes -1
     * and the array is left as it was.
     */
    public static  void solveButtons(boolean down, boolean hybridChanged) {
        int button = getButton();

        if (button == -1) {
            lastButton = -1;
            return;
        }

        if (down) {
            if (buttons[button] == 1) {
                buttons[button] = 0;
                if (hybridChanged)
                    NativeControl.nativeMouseEx(-1, -1, 0, 0, MouseAction.down.get(), button);
            }
        } else {
            if (buttons[button] == 0) {
                buttons[button] = 1;
                if (hybridChanged)
                    NativeControl.nativeMouseEx(-1, -1, 0, 0, MouseAction.up.get(), button);
            }
        }

        lastButton = button;
    }

    /**
     * On API 26 and above this needs both a lost or toggled capture and a visible pointer; below
     * that, a visible pointer alone is enough.
     */
    private static boolean isHybridMouseEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (toggleDoubleCursorInteraction && !isPointerHidden)
                return true;
        } else if (!isPointerHidden) {
            return true;
        }

        return false;
    }

    /**
     * Handles uncaptured mouse events. Button state is tracked as in capture mode, but without
     * native calls from solveButtons, and each handled event is also passed to
     * ClassicPlayScheme.onTouch with mode 2. It always returns true.
     */
    public static boolean onEvent(MotionEvent event) {

        newButtonsState = event.getButtonState();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {

                solveButtons(true, false);
                updateState();
                ClassicPlayScheme.onTouch(event, 2);
                break;
            }

            case MotionEvent.ACTION_UP: {

                solveButtons(false, false);
                updateState();
                ClassicPlayScheme.onTouch(event, 2);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                solveButtons(false, false);
                updateState();
                ClassicPlayScheme.onTouch(event, 2);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                solveButtons(false, false);
                updateState();
                ClassicPlayScheme.onTouch(event, 2);
                break;
            }
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_MOVE: {
                EmuManager.getMouseType();
                // On API 26 and above, motion is dropped unless EmuConfig.moveMouseInHybridMode is
                // set; below that, motion is always forwarded.
                if (!EmuConfig.moveMouseInHybridMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    break;
                }

                ClassicPlayScheme.onTouch(event, 2);
                break;
            }

            case MotionEvent.ACTION_BUTTON_PRESS:
            {
                solveButtonsNormal(true, event.getActionButton());
                updateState();
                ClassicPlayScheme.onTouch(event, 2);
                break;
            }

            case MotionEvent.ACTION_BUTTON_RELEASE:
            {
                solveButtonsNormal(false, event.getActionButton());
                ClassicPlayScheme.onTouch(event, 2);
                break;
            }
        }

        return true;
    }

    /**
     * Takes an index, not an Android constant, so button must be 0, 1 or 2. The native event is
     * sent before the array is updated, and a repeated down or up for the same button is ignored.
     */
    public static void mouseButtonFix(boolean down, int button) {

        if (down) {
            if (buttons[button] == 1) {
                NativeControl.nativeMouseEx(-1, -1, 0, 0, MouseAction.down.get(), button);
                buttons[button] = 0;
            }
        } else {
            if (buttons[button] == 0) {
                NativeControl.nativeMouseEx(-1, -1, 0, 0, MouseAction.up.get(), button);
                buttons[button] = 1;
            }
        }
    }
}
