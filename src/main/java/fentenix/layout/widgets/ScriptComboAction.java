/*
 * A combo action that runs a layout script. It saves only scriptID to XML and keeps the resolved
 * LayoutScript in memory for labels and copies.
 */
package fentenix.layout.widgets;

import fentenix.controls.ImageViewerItem;
import fentenix.core.LayoutScript;
import fentenix.locales.Localization;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ScriptComboAction", strict = false)
public class ScriptComboAction extends ComboAction {
    @Element(name = "scriptID", required = false)
    public String scriptID;
    public LayoutScript script;

    public ScriptComboAction() {
        super();
        setType(ComboActionType.script);
    }

    @Override
    public String getText() {
        if (script == null) {
            return Localization.getString("common_notset");
        }
        return script.name;
    }

    @Override
    public String getTitle() {
        return Localization.getString("common_script");
    }

    @Override
    public String getIconID() {
        return "combo_script";
    }

    @Override
    public void copyTo(ComboAction combo) {
        super.copyTo(combo);
        ScriptComboAction item = (ScriptComboAction) combo;
        item.scriptID = scriptID;
        item.script = script;
    }

    public void setScript(LayoutScript script) {
        // The script must not be null; its code becomes the saved ID, keeping both fields in step.
        this.scriptID = script.code;
        this.script = script;
    }

    @Override
    public ImageViewerItem getImageViewerItem() {
        return null;
    }
}
