package fentenix.gestures;

import java.util.ArrayList;
import java.util.List;

import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.layout.widgets.Widget;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Swipe gestures of a layout: one item per direction, each starting its widget.
 */
@Root(name = "swipes", strict = false)
public class Swipes {

    /**
     * What happens to the mouse when a swipe ends where it started.
     */
    public enum AfterSwipeAction {
        move_mouse,
        move_mouse_and_click
    }

    @Element(name = "enabled", required = false)
    private boolean enabled = false;

    @ElementList(name = "items", required = false)
    public List<SwipeItem> items = new ArrayList<SwipeItem>();

    /**
     * The swipe that ran last, so the end of the touch can release a key it left pressed.
     */
    public SwipeItem lastSwipe;

    /**
     * Resolves the stored widget IDs in the current layout. IDs that are not found there are
     * kept, since they may belong to another layout.
     */
    public void init() {
        lastSwipe = null;
        for (SwipeItem item : items) {
            Widget widget = EmuManager.findWidgetByName(item.getWidgetID());
            if (widget != null)
                item.setWidget(widget);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public SwipeItem getSwipeItem(Direction direction) {
        for (SwipeItem item : items) {
            if (item.getDirection() == direction)
                return item;
        }
        return null;
    }

    /**
     * Unbinds a deleted widget from every swipe.
     */
    public void unSwipeWidget(Widget widget) {
        for (SwipeItem item : items) {
            if (item.getWidget() == widget || (item.getWidgetID() != null && item.getWidgetID().equals(widget.getName())))
                item.setWidget(null);
        }
    }
}
