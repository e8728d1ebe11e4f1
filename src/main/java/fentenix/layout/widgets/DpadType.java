/*
 * Modes of the dpad widget, stored by VirtualDpad and passed to its pad.
 */
package fentenix.layout.widgets;

public enum DpadType {
    eight_way,
    four_way,
    native_two_axis,
    mouse_abs
}
