/*
 * Names the input modes; each mode's code() returns its own constant.
 */
package fentenix.gui_modes;

public enum Mode {
    play,
    design,
    boundary,
    findPoint,
    aspect,
    zoom,
    findPixel
}
