package fentenix.layout.widgets;

/**
 * Kind of a widget. none marks widgets that are not part of a layout, like the built-in keyboard.
 */
public enum WidgetType {
    none,
    key,
    touch_action,
    looper,
    dpad,
    mouse_type,
    folder,
    point_click,
    special,
    combo,
    walkthrough,
    journal,
    zoom,
    dungeon
}
