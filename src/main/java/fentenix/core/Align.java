/*
 * Horizontal placement values; ToolBarItem keeps one as its alignment field.
 */
package fentenix.core;

public enum Align {
    left,
    middle,
    right
}
