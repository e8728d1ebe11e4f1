package ralrolia.magicbox;

import fentenix.keyboard.KeyAction;

/**
 * Callback that reports changed key settings: the gamepad, sticky and repeat flags plus a
 * KeyAction.
 */
interface KeySettingsEventListener {
    void onChange(boolean isGamepad, boolean sticky, boolean repeat, KeyAction keyAction);
}
