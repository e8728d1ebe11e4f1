package fentenix.layout.widgets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Waits delay milliseconds before the combo goes on with its next action.
 */
@Root(name = "DelayComboAction", strict = false)
public class DelayComboAction extends ComboAction {
    @Element(name = "delay", required = false)
    public int delay = 100;

    public DelayComboAction() {
        super();
        setType(ComboActionType.delay);
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        ((DelayComboAction) combo).delay = delay;
    }
}
