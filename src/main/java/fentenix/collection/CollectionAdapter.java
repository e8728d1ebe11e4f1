/*
 * Fills the collection grid from a list of CollectionItem, whose size is set per cell by
 * setItemsSize. getView sizes each recycled cell, decodes the avatar at cell size, or shows the
 * folder or file theme image, and shows the check box only in selection mode.
 */
package fentenix.collection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.R;
import fentenix.controls.ImageSize;
import fentenix.controls.ImageView;

/**
 * Grid cells of the collection: avatar (or the folder image), name and, in edit mode, the
 * selection box. Keeps its own list of the shown items.
 */
class CollectionAdapter extends ArrayAdapter<CollectionItem> {

    /**
     * Edge length of the image and the width of the label; 0 until setItemsSize runs.
     */
    public int itemSizeInPx;
    private boolean selection = false;
    private final LayoutInflater inflater;

    public CollectionAdapter(Context context, int resource, List<CollectionItem> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Sets the cell size and returns the right padding the grid needs: the room of the help button,
     * which lies over the grid's right edge.
     */
    public int setItemsSize(ImageSize size) {
        // The predefined size comes from a dimension resource; any other size converts itself to
        // pixels.
        if (size == ImageSize.predefined)
            itemSizeInPx = (int) getContext().getResources().getDimension(R.dimen.imgviewer_itemsize);
        else
            itemSizeInPx = size.getInPixels();
        // The context must be the activity that holds the collection_help view.
        ViewGroup.MarginLayoutParams help = (ViewGroup.MarginLayoutParams)
                ((Activity) getContext()).findViewById(R.id.collection_help).getLayoutParams();
        // The padding is the help button's width plus both side margins, e.g. 8 + 48 + 8 = 64 px.
        return help.leftMargin + help.width + help.rightMargin;
    }

    public void setItems(List<CollectionItem> items) {
        // Notification is off so that clear and addAll do not each trigger a redraw. Turning it
        // back on does not notify either, so the caller has to call notifyDataSetChanged.
        setNotifyOnChange(false);
        clear();
        addAll(items);
        setNotifyOnChange(true);
    }

    /**
     * Only sets the flag; the check boxes change when the grid next binds its cells.
     */
    public void enableSelection(boolean enable) {
        selection = enable;
    }

    public boolean isSomethingSelected() {
        for (int i = 0; i < getCount(); i++)
            if (getItem(i).isChecked) return true;
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled cell keeps the state of the item it showed before, so every field below is
        // set again on each call.
        if (view == null)
            view = inflater.inflate(R.layout.collection_item, parent, false);

        CollectionItem item = getItem(position);
        ImageView image = (ImageView) view.findViewById(R.id.collection_item_image);
        TextView text = (TextView) view.findViewById(R.id.collection_item_text);
        CheckBox check = (CheckBox) view.findViewById(R.id.collection_item_select);

        image.getLayoutParams().width = itemSizeInPx;
        image.getLayoutParams().height = itemSizeInPx;
        text.getLayoutParams().width = itemSizeInPx;
        text.setText(item.getDescription());

        Bitmap avatar = null;
        if (item.isFolder())
            image.setThemeImage("folder");
        else {
            // The avatar lives at gamesDataPath/<ID>/<avatar>.
            AndroidFile file = new AndroidFile(Global.gamesDataPath, item.getID() + "/" + item.getAvatar());
            // The name check comes before exists(), so a missing avatar name never touches the
            // file system.
            if (item.getAvatar() != null && !item.getAvatar().isEmpty() && file.exists())
                avatar = Global.decodeFile(file, itemSizeInPx);
            if (avatar != null)
                image.setImageBitmap(avatar);
            else
                image.setThemeImage("file");
        }

        check.setVisibility(selection ? View.VISIBLE : View.GONE);
        // The checked state comes from the item, not the view, so scrolling keeps each item's
        // selection.
        check.setChecked(item.isChecked);
        return view;
    }
}
