package fentenix.dosbox;

import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;

/**
 * Static entry to the input queue. Every event goes to the running InputService thread, which
 * passes it to the core; keys sent without a running service are dropped.
 */
public class Input {
    public static InputService service;

    public static void start() {
        InputService s = new InputService();
        s.init();
        service = s;
        s.start();
    }

    /** Ends the service thread and waits for it, so a following start() begins clean. */
    public static void stop() {
        InputService s = service;
        if (s == null) return;
        s.shutDown();
        try {
            s.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        service = null;
    }

    public static void saveState(int slot) {
        service.saveState(slot);
    }

    public static void loadState(int slot, int fd) {
        service.loadState(slot, fd);
    }

    /** Display coordinates when displayCoordinates is set, otherwise the core's 0..1000 range. */
    public static void setAbsoluteValues(int id, float x, float y, MouseAction action, MouseButton button, boolean displayCoordinates) {
        setAbsoluteValues(id, x, y, action, button, displayCoordinates, false);
    }

    public static void setAbsoluteValues(int id, float x, float y, MouseAction action, MouseButton button, boolean displayCoordinates, boolean skippable) {
        service.setAbsoluteValues(id, x, y, action, button, displayCoordinates, skippable);
    }

    public static void setRelativeValues(int id, float x, float y, float downX, float downY, MouseAction action) {
        service.setRelativeValues(id, x, y, downX, downY, action);
    }

    public static void setMouseValues(int id, float x, float y, MouseAction action, MouseButton button, boolean displayCoordinates) {
        service.setMouseValues(id, x, y, action, button, displayCoordinates);
    }

    public static void setKeyboardValues(int keyCode, boolean isUnicode, boolean down, boolean ctrl, boolean alt, boolean shift) {
        if (service != null) service.setKeyboardValues(keyCode, isUnicode, down, ctrl, alt, shift);
    }

    public static void lockRelativeMouseY(boolean lock) {
        service.lockRelativeMouseY(lock);
    }

    /**
     * Pushes the mouse into the top left corner and then to the middle of the screen, so the
     * game's cursor and the core's position agree again.
     */
    public static void mouseCalibration() {
        setAbsoluteValues(0, 0, 0, MouseAction.move, MouseButton.none, false);
        setAbsoluteValues(0, 500, 500, MouseAction.move, MouseButton.none, false);
    }
}
