package fentenix.layout.widgets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Switches the touch mouse: type 0 sets absolute, 2 swaps absolute and relative, any other value
 * sets relative.
 */
@Root(name = "MouseNavigationComboAction", strict = false)
public class MouseNavigationComboAction extends ComboAction {
    @Element(name = "type", required = false)
    public int type = 2;

    public MouseNavigationComboAction() {
        super();
        setType(ComboActionType.mouse_navigation);
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        ((MouseNavigationComboAction) combo).type = type;
    }
}
