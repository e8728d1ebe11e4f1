/*
 * Callback reporting a mouse button and whether it is pressed.
 */
package ralrolia.magicbox;

import fentenix.mouse.MouseButton;

interface MouseGestureEventListener
{
    void onPick(MouseButton button, boolean pressed);
}
