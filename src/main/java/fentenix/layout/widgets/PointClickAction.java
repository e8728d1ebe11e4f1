package fentenix.layout.widgets;

/**
 * Mouse event sent at a target point: a click (down then up), a move, or only a down or an up.
 */
public enum PointClickAction {
    click,
    move,
    down,
    up
}
