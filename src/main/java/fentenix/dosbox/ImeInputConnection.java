package fentenix.dosbox;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import fentenix.keyboard.Keyboard;

/**
 * Connection of Android's soft keyboard to the video view: typed text and key presses become key
 * events for the core.
 */
public class ImeInputConnection extends BaseInputConnection {
    private final KeyCharacterMap keyMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

    public ImeInputConnection(View view) {
        super(view, false);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        KeyEvent[] events = keyMap.getEvents(text.toString().toCharArray());
        if (events == null) return false;
        for (KeyEvent event : events) {
            // the shift state travels with each key, so the modifier keys themselves are not sent
            if (KeyEvent.isModifierKey(event.getKeyCode())) continue;
            sendKey(event);
        }
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // the input service keeps key codes 0..255; others stay with the system
        if (event.getKeyCode() > 255)
            return super.sendKeyEvent(event);
        sendKey(event);
        return true;
    }

    private void sendKey(KeyEvent event) {
        Keyboard.sendEvent(event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN,
                event.isCtrlPressed(), event.isAltPressed(), event.isShiftPressed());
    }
}
