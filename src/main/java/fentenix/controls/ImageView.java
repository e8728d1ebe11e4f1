package fentenix.controls;

import android.content.Context;
import android.util.AttributeSet;

import fentenix.core.Theme;

/**
 * Image view that can show an image of the current theme by its key.
 */
public class ImageView extends android.widget.ImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setThemeImage(String themeID) {
        setImageResource(Theme.get(themeID));
    }
}
