package fentenix.mouse;

/**
 * How touches drive the emulated mouse. none is also the "no temporary override" value of
 * EmuManager.
 */
public enum MouseType {
    none,
    disabled,
    absolute,
    relative,
    physical
}
