package fentenix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;

/**
 * Widget images loaded once per game and shared by index. Names starting with "user_" are files
 * of the game's image folder, other names are drawables of the app.
 */
public class BitmapCache {
    private static final List<String> names = new ArrayList<String>();
    private static final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public static void init() {
        for (Bitmap bitmap : bitmaps)
            bitmap.recycle();
        names.clear();
        bitmaps.clear();
    }

    /** Returns the index of the image, loading it when it is not cached yet. */
    public static int add(String resourceName) {
        int index = getCacheIndex(resourceName);
        if (index != -1) return index;
        names.add(resourceName);
        bitmaps.add(load(resourceName));
        return names.size() - 1;
    }

    public static int getCacheIndex(String resourceName) {
        return names.indexOf(resourceName);
    }

    public static Bitmap getBitmap(int index) {
        return bitmaps.get(index);
    }

    private static Bitmap load(String resourceName) {
        Bitmap bitmap = null;
        if (resourceName.startsWith("user_")) {
            AndroidFile file = new AndroidFile(Global.currentGameImagesPath, resourceName);
            if (file.exists()) bitmap = Global.decodeFile(file);
        } else {
            int id = Global.getImageID(resourceName);
            if (id != -1) bitmap = BitmapFactory.decodeResource(Global.context.getResources(), id);
        }
        if (bitmap == null) bitmap = BitmapFactory.decodeResource(Global.context.getResources(), Global.empty_image);
        return bitmap;
    }
}
