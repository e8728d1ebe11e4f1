/*
 * Shows a grid dialog with one item per key code in KeyCodeInfo.keyCodes, each captioned with that
 * code's DOSBox key text and tagged with a KeyCodeItem for the code. A pick forwards the item's
 * KeyCodeItem to the listener given to setOnKeyCodeListener, if one is set.
 */
package ralrolia.magicbox;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.keyboard.KeyCodeInfo;

/**
 * Grid of the PC keys by name. A tap passes the key to the listener and closes the dialog.
 */
class uiKeyCodesDialog extends ImageViewer {
    private KeyCodeListener event;

    public uiKeyCodesDialog(Context context) {
        super(context);
        itemStyle = ImageViewerItemStyle.style2;
        setCaption("common_key");

        List<ImageViewerItem> items = new ArrayList<ImageViewerItem>();
        for (int code : KeyCodeInfo.keyCodes) {
            // The code's number is kept as the item's text, and the key text comes from
            // getDosboxKeyInfo with its flag false.
            ImageViewerItem item = new ImageViewerItem(null, String.valueOf(code), KeyCodeInfo.getDosboxKeyInfo(code, false));
            item.setResourceID(R.drawable.keycode_button);
            item.setTag(new KeyCodeItem(code));
            items.add(item);
        }
        initAdapter(items);

        setOnImageViewerEventListener(new ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem item) {
                // With no listener set the pick is dropped, but true is still returned.
                if (event != null) event.onPick((KeyCodeItem) item.getTag());
                return true;
            }
        });
    }

    public void setOnKeyCodeListener(KeyCodeListener listener) {
        this.event = listener;
    }
}
