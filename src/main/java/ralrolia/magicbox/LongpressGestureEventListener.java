/*
 * Callback through which a chosen long-press setting is handed back to its caller.
 */
package ralrolia.magicbox;

import fentenix.mouse.MouseButton;

interface LongpressGestureEventListener {
    void onPick(MouseButton button, boolean mouseUp, boolean last1Mouse, String code, int dragDelay);
}
