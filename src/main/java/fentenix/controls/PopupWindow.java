package fentenix.controls;

import android.view.View;

/**
 * The framework's popup window, made with its content view and size.
 */
public class PopupWindow extends android.widget.PopupWindow {

    public PopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }
}
