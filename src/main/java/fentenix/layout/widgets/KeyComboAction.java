/*
 * Combo step that sends a key, with the key and its press/release choice kept in layout XML.
 */
package fentenix.layout.widgets;

import fentenix.keyboard.Key;
import fentenix.keyboard.KeyAction;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Sends a key press, a key release or both.
 */
@Root(name = "KeyComboAction", strict = false)
public class KeyComboAction extends ComboAction {
    @Element(name = "key", required = false)
    public Key key = new Key();

    @Element(name = "action", required = false)
    public KeyAction action = KeyAction.down_up;

    public KeyComboAction() {
        super();
        setType(ComboActionType.send_key);
    }

    public Key getKey() {
        return key;
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        KeyComboAction item = (KeyComboAction) combo;
        // Key.copyTo writes into the target's own item.key, so the two actions keep separate Key
        // objects and editing one leaves the other alone.
        key.copyTo(item.key);
        item.action = action;
    }
}
