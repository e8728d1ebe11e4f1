/*
 * Shows the collection in an image grid and walks its folder tree. parents is a stack of the lists
 * left behind by opening folders, current is the list on screen, and fill rebuilds the grid from
 * current. A tap on a folder pushes and descends; a tap on a game goes to the listener, whose
 * result is passed back to the viewer; Back pops one level.
 */
package fentenix.core;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.collection.CollectionConfig;
import fentenix.collection.CollectionFolder;
import fentenix.collection.CollectionItem;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;

/**
 * Lets the user pick a game of the collection: folders open on tap, Back leaves them.
 */
public class CollectionBrowser extends ImageViewer {

    private final List<List<CollectionItem>> parents = new ArrayList<List<CollectionItem>>();
    private List<CollectionItem> current;
    private CollectionBrowserListener listener;

    public CollectionBrowser(Context context, CollectionConfig config) {
        super(context);
        setCaption("common_games");
        customImagesPath = Global.gamesDataPath;
        current = config.items;
        fill();

        setOnImageViewerEventListener(new ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem picked) {
                CollectionItem item = (CollectionItem) picked.getTag();
                if (item.isFolder()) {
                    parents.add(current);
                    current = ((CollectionFolder) item).items;
                    fill();
                    return false;
                }
                // With no listener set, a picked game returns true.
                return listener == null || listener.onPick(item);
            }
        });
    }

    public void setOnCollectionBrowserListener(CollectionBrowserListener listener) {
        this.listener = listener;
    }

    private void fill() {
        List<ImageViewerItem> list = new ArrayList<ImageViewerItem>();
        for (CollectionItem item : current) {
            ImageViewerItem entry;
            String avatar = item.getID() + "/" + item.getAvatar();
            // A game whose avatar file exists at ID/avatar under the data path, e.g. 12/cover.png,
            // shows that file. Folders, and games without that file, use the theme's folder or
            // file image, with the item ID as the entry name.
            if (!item.isFolder() && new AndroidFile(Global.gamesDataPath, avatar).exists())
                entry = new ImageViewerItem(null, avatar, item.getDescription(), Color.WHITE, true);
            else
                entry = new ImageViewerItem(item.isFolder() ? "folder" : "file", item.getID(), item.getDescription());
            entry.setTag(item);
            list.add(entry);
        }
        initAdapter(list);
    }

    @Override
    protected boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Inside a folder Back is consumed on both down and up, but the level is popped only on
        // up, so one press leaves exactly one level. At the root the key goes on to the viewer.
        if (keyCode == KeyEvent.KEYCODE_BACK && parents.size() > 0) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                current = parents.remove(parents.size() - 1);
                fill();
            }
            return true;
        }
        return super.onKeyEvent(keyCode, event);
    }
}
