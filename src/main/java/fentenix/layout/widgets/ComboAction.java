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

    // The next four are the @Override targets of first-commit actions (Layers, Script, MouseToggle,
    // CloseParentFolder); nothing calls them, but without them those files do not compile.
    public String getTitle() {
        return Localization.getString("combo_action_" + type.name());
    }

    public String getText() {
        return getTitle();
    }

    public String getIconID() {
        return "combo_" + type.name();
    }

    public ImageViewerItem getImageViewerItem() {
        return null;
    }
}
