package fentenix.controls;

import android.view.ViewGroup;
import android.view.View;

/**
 * Popup that holds a toolbar's main view, sized to its content.
 */
public class ToolBarPopupWindow extends PopupWindow {

    public ToolBarPopupWindow(View content) {
        super(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
