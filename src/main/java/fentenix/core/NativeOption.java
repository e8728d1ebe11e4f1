package fentenix.core;

/**
 * Options the running core takes at once. The ordinal is the option number the core receives,
 * so new options go at the end.
 */
public enum NativeOption {
    cycles,
    frameskip,
    unlockSpeed
}
