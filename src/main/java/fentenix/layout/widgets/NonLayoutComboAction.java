package fentenix.layout.widgets;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Hides or shows widgets in play mode through their nonLayout flag. widgetsID is stored and the
 * widgets are looked up by Combo.init. widgetID is the single ID of older files, moved into
 * widgetsID on init.
 */
@Root(name = "NonLayoutComboAction", strict = false)
public class NonLayoutComboAction extends ComboAction {
    public List<Widget> widgets = new ArrayList<Widget>();

    @ElementList(name = "widgetsID", required = false)
    public List<String> widgetsID = new ArrayList<String>();

    @Element(name = "widgetID", required = false)
    public String widgetID;

    @Element(name = "action", required = false)
    private ENonLayoutComboAction action = ENonLayoutComboAction.set_or_unset_nonlayout;

    public NonLayoutComboAction() {
        super();
        setType(ComboActionType.nonlayout);
    }

    public ENonLayoutComboAction getAction() {
        return action;
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        NonLayoutComboAction item = (NonLayoutComboAction) combo;
        item.widgets.clear();
        item.widgets.addAll(widgets);
        item.widgetsID.clear();
        item.widgetsID.addAll(widgetsID);
        item.widgetID = widgetID;
        item.action = action;
    }
}
