package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.core.EmuManager;
import fentenix.core.PushState;
import fentenix.dosbox.Input;
import fentenix.graphics.controls.BasicElement;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A mouse button: pressed while a finger is on the widget, at the current mouse position. Nothing
 * is sent while the mouse is disabled.
 */
@Root(name = "TouchMouseAction", strict = false)
public class TouchMouseAction extends Widget {
    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton = MouseButton.left;

    /**
     * Pointer of the press that was sent, or -1 when the button is up.
     */
    private int pressedPointerID = -1;

    public TouchMouseAction() {
        super();
    }

    public TouchMouseAction(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.touch_action);
    }

    @Override
    public boolean onTouchDown(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchDown(pointerID, actionIndex, event);
        if (pressedPointerID == -1 && !EmuManager.isMouseDisabled()) {
            pressedPointerID = pointerID;
            // -1, -1 keeps the mouse where it is
            Input.setMouseValues(pointerID, -1, -1, MouseAction.down, mouseButton, false);
        }
        return true;
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        if (getPushState() == PushState.up && pressedPointerID != -1) {
            Input.setMouseValues(pressedPointerID, -1, -1, MouseAction.up, mouseButton, false);
            pressedPointerID = -1;
        }
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        ((TouchMouseAction) to).mouseButton = mouseButton;
    }
}
