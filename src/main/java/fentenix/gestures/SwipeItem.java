/*
 * XML-persisted settings for one swipe gesture bound to a layout widget: its direction, the action
 * after the swipe, an enabled flag and the key-up-on-next-touch flag. Only the widget ID is saved.
 * The Widget reference exists only at runtime and has to be attached through setWidget or the
 * four-argument constructor before isSwipeAllowed can return true. setWidget keeps widgetID equal
 * to the widget's name, which the other setters do not enforce.
 */
package fentenix.gestures;

import fentenix.core.Direction;
import fentenix.layout.widgets.Widget;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "swipeitem", strict = false)
public class SwipeItem {

    /**
     * This key is what ties a loaded item back to its widget. After deserialization it is filled
     * in while widget is still null.
     */
    @Element(name = "widgetID", required = false)
    private String widgetID;

    /**
     * Not annotated, so it is never written to XML.
     */
    private Widget widget;

    @Element(name = "direction", required = false)
    private Direction direction = Direction.none;

    @Element(name = "after_swipe", required = false)
    private Swipes.AfterSwipeAction after_swipe = Swipes.AfterSwipeAction.move_mouse_and_click;

    @Element(name = "enabled", required = false)
    private boolean enabled = false;

    @Element(name = "key_up_on_next_touch", required = false)
    private boolean key_up_on_next_touch = false;


    public SwipeItem() {
    }

    public SwipeItem(String widgetID, Direction direction, boolean enabled) {
        this.widgetID = widgetID;
        this.direction = direction;
        this.enabled = enabled;
    }

    /**
     * Unlike setWidget, this constructor does not make widgetID match widget.getName().
     */
    public SwipeItem(String widgetID, Direction direction, boolean enabled, Widget widget) {
        this.widgetID = widgetID;
        this.direction = direction;
        this.enabled = enabled;
        this.widget = widget;
    }

    public String getWidgetID() {
        return widgetID;
    }

    /**
     * Changes only the ID and leaves any attached widget in place, so the two can disagree.
     */
    public void setWidgetID(String widgetID) {
        this.widgetID = widgetID;
    }

    public Widget getWidget() {
        return widget;
    }

    public void setWidget(Widget widget) {
        // Clearing the widget also clears its ID, so no stale ID is persisted.
        if (widget == null) {
            this.widget = null;
            this.widgetID = null;
        } else {
            this.widget = widget;
            this.widgetID = widget.getName();
        }
    }


    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Requires both the flag and an attached widget. A freshly deserialized item therefore returns
     * false even when enabled is true.
     */
    public boolean isSwipeAllowed() {
        return (this.enabled) && (this.widget != null);
    }

    public Swipes.AfterSwipeAction getAfterSwipe() {
        return after_swipe;
    }

    public void setAfterSwipe(Swipes.AfterSwipeAction afterSwipe) {
        this.after_swipe = afterSwipe;
    }

    public boolean isKeyUpOnNextTouch() {
        return key_up_on_next_touch;
    }

    public void setKeyUpOnNextTouch(boolean key_up_on_next_touch) {
        this.key_up_on_next_touch = key_up_on_next_touch;
    }


    /**
     * Copies every field, and the widget reference is shared rather than duplicated. A null target
     * is ignored.
     */
    public void copyTo(SwipeItem item) {
        if (item == null) return;

        item.widgetID = widgetID;
        item.direction = direction;
        item.after_swipe = after_swipe;
        item.enabled = enabled;
        item.key_up_on_next_touch = key_up_on_next_touch;
        item.widget = widget;
    }

}
