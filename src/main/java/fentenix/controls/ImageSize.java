package fentenix.controls;

import fentenix.Global;

/**
 * Size steps of the picture grids (collection, file browser, image viewer).
 */
public enum ImageSize {
    predefined(96),
    very_small(48),
    small(72),
    small_medium(84),
    medium(112),
    large(144);

    private final int dp;

    ImageSize(int dp) {
        this.dp = dp;
    }

    /** Size of one picture in pixels. */
    public int getInPixels() {
        return Global.DensityToPixels(dp);
    }
}
