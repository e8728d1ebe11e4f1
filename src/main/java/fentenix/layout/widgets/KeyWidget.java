package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.core.PushState;
import fentenix.graphics.controls.BasicElement;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A key of the keyboard: held while a finger is on it. Several fingers on one key send one press
 * and one release.
 */
@Root(name = "KeyWidget", strict = false)
public class KeyWidget extends Widget {
    @Element(name = "key", required = false)
    public Key key = new Key();

    public KeyWidget() {
        super();
    }

    public KeyWidget(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.key);
    }

    @Override
    public boolean onTouchDown(int pointerID, int actionIndex, MotionEvent event) {
        boolean pressed = getPushState() == PushState.down;
        super.onTouchDown(pointerID, actionIndex, event);
        if (!pressed)
            sendKey(true);
        return true;
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        boolean pressed = getPushState() == PushState.down;
        super.onTouchUp(pointerID, actionIndex, event);
        // released only when the last finger has left
        if (pressed && getPushState() == PushState.up)
            sendKey(false);
    }

    /**
     * Presses the key for a caller other than a touch (swipe, gamepad); pointerID is recorded so
     * the key counts as held until sendKeyUp.
     */
    public void sendKeyDown(int pointerID) {
        addPointerID(pointerID);
        setPushState(PushState.down);
        sendKey(true);
    }

    public void sendKeyUp(int pointerID) {
        removePointerID(pointerID);
        setPushState(PushState.up);
        sendKey(false);
    }

    public void sendKeyDownUp(int pointerID) {
        if (key.keyCode == -1)
            return;
        Keyboard.sendDownUpEvent(key.keyCode, key.ctrl, key.alt, key.shift);
    }

    /**
     * A key without a code (-1) sends nothing.
     */
    private void sendKey(boolean down) {
        if (key.keyCode == -1)
            return;
        Keyboard.sendEvent(key.keyCode, down, key.ctrl, key.alt, key.shift);
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        key.copyTo(((KeyWidget) to).key);
    }
}
