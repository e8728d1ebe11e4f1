package fentenix.keyboard;

import java.util.Locale;

import fentenix.dosbox.Input;

/**
 * Sends key events (Android key codes) to the core through the input service.
 */
public class Keyboard {
    /** Language of the device's own keyboard, e.g. "en" or "fr". */
    public static String nativeKeyboardLayout = Locale.getDefault().getLanguage();

    public static void sendEvent(int keyCode, boolean down, boolean ctrl, boolean alt, boolean shift) {
        Input.setKeyboardValues(keyCode, false, down, ctrl, alt, shift);
    }

    public static void sendDownUpEvent(int keyCode, boolean ctrl, boolean alt, boolean shift) {
        sendEvent(keyCode, true, ctrl, alt, shift);
        sendEvent(keyCode, false, ctrl, alt, shift);
    }
}
