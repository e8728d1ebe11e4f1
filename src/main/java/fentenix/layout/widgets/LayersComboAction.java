/*
 * A combo action that shows, hides or toggles a set of layers. The layer IDs and the action are
 * saved to XML, while the resolved Layer objects live only in memory. A new instance defaults to
 * show with empty lists.
 */
package fentenix.layout.widgets;

import java.util.ArrayList;
import java.util.List;

import fentenix.controls.ImageViewerItem;
import fentenix.core.Theme;
import fentenix.layout.Layer;
import fentenix.locales.Localization;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LayersComboAction", strict = false)
public class LayersComboAction extends ComboAction {
    /**
     * Not annotated, so it is never serialized; it must be filled in separately from layersID.
     */
    public List<Layer> layers;
    @Element(name = "action", required = false)
    private ELayersComboAction action;
    @ElementList(name = "layersID", required = false)
    public List<String> layersID;

    public LayersComboAction() {
        super();
        action = ELayersComboAction.show;
        layersID = new ArrayList<>();
        layers = new ArrayList<>();
        setType(ComboActionType.layers);
    }

    @Override
    public void copyTo(ComboAction cb) {
        LayersComboAction item = (LayersComboAction) cb;
        item.layers.clear();
        item.layersID.clear();
        for (String sc : layersID) {
            item.layersID.add(sc);
        }
        for (Layer c : layers) {
            item.layers.add(c);
        }
        item.setAction(action);
    }

    @Override
    public String getText() {
        // An empty ID list reads as "not set" whatever the action; an action outside the three
        // cases gives an empty string.
        if (layersID.size() == 0) {
            return Localization.getString("common_notset");
        } else {
            switch (action) {
                case show:
                    return Localization.getString("widget_edit_combo_gp_materialize");
                case hide:
                    return Localization.getString("widget_edit_combo_gp_vanish");
                case toggle:
                    return Localization.getString("widget_edit_combo_gp_switch");
            }
        }
        return "";
    }

    @Override
    public String getTitle() {
        return Localization.getString("common_layers");
    }

    @Override
    public ImageViewerItem getImageViewerItem() {
        // Checks the resolved layers rather than the IDs, so IDs that are not yet resolved give no
        // image.
        if (layers.size() == 0) {
            return null;
        }
        ImageViewerItem i = new ImageViewerItem();
        i.setThemeID("settings2");
        i.setBackgroundResourceID(Theme.get("empty"));
        return i;
    }

    @Override
    public String getIconID() {
        return "combo_layers";
    }

    public ELayersComboAction getAction() {
        return action;
    }

    public void setAction(ELayersComboAction action) {
        this.action = action;
    }
}
