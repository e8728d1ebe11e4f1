/*
 * Four video scaling modes; the toolbar steps through them in its own order.
 */
package fentenix.graphics;

public enum VideoScaleMode {
	fit_screen,
	fullscreen,
	custom,
	original
}
