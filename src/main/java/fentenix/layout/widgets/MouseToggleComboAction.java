/*
 * A combo action choosing a left click, a right click or a mouse toggle, with only the choice
 * saved to XML. It starts as mouse_toggle, and any value other than left or right is labelled as
 * the switch.
 */
package fentenix.layout.widgets;

import fentenix.controls.ImageViewerItem;
import fentenix.locales.Localization;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "MouseToggleComboAction", strict = false)
public class MouseToggleComboAction extends ComboAction {
    @Element(name = "action", required = false)
    private EMouseToggleComboAction action;

    public MouseToggleComboAction() {
        super();
        action = EMouseToggleComboAction.mouse_toggle;
        setType(ComboActionType.mouse_toggle);
    }

    @Override
    public void copyTo(ComboAction cb) {
        MouseToggleComboAction item = (MouseToggleComboAction) cb;
        item.setAction(action);
    }

    @Override
    public String getText() {
        switch (action) {
            case mouse_left:
                return Localization.getString("widget_edit_combo_mbt_left");
            case mouse_right:
                return Localization.getString("widget_edit_combo_mbt_right");
            default:
                return Localization.getString("widget_edit_combo_mbt_switch");
        }
    }

    @Override
    public String getTitle() {
        return Localization.getString("widget_edit_combo_mbt_icaption");
    }

    @Override
    public String getIconID() {
        return "combo_mouse";
    }

    public EMouseToggleComboAction getAction() {
        return action;
    }

    public void setAction(EMouseToggleComboAction action) {
        this.action = action;
    }

    @Override
    public ImageViewerItem getImageViewerItem() {
        return null;
    }
}
