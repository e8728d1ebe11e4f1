/*
 * Widget that runs one app function, chosen by its stored action, each time a touch is released on
 * it. onTouchUp calls start, whose switch maps each Action value to calls on EmuManager, EmuVideo,
 * Input or PhysicalMouse. Several functions come in threes, a toggle plus fixed on and off forms,
 * such as capture_pointer, capture_pointer_enabled and capture_pointer_disabled. copyTo carries
 * the chosen action into a duplicate.
 */
package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.core.EmuManager;
import fentenix.core.NativeOption;
import fentenix.dosbox.Input;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.controls.BasicElement;
import fentenix.mouse.MouseType;
import fentenix.mouse.PhysicalMouse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Runs one app function on a tap: keyboards, pause, mouse calibration, hiding the other widgets,
 * turbo, hiding the picture, quick save and load, mouse locks and pointer capture. The same
 * actions serve SpecialComboAction.
 */
@Root(name = "SpecialAction", strict = false)
public class SpecialAction extends Widget {

    /**
     * Stored in layout XML by constant name, both here and by SpecialComboAction, so renaming or
     * removing a constant breaks loading of saved layouts.
     */
    public enum Action {
        show_keyboard,
        show_built_in_keyboard,
        pause,
        reset_mouse_position,
        hide_buttons,
        turboMode,
        hide_screen,
        save_state,
        load_state,
        lock_relmouse_y,
        capture_pointer,
        capture_pointer_enabled,
        capture_pointer_disabled,
        disable_mouse,
        disable_mouse_enabled,
        disable_mouse_disabled
    }

    @Element(name = "action", required = false)
    public Action action = Action.show_keyboard;

    public SpecialAction() {
        super();
    }

    public SpecialAction(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.special);
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        start();
    }

    public void start() {
        switch (action) {
            case show_keyboard:
                EmuManager.showOsKeyboard();
                break;
            case show_built_in_keyboard:
                EmuManager.toggleSystemKeyboard();
                break;
            // Tapping twice pauses then resumes; the picture is redrawn in both directions.
            case pause:
                if (EmuManager.isPaused)
                    EmuManager.unPause();
                else
                    EmuManager.pause();
                EmuVideo.redraw();
                break;
            case reset_mouse_position:
                Input.mouseCalibration();
                break;
            // Passing this widget lets it stay visible, so the next tap shows the others again.
            case hide_buttons:
                // this widget stays, so the next tap shows the others again
                EmuManager.hideAllButtons(this);
                break;
            // Sends unlockSpeed with 0 and null; the widget keeps no turbo state of its own.
            case turboMode:
                EmuManager.setNativeOption(NativeOption.unlockSpeed, 0, null);
                break;
            // Inverts the current visibility, so a second tap brings the picture back, with a
            // redraw each time.
            case hide_screen:
                EmuVideo.setScreenVisibility(!EmuVideo.isScreenVisible());
                EmuVideo.redraw();
                break;
            case save_state:
                EmuManager.quickSaveState(true);
                break;
            case load_state:
                EmuManager.quickSaveState(false);
                break;
            // The flag is kept in EmuManager rather than here, and Input is given its value after
            // the flip.
            case lock_relmouse_y:
                EmuManager.relMouseYLock = !EmuManager.relMouseYLock;
                Input.lockRelativeMouseY(EmuManager.relMouseYLock);
                break;
            // Toggle form; the two cases after it capture or release the pointer unconditionally.
            case capture_pointer:
                PhysicalMouse.toggleCapturePointer();
                break;
            case capture_pointer_enabled:
                PhysicalMouse.capture();
                break;
            case capture_pointer_disabled:
                PhysicalMouse.release();
                break;
            // Toggle form: a disabled mouse gets MouseType.none as its temporary type, otherwise
            // MouseType.disabled; the two cases after it set one of these unconditionally.
            case disable_mouse:
                if (EmuManager.isMouseDisabled())
                    EmuManager.setTemporaryMouseType(MouseType.none);
                else
                    EmuManager.setTemporaryMouseType(MouseType.disabled);
                break;
            case disable_mouse_enabled:
                EmuManager.setTemporaryMouseType(MouseType.none);
                break;
            case disable_mouse_disabled:
                EmuManager.setTemporaryMouseType(MouseType.disabled);
                break;
        }
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        // Only action is added to what the base copy carries.
        super.copyTo(to, performDeep);
        ((SpecialAction) to).action = action;
    }
}
