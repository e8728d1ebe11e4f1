package fentenix.gui_modes;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;

import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.graphics.opengl.GLTexture;
import fentenix.keyboard.Keyboard;
import fentenix.mapper.Mapper;
import fentenix.mouse.PhysicalMouse;

/**
 * Playing: fingers and pen go to ClassicPlayScheme (widgets, touch mouse, gestures), a physical
 * mouse to PhysicalMouse, gamepads to the Mapper and keys to the emulator.
 */
public class PlayMode extends BaseMode {

    /**
     * Resumes the emulation that design, aspect or find modes paused. ClassicPlayScheme reads the
     * gestures of the current layout again on the next touch.
     */
    public void start() {
        resetTouches();
        if (EmuManager.isPaused)
            EmuManager.unPause();
    }

    @Override
    public void close() {
        super.close();
        resetTouches();
    }

    @Override
    public void dispose() {
        super.dispose();
        resetTouches();
    }

    private void resetTouches() {
        ClassicPlayScheme.initialized = false;
        ClassicPlayScheme.mousePointerID = -1;
    }

    @Override
    public Mode code() {
        return Mode.play;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        int toolType = event.getToolType(event.getActionIndex());
        if (toolType == MotionEvent.TOOL_TYPE_MOUSE)
            return PhysicalMouse.onEvent(event);
        return ClassicPlayScheme.onTouch(event, toolType == MotionEvent.TOOL_TYPE_STYLUS ? ClassicPlayScheme.TYPE_SPEN : ClassicPlayScheme.TYPE_TOUCH);
    }

    @Override
    public void draw(GLTexture texture, boolean force) {
        texture.draw();
        EmuManager.current.draw();
    }

    private static boolean isMapped() {
        return Mapper.enabled && Mapper.gamepads != null;
    }

    /**
     * Volume keys stay with the system unless the mapper took them. Back closes the top dialog or
     * shows the main menu. Menu stays with the activity (it opens the main menu). Gamepad keys go
     * to the mapper, all others to the emulator.
     */
    @Override
    public boolean onKey(int keyCode, boolean down, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isMapped() && Mapper.isVolumeMapped(keyCode == KeyEvent.KEYCODE_VOLUME_UP))
                return Mapper.handleKeyCode(keyCode, down, event);
            return false;
        }

        int source = event.getSource();
        boolean gamepad = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (gamepad && isMapped() && Mapper.handleKeyCode(keyCode, down, event))
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!down && !EmuManager.closeDialog())
                EmuManager.showMainMenu();
            return true;
        }

        // the input service keeps key codes 0..255; others stay with the system
        if (keyCode > 255)
            return false;
        Keyboard.sendEvent(keyCode, down, event.isCtrlPressed(), event.isAltPressed(), event.isShiftPressed());
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            return isMapped() && Mapper.onHandleJoy(event);
        // a pen held over the screen (hover) moves the mouse
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
            return ClassicPlayScheme.onTouch(event, ClassicPlayScheme.TYPE_SPEN);
        if ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
            return PhysicalMouse.onEvent(event);
        return false;
    }

    @Override
    public boolean onCapturedPointerEvent(MotionEvent event) {
        return PhysicalMouse.onCapturePointerEvent(event);
    }

    @Override
    public void onPointerCaptureChange(boolean hasCapture) {
        PhysicalMouse.setHasCapture(hasCapture);
    }

    /**
     * The system pointer is hidden while PhysicalMouse draws the emulator's own.
     */
    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        if (PhysicalMouse.isPointerHidden)
            return PointerIcon.getSystemIcon(Global.context, PointerIcon.TYPE_NULL);
        return null;
    }
}
