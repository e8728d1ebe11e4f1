/*
 * Two states a combo can be in: closed or executing.
 */
package fentenix.layout.widgets;

public enum ComboState {
    closed,
    executing
}
