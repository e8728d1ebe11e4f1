package fentenix.core;

/**
 * What a pixel trigger does: nothing, a key press, or start a (combo) widget.
 */
public enum PixelTriggerActionType {
    none,
    key,
    widget
}
