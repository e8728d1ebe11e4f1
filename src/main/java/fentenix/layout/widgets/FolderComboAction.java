package fentenix.layout.widgets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Opens, closes or toggles a folder. Only widgetID is stored; the folder itself is looked up
 * again by Combo.init.
 */
@Root(name = "FolderComboAction", strict = false)
public class FolderComboAction extends ComboAction {
    @Element(name = "widgetID", required = false)
    public String widgetID;

    public Widget widget;

    @Element(name = "action", required = false)
    private EFolderComboAction action = EFolderComboAction.open_or_close_folder;

    public FolderComboAction() {
        super();
        setType(ComboActionType.folder);
    }

    public Widget getWidget() {
        return widget;
    }

    /**
     * Keeps widgetID in step with the widget; null clears both.
     */
    public void setWidget(Widget widget) {
        this.widget = widget;
        this.widgetID = widget == null ? null : widget.getName();
    }

    public String getWidgetID() {
        return widgetID;
    }

    /**
     * A new ID drops the resolved widget, so the next Combo.init looks it up by the new ID.
     */
    public void setWidgetID(String widgetID) {
        this.widgetID = widgetID;
        this.widget = null;
    }

    public EFolderComboAction getAction() {
        return action;
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        FolderComboAction item = (FolderComboAction) combo;
        item.widgetID = widgetID;
        item.widget = widget;
        item.action = action;
    }
}
