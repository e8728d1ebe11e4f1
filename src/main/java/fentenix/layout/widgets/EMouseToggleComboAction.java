/*
 * Choices for a mouse-toggle combo step: left, right or toggle.
 */
package fentenix.layout.widgets;

public enum EMouseToggleComboAction {
    mouse_left,
    mouse_right,
    mouse_toggle
}
