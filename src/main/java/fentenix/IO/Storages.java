/*
 * Builds and caches the list of storages the app can offer and lets the user pick one in an
 * ImageViewer. For each volume, init adds a root entry and then the app's private folder on it. If
 * a games path is set, a "<games>" entry follows. getStorages rebuilds the list when
 * Global.gamesPath differs from the path it was last built with. The two onDrivePick methods copy
 * the given list, may add a SAF entry, and report the chosen StorageInfo to the listener.
 */
package fentenix.IO;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;

/**
 * The storages of the device: the shared storage, removable volumes, the app's private folders
 * and the games folder (code "<games>", a folder or a SAF tree). diskTitle holds a localization
 * key (or a text), resolved when shown.
 */
public class Storages {

    public interface onDrivePickListener {
        void onPick(StorageInfo storage);
    }

    /**
     * The cached list; null until init runs or after reset.
     */
    private static List<StorageInfo> storages;
    /**
     * The games path the cached list was built with, compared by getStorages to decide whether to
     * rebuild.
     */
    private static String gamesPathOfList;

    public static void init() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        storages = list;
        gamesPathOfList = Global.gamesPath;

        // Index 0 is the primary shared storage. Entries for volumes that are not available are
        // null and get skipped.
        File[] privateDirs = Global.context.getExternalFilesDirs(null);
        for (int i = 0; i < privateDirs.length; i++) {
            if (privateDirs[i] == null) continue;
            String privatePath = privateDirs[i].getAbsolutePath();
            int j = privatePath.indexOf("/Android/data/");
            // Secondary volumes are found by cutting at "/Android/data/":
            // ".../XXXX-XXXX/Android/data/<package>/files" gives ".../XXXX-XXXX". If that marker
            // is missing, the private folder itself is used.
            String rootPath = i == 0 ? Environment.getExternalStorageDirectory().getAbsolutePath()
                    : (j == -1 ? privatePath : privatePath.substring(0, j));

            StorageInfo root = new StorageInfo();
            root.path = rootPath;
            // Codes follow the volume index, so the second volume gives "<sdcard1>" and
            // "<private1>".
            root.code = i == 0 ? "<internal>" : "<sdcard" + i + ">";
            root.diskTitle = i == 0 ? "common_disk_internal" : "common_disk_sdcard";
            root.isRoot = true;
            list.add(root);
            root.readOnly = !isDirWriteable(new AndroidFile(rootPath));

            StorageInfo own = new StorageInfo();
            own.path = privatePath;
            own.code = "<private" + i + ">";
            own.diskTitle = "common_disk_private";
            own.isPrivate = true;
            list.add(own);
            // The private folder is created before the write test, so a folder that did not exist
            // yet is not reported read-only.
            privateDirs[i].mkdirs();
            own.readOnly = !isDirWriteable(new AndroidFile(privatePath));
        }

        if (Global.gamesPath != null && !Global.gamesPath.isEmpty()) {
            StorageInfo games = new StorageInfo();
            games.isSAF = Global.gamesPath.startsWith("content://");
            // A SAF tree is kept as the document URI of its root, so "<games>/X" names a document.
            games.path = games.isSAF ? new AndroidFile(Global.gamesPath).getAbsolutePath() : Global.gamesPath;
            games.code = "<games>";
            games.diskTitle = "common_games";
            list.add(games);
            // The write test uses the stored games path, not the converted path.
            games.readOnly = !isDirWriteable(new AndroidFile(Global.gamesPath));
        }
    }

    /** The list is built again on next use. */
    public static void reset() {
        storages = null;
    }

    public static List<StorageInfo> getStorages() {
        // getDriveByCode below rebuilds only when no list exists, while this method also rebuilds
        // after the games path changes.
        if (storages == null || (Global.gamesPath != null && !Global.gamesPath.equals(gamesPathOfList)))
            init();
        return storages;
    }

    public static StorageInfo getDriveByCode(String code) {
        if (storages == null) init();
        for (StorageInfo storage : storages)
            if (code.equals(storage.code)) return storage;
        return null;
    }

    public static List<StorageInfo> getWriteableStorages() {
        List<StorageInfo> result = new ArrayList<StorageInfo>();
        for (StorageInfo storage : getStorages())
            if (!storage.readOnly) result.add(storage);
        return result;
    }

    /** Writable storages visible to every app: not private, not a SAF tree. */
    public static List<StorageInfo> getWritablePublicStorages() {
        List<StorageInfo> result = new ArrayList<StorageInfo>();
        for (StorageInfo storage : getStorages())
            if (!storage.readOnly && !storage.isPrivate && !storage.isSAF) result.add(storage);
        return result;
    }

    public static boolean isDirWriteable(AndroidFile dir) {
        return dir.isDirWriteable();
    }

    /** Folders of other apps, which Android 11+ keeps closed even with storage permissions. */
    public static boolean isRestrictedPath(String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        // The parent of the app's files folder is the app's own folder, e.g.
        // ".../Android/data/<package>", and it stays open to the app.
        String own = Global.context.getExternalFilesDir(null).getParentFile().getAbsolutePath();
        if (path.startsWith(own)) return false;
        // This is a substring test, so any path containing these folders counts, at any depth.
        return path.contains("/Android/data") || path.contains("/Android/obb");
    }

    public static void onDrivePick(Context context, onDrivePickListener listener) {
        // Shows every storage, without a SAF entry, with the default caption, and without
        // auto-picking a single entry.
        onDrivePick(context, false, getStorages(), null, false, false, listener);
    }

    /**
     * Lets the user pick one of the drives. addSAF adds an entry for the system folder picker
     * (isSAF, no path), first when safFirst. With pickSingle a list of one is picked at once.
     */
    public static void onDrivePick(Context context, boolean addSAF, List<StorageInfo> drives, String caption,
                                   boolean safFirst, boolean pickSingle, final onDrivePickListener listener) {
        // Works on a copy, so the added SAF entry never lands in the caller's or the cached list.
        final List<StorageInfo> list = new ArrayList<StorageInfo>(drives);
        if (addSAF) {
            StorageInfo saf = new StorageInfo();
            saf.diskTitle = "common_public_storage";
            saf.isSAF = true;
            if (safFirst) list.add(0, saf);
            else list.add(saf);
        }
        // With pickSingle and only one entry, the listener is called at once and no viewer is
        // shown.
        if (pickSingle && list.size() == 1) {
            listener.onPick(list.get(0));
            return;
        }

        ImageViewer viewer = new ImageViewer(context);
        viewer.setCaption(caption == null ? "common_choose" : caption);
        viewer.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter() {
            @Override
            public boolean onSet(List<ImageViewerItem> items) {
                for (int i = 0; i < list.size(); i++) {
                    StorageInfo storage = list.get(i);
                    // The icon is chosen in order: read-only first, then private, then SAF, then a
                    // plain storage.
                    String theme = storage.readOnly ? "sdcard_disabled"
                            : storage.isPrivate ? "sdcard_private"
                            : storage.isSAF ? "sdcard_user" : "sdcard";
                    // The item name is the list index as text, which onPick parses back to find
                    // the storage.
                    items.add(new ImageViewerItem(theme, "" + i, storage.diskTitle));
                }
                return true;
            }
        });
        viewer.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem item) {
                listener.onPick(list.get(Integer.parseInt(item.getName())));
                return true;
            }
        });
        viewer.show();
    }
}
