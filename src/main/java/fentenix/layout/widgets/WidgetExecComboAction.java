package fentenix.layout.widgets;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Runs other combos one after another, each after the previous one has finished. widgetsID is
 * stored and the widgets are looked up by Combo.init.
 */
@Root(name = "WidgetExecComboAction", strict = false)
public class WidgetExecComboAction extends ComboAction {
    public List<Widget> widgets = new ArrayList<Widget>();

    @ElementList(name = "widgetsID", required = false)
    public List<String> widgetsID = new ArrayList<String>();

    public WidgetExecComboAction() {
        super();
        setType(ComboActionType.execute_widget);
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        WidgetExecComboAction item = (WidgetExecComboAction) combo;
        item.widgets.clear();
        item.widgets.addAll(widgets);
        item.widgetsID.clear();
        item.widgetsID.addAll(widgetsID);
    }
}
