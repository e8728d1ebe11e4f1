/*
 * What NonLayoutComboAction does to its widgets' nonLayout flag; default set_or_unset_nonlayout.
 */
package fentenix.layout.widgets;

public enum ENonLayoutComboAction {
    set_nonlayout,
    unset_nonlayout,
    set_or_unset_nonlayout
}
