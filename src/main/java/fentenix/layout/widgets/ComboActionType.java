/*
 * Kinds of combo step; each constructor sets one, and ComboAction builds localization and icon
 * keys from its name.
 */
package fentenix.layout.widgets;

public enum ComboActionType {
    send_key,
    special,
    mouse_navigation,
    close_parent_folder,
    folder,
    nonlayout,
    layers,
    execute_widget,
    mouse_toggle,
    delay,
    target,
    script
}
