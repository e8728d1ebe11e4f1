package ralrolia.magicbox;

import android.content.Context;
import android.util.AttributeSet;

import fentenix.controls.ImageView;

/**
 * Image view that copies its current image matrix into the public nine-element array after every
 * layout pass, where other code can read scale and translation.
 */
public class GalleryView extends ImageView {
    public float[] matrix = new float[9];

    public GalleryView(Context context) {
        super(context);
    }

    public GalleryView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public GalleryView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The same array is refilled on each layout rather than reallocated, so its values hold
        // the latest pass.
        getImageMatrix().getValues(matrix);
    }
}
