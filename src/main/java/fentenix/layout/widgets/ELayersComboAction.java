/*
 * Three choices, show, hide or toggle, for a layers combo step.
 */
package fentenix.layout.widgets;

public enum ELayersComboAction {
    show,
    hide,
    toggle
}
