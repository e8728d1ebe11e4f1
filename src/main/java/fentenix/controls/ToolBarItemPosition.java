package fentenix.controls;

/**
 * Column of a toolbar item: the fixed column or the scrollable one.
 */
public enum ToolBarItemPosition {
    fixed,
    scroll
}
