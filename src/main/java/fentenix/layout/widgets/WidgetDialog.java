package fentenix.layout.widgets;

import fentenix.core.EmuManager;
import fentenix.layout.Layer;

/**
 * A widget shown on demand on top of a layer, like an open folder. It is never written to the
 * layout file: show adds it to parentLayer, hide takes it off again.
 */
public class WidgetDialog extends Widget {
    /**
     * The layer the dialog was added to by show, or null while hidden.
     */
    private Layer shownLayer;

    public WidgetDialog() {
        super();
        generateNewName();
        setType(WidgetType.none);
        serializeToXml = false;
        setNonLayout(true);
    }

    /**
     * Shows the dialog on parentLayer. Showing it again only refreshes it, or moves it when
     * parentLayer has changed since.
     */
    public void show() {
        setNonLayout(false);
        update();
        if (shownLayer != parentLayer) {
            if (shownLayer != null)
                shownLayer.removeWidget(this, false);
            EmuManager.addWidget(parentLayer, this);
            shownLayer = parentLayer;
        }
    }

    public void hide() {
        setNonLayout(true);
        if (shownLayer != null) {
            shownLayer.removeWidget(this, false);
            shownLayer = null;
        }
    }

    public void showAtLocation(int x, int y) {
        setPosition(x, y);
        show();
    }
}
