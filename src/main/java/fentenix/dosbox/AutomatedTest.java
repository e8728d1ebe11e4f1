package fentenix.dosbox;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Helpers for the typing test: the Android key code that types a character.
 */
class AutomatedTest {
    static int getKeyCode(char c) {
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] {c});
        if (events != null)
            for (KeyEvent event : events)
                if (!KeyEvent.isModifierKey(event.getKeyCode())) return event.getKeyCode();
        return KeyEvent.KEYCODE_UNKNOWN;
    }
}
