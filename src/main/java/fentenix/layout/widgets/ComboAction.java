package fentenix.layout.widgets;

import fentenix.controls.ImageViewerItem;
import fentenix.locales.Localization;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One step of a combo. Subclasses set their type in the constructor; the XML keeps the subclass
 * name, so the type itself is not stored. name identifies the action inside its combo.
 */
@Root(name = "ComboAction", strict = false)
public abstract class ComboAction {
    @Element(name = "name", required = false)
    public String name;

    private ComboActionType type;

    public ComboAction() {
    }

    public ComboActionType getType() {
        return type;
    }

    public void setType(ComboActionType type) {
        this.type = type;
    }

    /**
     * Copies the action's data into another action of the same class. The name is not copied,
     * since each action keeps its own.
     */
    public void copyTo(ComboAction action) {
        action.type = type;
    }

    /**
     * Title shown by the combo editor: the localized name of the action type.
     */
    public String getTitle() {
        return Localization.getString("combo_action_" + type.name());
    }

    /**
     * Detail text of the action; actions without their own detail show their title.
     */
    public String getText() {
        return getTitle();
    }

    public String getIconID() {
        return "combo_" + type.name();
    }

    /**
     * Image shown next to the action, or null when the action has none.
     */
    public ImageViewerItem getImageViewerItem() {
        return null;
    }
}
