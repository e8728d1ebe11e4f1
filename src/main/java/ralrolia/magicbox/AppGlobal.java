package ralrolia.magicbox;

import android.content.Intent;

import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.controls.ImageViewerItem;
import fentenix.core.EmuManager;
import fentenix.layout.widgets.WidgetType;

/**
 * The app's side of Global: the same static context, paths and flags, plus app helpers.
 */
public class AppGlobal extends Global {

    /** Picker items for the widgets of the layout in play. */
    public static void addAvailableMappings(List<ImageViewerItem> items, WidgetType[] allowed, boolean withFolders) {
        addAvailableMappings(EmuManager.getCurrentLayout(), items, allowed, withFolders, null);
    }

    public static void shareFile(AndroidFile file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, file.getUri());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
