package fentenix.mapper;

/**
 * What a mapped button does: nothing, a key, a widget, the next key of a looper, or a reset of
 * loopers.
 */
public enum MapperProfileItemType {
    none,
    key,
    widget,
    keyLoop,
    keyLoopReset
}
