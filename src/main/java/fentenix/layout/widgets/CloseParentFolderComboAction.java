/*
 * Defines a combo step that, when its combo runs, hides the enclosing folder dialog if the combo
 * sits in one; it has no settings of its own and supplies no image item.
 */
package fentenix.layout.widgets;

import fentenix.controls.ImageViewerItem;
import fentenix.locales.Localization;

import org.simpleframework.xml.Root;

@Root(name = "CloseParentFolderComboAction", strict = false)
public class CloseParentFolderComboAction extends ComboAction {
    public CloseParentFolderComboAction() {
        this.setType(ComboActionType.close_parent_folder);
    }

    @Override
    public String getText() {
        return Localization.getString("common_close");
    }

    @Override
    public String getTitle() {
        return Localization.getString("widget_edit_combo_ctb_icaption");
    }

    @Override
    public String getIconID() {
        return "combo_closebag";
    }

    @Override
    public void copyTo(ComboAction action) {

    }

    @Override
    public ImageViewerItem getImageViewerItem() {
        return null;
    }
}
