/*
 * Holds the process-wide state as static fields: the context, feature flags, the collection paths
 * and the current game's paths. setCurrentGame derives every per-game path from gamesDataPath, so
 * gamesDataPath has to be set first. The preference helpers all use one private "settings" file,
 * and the image helpers decode through AndroidFile streams. Header reads share the
 * imageHeaderOptions object, which decodeFile reads right after getImageHeaderOptions fills it.
 * context must be set before init, the preference calls or any helper that reaches resources.
 */
package fentenix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.core.ClientProject;
import fentenix.core.EStartProgram;
import fentenix.layout.Layout;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetFinder;
import fentenix.layout.widgets.WidgetType;

/**
 * Application wide state: the running activity, flags, paths of the collection and of the
 * current game, preferences and a few bitmap and XML helpers.
 */
public class Global {

    /**
     * Every preference, resource and system-service call goes through this context.
     */
    public static Context context;
    public static String appName;
    public static boolean isDebuggable;
    public static boolean isDonated;
    public static boolean isAndroidTV;
    /** The app may ask for access to all files (Android 11+), or has it by permission below. */
    public static boolean manageExternalStorage;
    public static boolean cacheFD = true;
    /**
     * -1 matches GlobalConfig's default for the same option.
     */
    public static int threadAffinityCpu = -1;
    public static boolean dungeonRecordingEnabled = false;
    public static EStartProgram startProgram = EStartProgram.main;

    /** The app's icon, shown in the title bars; set by the app. */
    public static int logo;
    public static int empty_image = R.drawable.img_empty;
    public static String defaultBackgroundImage = "img_widget_background";
    public static int widgetSize = 100;
    public static float widgetTextSize = 16;
    /**
     * A single options object is shared by every header read, so each read overwrites the size
     * from the one before.
     */
    public static BitmapFactory.Options imageHeaderOptions = new BitmapFactory.Options();

    /** Registered by the app; lists its drawables for getImageID. */
    public static ClientProject clientProject;
    /**
     * Built lazily on the first getImageID call and kept for the rest of the process.
     */
    private static Map<String, Integer> imageIDs;

    public static String appPath;
    public static String appExportPath;
    public static String appTempPath;
    public static String appThemesPath;
    public static String gamesRootPath;
    public static String gamesDataPath;
    public static String gamesConfigFile;
    public static String gamesLastStartedConfigFile;
    public static String gamesPath;

    public static String currentGameRootPath;
    public static String currentGameConfigFile;
    public static String currentGameTempPath;
    public static String currentGameCachePath;
    public static String currentGameImagesPath;
    public static String currentGameFontsPath;
    public static String currentGameJournalsPath;
    public static String currentGameTriggersPath;
    public static String currentGameScriptsPath;
    public static String currentGameScreenShotsPath;

    public static void init() {
        imageHeaderOptions = new BitmapFactory.Options();
        imageHeaderOptions.inJustDecodeBounds = true;
        // With the rounding in DensityToPixels, 14 dp at density 1.5 gives 21.0 + 0.5 = 21.5,
        // which truncates to 21 px.
        widgetTextSize = DensityToPixels(14);
    }

    /** Reads whether the app declares the all-files access permission. */
    public static void checkFullStorageAccess() {
        // The flag is reset first, so a repeated call cannot keep a true from an earlier run.
        manageExternalStorage = false;
        try {
            // Without GET_PERMISSIONS the requestedPermissions field is not filled. It is null
            // when the app requests no permissions at all.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
                for (String permission : info.requestedPermissions)
                    if (permission.equals("android.permission.MANAGE_EXTERNAL_STORAGE"))
                        manageExternalStorage = true;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the flag stays false.
            e.printStackTrace();
        }
    }

    /** Sets every path of one game, all below gamesDataPath/<ID>/. */
    public static void setCurrentGame(String gameID) {
        // Every per-game path is this root plus one subfolder or file name, so all of a game's
        // data stays under its own ID folder.
        AndroidFile root = new AndroidFile(gamesDataPath, gameID + "/");
        currentGameRootPath = root.getAbsolutePath();
        currentGameConfigFile = new AndroidFile(root, "config.xml").getAbsolutePath();
        currentGameTempPath = new AndroidFile(root, "Temp/").getAbsolutePath();
        currentGameCachePath = new AndroidFile(root, "Temp/").getAbsolutePath();
        currentGameImagesPath = new AndroidFile(root, "Images/").getAbsolutePath();
        currentGameFontsPath = new AndroidFile(root, "Fonts/").getAbsolutePath();
        currentGameJournalsPath = new AndroidFile(root, "Journals/").getAbsolutePath();
        currentGameTriggersPath = new AndroidFile(root, "Triggers/").getAbsolutePath();
        currentGameScriptsPath = new AndroidFile(root, "Scripts/").getAbsolutePath();
        currentGameScreenShotsPath = new AndroidFile(root, "Screenshots/").getAbsolutePath();
    }

    public static void setApplicationPath(String path) {
        appPath = path;
    }

    public static boolean isApplicationPathEmpty() {
        // A blank or whitespace-only path counts as empty as well.
        return appPath == null || appPath.trim().equals("");
    }

    public static void setGamesPath(String path) {
        gamesPath = path;
    }

    public static int DensityToPixels(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // region Preferences
    private static SharedPreferences preferences() {
        // Every call fetches the same private file, named "settings", so all of the helpers below
        // share one store.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a missing key. CrossSettings relies on that null to keep its defaults.
     */
    public static String getSharedString(String key) {
        return preferences().getString(key, null);
    }

    public static void saveSharedPreferences(String key, String value) {
        // commit() writes synchronously, so the value is on disk when this returns.
        preferences().edit().putString(key, value).commit();
    }

    public static void deleteSharedPreference(String key) {
        preferences().edit().remove(key).commit();
    }

    /** The warning about private storage is shown until the user accepts it once. */
    public static boolean showPrivateStorageWarning() {
        // Only the exact stored text "accepted" hides the warning. A missing key or any other
        // value keeps it showing.
        return !"accepted".equals(getSharedString("private_storage_warning"));
    }
    // endregion

    // region XML and files
    public static <T> T loadXml(Class<T> type, File file) throws Exception {
        // A null stream is turned into an IOException. The finally block closes the stream even
        // when Persister fails to parse.
        InputStream in = Files.toAndroidFile(file).openInputStream();
        if (in == null) throw new IOException("Cannot read " + file.getAbsolutePath());
        try {
            return new Persister().read(type, in);
        } finally {
            in.close();
        }
    }

    public static void writeXml(Object source, File file) throws Exception {
        OutputStream out = Files.toAndroidFile(file).openOutputStream();
        // Same contract as loadXml: a null stream throws, and the stream is always closed.
        if (out == null) throw new IOException("Cannot write " + file.getAbsolutePath());
        try {
            new Persister().write(source, out);
        } finally {
            out.close();
        }
    }

    /**
     * IO errors are only printed, so the caller cannot tell whether the write succeeded.
     */
    public static void saveTextFile(File file, String text) {
        try {
            Files.writeTextFile(file, text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T> void copyList(List<T> source, List<T> target) {
        // clear() runs first, so source and target must be different lists or the result is empty.
        target.clear();
        target.addAll(source);
    }
    // endregion

    // region Images
    public static Bitmap decodeFile(AndroidFile file) {
        InputStream in = file.openInputStream();
        // Returns null both for an unreadable file and, through decodeStream, for data that is not
        // a picture.
        if (in == null) return null;
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /** Decodes the picture so that its longer side is at most maxSize pixels. */
    public static Bitmap decodeFile(AndroidFile file, int maxSize) {
        // The header pass fills the shared options without decoding pixels. A size of 0 then means
        // the file could not be read or is not a picture.
        getImageHeaderOptions(file);
        int w = imageHeaderOptions.outWidth, h = imageHeaderOptions.outHeight;
        if (w <= 0 || h <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the power-of-two sample size while the halved long side still reaches maxSize.
        // For a 4000x3000 picture and maxSize 500, the size goes 2, 4, 8 and stops at 8 because
        // 4000/16 = 250, so the picture decodes at about 500x375.
        while (Math.max(w, h) / (options.inSampleSize * 2) >= maxSize)
            options.inSampleSize *= 2;

        InputStream in = file.openInputStream();
        if (in == null) return null;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        if (bitmap == null) return null;

        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Sampling alone can leave the long side above maxSize. Any such bitmap is then scaled
        // exactly with integer math: 1200x900 with maxSize 500 becomes 1200*500/1200 = 500 by
        // 900*500/1200 = 375.
        if (longer <= maxSize) return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, bitmap.getWidth() * maxSize / longer),
                Math.max(1, bitmap.getHeight() * maxSize / longer), true);
        // createScaledBitmap can return the same object when the size is unchanged, so the source
        // bitmap is only recycled when it differs.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    /** Reads only the size of a picture into imageHeaderOptions. */
    public static void getImageHeaderOptions(File file) {
        // The size is reset to 0 first, so a failed read shows up as 0x0 instead of the previous
        // picture's size.
        imageHeaderOptions.inJustDecodeBounds = true;
        imageHeaderOptions.outWidth = 0;
        imageHeaderOptions.outHeight = 0;
        InputStream in = Files.toAndroidFile(file).openInputStream();
        if (in == null) return;
        try {
            BitmapFactory.decodeStream(in, null, imageHeaderOptions);
        } finally {
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public static Bitmap createShortcutBitmap(AndroidFile file) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The launcher's large icon size in pixels is the size cap, so shortcut icons are decoded
        // no larger than the launcher shows them.
        return decodeFile(file, am.getLauncherLargeIconSize());
    }

    /** Drawable id of an image name, or -1 when the app has no such drawable. */
    public static int getImageID(String name) {
        // clientProject must be registered before the first call. Drawables are read once, so
        // later calls use that snapshot.
        if (imageIDs == null) {
            imageIDs = new HashMap<String, Integer>();
            for (Field field : clientProject.getDrawableFields()) {
                try {
                    // Drawable ids are static fields, so getInt takes null as the instance.
                    imageIDs.put(field.getName(), field.getInt(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        Integer id = imageIDs.get(name);
        return id == null ? -1 : id;
    }

    public static void setGrayScale(ImageView view) {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 removes all color. setColorScale undoes this by clearing the filter.
        matrix.setSaturation(0);
        view.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    public static void setColorScale(ImageView view) {
        view.clearColorFilter();
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
    // endregion

    public static void vibrate(int milliseconds) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    /** Widget types that only the full version may configure. */
    public static boolean isDonatedWidget(WidgetType type) {
        // Only key, special and touch_action are free; every other type returns true.
        switch (type) {
            case key:
            case special:
            case touch_action:
                return false;
            default:
                return true;
        }
    }

    /**
     * Adds a picker item for every widget of the layout whose type is allowed (an empty list allows
     * all), but not the app's own (not saved) widgets. With withFolders the widgets inside a folder
     * follow the folder's item. Callers pass no skip.
     */
    public static void addAvailableMappings(Layout layout, final List<ImageViewerItem> items, WidgetType[] allowed,
                                            boolean withFolders, Widget skip) {
        WidgetFinder finder = new WidgetFinder();
        finder.setOnWidgetFinderEventListener(new WidgetFinder.WidgetFinderEventListener() {
            @Override
            public boolean onFind(Widget widget) {
                // Widgets the app creates itself have serializeToXml false and are left out of the
                // picker.
                if (widget.serializeToXml)
                    items.add(ImageViewer.getImageViewerItemFromWidget(widget));
                return false;
            }
        });
        // The finder does the type filtering and, with withFolders, the walk into folders; the
        // listener only collects what it reports.
        finder.find(layout, allowed, withFolders);
    }
}
