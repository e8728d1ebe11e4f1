package fentenix.mapper;

/**
 * How a stick, the hat or the tilt is used: not at all, as direction keys, as the emulated
 * two-axis joystick, or as the mouse.
 */
public enum MapperControlType {
    none,
    keypad,
    twoAxis,
    mouse
}
