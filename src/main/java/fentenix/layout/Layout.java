package fentenix.layout;

import java.util.ArrayList;
import java.util.List;

import fentenix.core.PixelTrigger;
import fentenix.gestures.DoubleTapItem;
import fentenix.gestures.LongPressItem;
import fentenix.gestures.Swipes;
import fentenix.gestures.TwoPointTapItem;
import fentenix.layout.widgets.Widget;
import fentenix.locales.Localization;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One touch layout of a game: its layers from bottom to top, its gestures and its pixel triggers.
 * After init the last layer is the reserved layer, which holds what the app shows on top of
 * everything (open folders in play mode, the built-in keyboard) and is never saved.
 */
@Root(name = "layout", strict = false)
public class Layout {

    public List<Layer> layers = new ArrayList<Layer>();

    public Layer reservedLayer;

    /**
     * Index of the topmost visible modal layer, -1 when there is none.
     */
    public int currentModalLayerIndex = -1;

    @Element(name = "swipes", required = false)
    public Swipes swipes;

    @ElementList(name = "triggers", required = false)
    public List<PixelTrigger> triggers = new ArrayList<PixelTrigger>();

    @Element(name = "triggersEnabled", required = false)
    public boolean triggersEnabled = true;

    @Element(name = "twoPointTap", required = false)
    public TwoPointTapItem twoPointTap;

    @Element(name = "dblTap", required = false)
    public DoubleTapItem dblTap;

    @Element(name = "longpress", required = false)
    public LongPressItem longpress;

    /**
     * Set when layers were added, deleted or reordered: draw then rebuilds its list of layers, as Layer does
     * with its widgets, so the drawing thread never walks the list that the UI thread changes.
     */
    public boolean edited = true;
    private final List<Layer> drawings = new ArrayList<Layer>();

    /**
     * Serialization getter: the layers that are saved, without the reserved layer.
     */
    @ElementList(name = "layers", required = false)
    public List<Layer> getLayers() {
        List<Layer> list = new ArrayList<Layer>();
        for (Layer layer : layers) {
            if (layer.serializeToXml)
                list.add(layer);
        }
        return list;
    }

    @ElementList(name = "layers", required = false)
    public void setLayers(List<Layer> value) {
        layers = value;
    }

    /**
     * Makes sure there is a layer to edit, appends the reserved layer once and inits every layer
     * with its widgets.
     */
    public void init() {
        if (layers.size() == 0)
            layers.add(new Layer(Localization.getString("layout_default_layer")));

        if (reservedLayer == null) {
            reservedLayer = new Layer("");
            reservedLayer.serializeToXml = false;
            layers.add(reservedLayer);
        }

        for (Layer layer : layers)
            layer.init(this);

        updateModalIndex();
    }

    public void updateModalIndex() {
        currentModalLayerIndex = -1;
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layer.isVisible && layer.isModal) {
                currentModalLayerIndex = i;
                return;
            }
        }
    }

    public void addLayer(int index, Layer layer) {
        layers.add(index, layer);
        layer.init(this);
        updateModalIndex();
        edited = true;
    }

    /**
     * Removes the layer and disposes its widgets, which unbinds them from combos, swipes, the
     * mapper and the pixel triggers.
     */
    public void deleteLayer(Layer layer) {
        layers.remove(layer);
        // a copy, because each dispose takes its widget off the layer
        for (Widget widget : new ArrayList<Widget>(layer.widgets))
            widget.dispose();
        updateModalIndex();
        edited = true;
    }

    public void reorderLayers(int from, int to) {
        Layer layer = layers.remove(from);
        layers.add(to, layer);
        updateModalIndex();
        edited = true;
    }

    public void setEdited() {
        edited = true;
    }

    public void draw() {
        if (edited) {
            drawings.clear();
            drawings.addAll(layers);
            edited = false;
        }
        for (Layer layer : drawings) {
            if (layer.isVisible)
                layer.draw();
        }
    }

    public void showAllButtons() {
        for (Layer layer : layers)
            layer.showAllButtons();
    }

    /**
     * Hides the widgets of every layer except activator. An activator inside an open folder keeps
     * the folder's panel, so it can be tapped again to show the widgets.
     */
    public void hideAllButtons(Widget activator) {
        Widget keep = activator == null ? null : activator.getTopMostParent();
        for (Layer layer : layers)
            layer.hideAllButtons(keep);
    }
}
