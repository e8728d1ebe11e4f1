/*
 * Combo step that stores one SpecialAction.Action, default show_keyboard, and copies it in copyTo;
 * the choices are those of the SpecialAction widget.
 */
package fentenix.layout.widgets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Runs one of the special actions (keyboard, pause, quick save, pointer capture, ...).
 */
@Root(name = "SpecialComboAction", strict = false)
public class SpecialComboAction extends ComboAction {
    /**
     * Has a getter but no setter; loading and copyTo are the ways it gets set.
     */
    @Element(name = "action", required = false)
    private SpecialAction.Action action = SpecialAction.Action.show_keyboard;

    public SpecialComboAction() {
        super();
        setType(ComboActionType.special);
    }

    public SpecialAction.Action getAction() {
        return action;
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        ((SpecialComboAction) combo).action = action;
    }
}
