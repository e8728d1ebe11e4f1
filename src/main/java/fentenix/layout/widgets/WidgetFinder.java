package fentenix.layout.widgets;

import java.util.List;

import fentenix.core.EmuManager;
import fentenix.layout.Layer;
import fentenix.layout.Layout;

/**
 * Walks the widgets of the layout and hands those of the wanted types to a listener.
 */
public class WidgetFinder {

    public interface WidgetFinderEventListener {
        /**
         * Returns true to stop the search at this widget.
         */
        boolean onFind(Widget widget);
    }

    private WidgetFinderEventListener listener;

    public void setOnWidgetFinderEventListener(WidgetFinderEventListener listener) {
        this.listener = listener;
    }

    /**
     * types lists the wanted widget types, an empty array means all. inFolders also walks the
     * members of folders, allLayouts every layout of the game instead of the current one. Returns
     * the widget the listener stopped at, or null.
     */
    public Widget get(WidgetType[] types, boolean inFolders, boolean allLayouts) {
        if (allLayouts) {
            for (Layout layout : EmuManager.getLayouts()) {
                Widget found = find(layout, types, inFolders);
                if (found != null)
                    return found;
            }
            return null;
        }
        return find(EmuManager.getCurrentLayout(), types, inFolders);
    }

    public Widget find(Layout layout, WidgetType[] types, boolean inFolders) {
        for (Layer layer : layout.layers) {
            Widget found = find(layer.widgets, types, inFolders);
            if (found != null)
                return found;
        }
        return null;
    }

    private Widget find(List<Widget> widgets, WidgetType[] types, boolean inFolders) {
        for (Widget widget : widgets) {
            if (isWanted(widget, types) && listener.onFind(widget))
                return widget;
            if (inFolders && widget.getType() == WidgetType.folder) {
                Widget found = find(((Folder) widget).getWidgets(), types, false);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private boolean isWanted(Widget widget, WidgetType[] types) {
        if (types.length == 0)
            return true;
        for (WidgetType type : types) {
            if (widget.getType() == type)
                return true;
        }
        return false;
    }
}
