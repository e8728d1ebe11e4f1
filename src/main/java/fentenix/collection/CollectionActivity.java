/*
 * Drives an Android launcher screen that checks device requirements and runtime permissions,
 * resolves storage paths, loads global and collection XML settings, and then shows a grid of
 * collection items that can be nested in folders. Startup runs init, then startApplication
 * (directly, after a permission grant, or after the storage picker), then startWelcome, and
 * finally startGUI, which either launches an item named by a shortcut intent or builds the grid
 * UI. Subclasses plug in through the empty protected hooks and the itemEvents listener. Most
 * shared state lives in static fields of Global, and the collection tree in config is edited in
 * place and written back by saveConfig only while its isChange flag is set.
 */
package fentenix.collection;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import fentenix.CrossSettings;
import fentenix.Global;
import fentenix.GlobalConfig;
import fentenix.IO.AndroidFile;
import fentenix.IO.FileBrowser;
import fentenix.IO.Files;
import fentenix.IO.SAFSupport;
import fentenix.IO.StorageInfo;
import fentenix.IO.Storages;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.controls.DialogManager;
import fentenix.controls.HelpViewer;
import fentenix.controls.ImageSize;
import fentenix.controls.ImageView;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.controls.WelcomeScreen;
import fentenix.core.AutoFill;
import fentenix.core.Backup;
import fentenix.core.CrashTest;
import fentenix.core.EmuManager;
import fentenix.core.EmuSignal;
import fentenix.core.Screen;
import fentenix.core.SystemUiModes;
import fentenix.locales.Language;
import fentenix.locales.Localization;
import fentenix.logging.Log;
import fentenix.logging.MessageInfo;

/**
 * Base activity for collection functionality.
 */
public class CollectionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Theme code read from global.xml or passed in when the welcome screen closes; null when no
     * stored theme was found.
     */
    protected String themeCode;
    /**
     * Root of the collection tree filled by loadCollection; clear sets it to null, after which
     * saveConfig writes no collection.
     */
    protected CollectionConfig config;
    /**
     * Placeholder content view shown while permissions are pending, or the storage picker view;
     * reset to null at the start of each init.
     */
    public View dummyView;
    /**
     * Set by init when a permission request must wait for onResume; requestMissingPermissions and
     * startApplication clear it again.
     */
    protected boolean requestPermissions; // request permissions on next onResume if true

    /**
     * Called when startup process finished.
     *
     * @param success True if startup was successfull.
     */
    protected void onStartUp(boolean success) { }

    /**
     * Called to load custom resources.
     */
    protected void onLoadCustomResources() { }

    /**
     * Called on language load.
     *
     * @param language Language to load.
     */
    protected void onLanguageLoad(Language language) { }

    /**
     * Called when main settings button clicked.
     */
    protected void onMainSettings() { }

    /**
     * Hook run after language and theme settings are loaded, so subclasses can apply themeCode.
     */
    protected void onThemeLoad() { }

    /**
     * Returns instance of welcome screen of app.
     *
     * @return Instance of welcome screen implementation or null if not implemented.
     */
    protected WelcomeScreen getWelcomeScreen() {
        return null;
    }

    /**
     * Get current welcome screen version of client app
     * <p>If this value doesn't match with saved welcome screen, then WelcomeScreen will opened.</p>
     */
    protected int getWelcomeScreenVersion() { return 0; }

    /**
     * Base intent reused for home-screen shortcuts; createDesktopShortcut calls methods on the
     * returned object, so a subclass that offers shortcuts must return one.
     */
    protected Intent getApplicationIntent() { return null; }

    /**
     * Called when the add option is clicked.
     */
    protected void addNewCollectionItem() { }

    /**
     * Used for shortcut starts and the last-started toolbar, not for grid taps, which go through
     * itemEvents.
     */
    protected void onCollectionItemClick(CollectionItem item) { }
    protected void onCollectionItemLongClick(CollectionItem item) { }

    /**
     * The paste button stays hidden unless checkPasteButton finds cut items that may be placed in
     * the current folder.
     */
    private ImageView helpButton;
    private ImageView pasteButton;
    protected Language language;
    private GridView grid;
    private TextView title;
    private CollectionToolbars toolbars;

    /**
     * Listener for grid taps on non-folder items in standard mode; while none is set, taps in edit
     * mode also do nothing.
     */
    public interface OnItemClickListener {
        void onClick(CollectionItem item);
        void onLongClick(CollectionItem item);
    }

    protected OnItemClickListener itemEvents;

    static {
        // Loads the native library once per process when the class is first initialized, before
        // any instance runs.
        System.loadLibrary("fentenix");
    }

    /**
     * Parsed from the "welcomeScreen" shared preference in loadSharedPreferences; -1 makes
     * startWelcome show the welcome screen.
     */
    protected int welcomeScreenClientVersion = -1; // -1 if not set yet
    /**
     * Non-null only while the welcome screen is open, which is the only time onGenericMotionEvent
     * handles d-pad input.
     */
    protected WelcomeScreen welcomeScreen;

    @Override
    public void onDestroy() {
        // Pairs with CrashTest.prepareFirst in startApplication, and runs before the collection
        // references are dropped.
        CrashTest.stopFirst();

        clear();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refreshes screen metrics and lets open dialogs adapt to the new configuration.
        Screen.updateSystemSettings(this);
        DialogManager.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Global.context is reset to this activity on every resume, so static helpers that read it
        // reach the foreground instance.
        Global.context = this;

        // True only when init showed the placeholder view, so the permission dialog is raised once
        // the activity is visible.
        if (requestPermissions) {
            Screen.updateSystemSettings(this);
            requestMissingPermissions();
        } else {
            Screen.updateSystemSettings(this);
        }

        SystemUiModes.setNavigationbarVisibility();
    }

    /**
     * Shows collection tips after the GUI starts, but only while the show-on-start option is
     * enabled.
     */
    private void showInitialHelp(){
        if (CrossSettings.showCollectionToolTip) {
            showHelp(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps out in order: leave edit mode, then go up one folder, and only at the root
        // drop state, finish and kill the process.
        if (mode == CollectionMode.edit) {
            editCollectionEnd();
        }
        else
        if (currentFolder != null) {
            navigateUp();
        } else {
            clear();
            super.onBackPressed();
            destroyProcess();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The gamepad START button is consumed so the system does not act on it.
            case KeyEvent.KEYCODE_BUTTON_START:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    protected void destroyProcess() {
        // Ends this app's own process immediately rather than only finishing the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Permissions checked by init: four entries when full storage access is used on Android 11 or
     * later, otherwise five with a storage permission last.
     */
    private String[] permissions;

    /**
     * Collects the entries of permissions that are not granted, in array order; an empty list
     * means every one is granted.
     */
    private List<String> checkPermissions() {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        return missing;
    }

    /**
     * Filled by init and used later by onResume and by the storage picker's skip action, so it
     * must be set before either runs.
     */
    protected List<String> permissionsNeeded;
    protected void requestMissingPermissions() {
        // Request code 100 is the one matched in onRequestPermissionsResult; clearing the flag
        // keeps the next onResume from asking again.
        ActivityCompat.requestPermissions(this,
                permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100);
        requestPermissions = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // Only the first result decides: a granted first permission starts the app, anything
            // else, including an empty result after a cancel, reports a failed startup.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startApplication();
            }
            else {
                onStartUp(false);
            }
        }
    }

    /**
     * Init application.
     * @param appName Application name, that will be used to identify app itself.
     */
    protected void init(String appName) {

        // check requirements
        if (!isOpenGL2Present()) {
            // reqGlEsVersion keeps the major version in the upper 16 bits, so the 0x20000
            // threshold in isOpenGL2Present means ES 2.0, matching this message.
            MessageInfo.infoEx("Sorry this device doesn't support OpenGL ES 2.0 :(");
            onStartUp(false);
            return;
        } else
        if (isMips()) {
            MessageInfo.info("msg_mips_unsupported");
            onStartUp(false);
            return;
        }

        dummyView = null;
        language = null;

        // Shortcuts made by createDesktopShortcut carry the item ID in the "intent_msg1" extra; a
        // missing extra becomes an empty string, which startGameDirectly ignores.
        String shortcutItemID = getIntent().getStringExtra("intent_msg1");
        intentDirectStart = shortcutItemID == null ? "" : shortcutItemID;

        // check terminated because of some fatal error
        if (CrashTest.isAnyPrepared()) {
            onStartUp(false);
        }

        Global.appName = appName;
        int applicationFlags = getApplicationInfo().flags;
        // FLAG_DEBUGGABLE comes from the application's installed flags, and isOpenGL2Present reads
        // the resulting Global.isDebuggable.
        Global.isDebuggable = (applicationFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Global.isDonated = true;

        Global.context = this;

        Global.init();
        Global.checkFullStorageAccess();

        Storages.init();

        // Trace: full storage access on Android 11 or later gives 4 slots and no storage
        // permission; every other case gives 5, and the branch below fills slot 4.
        if (Global.manageExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            permissions = new String[4];
        else
            permissions = new String[5];

        permissions[0] = "android.permission.INTERNET";
        permissions[1] = "android.permission.WAKE_LOCK";
        permissions[2] = "com.android.launcher.permission.INSTALL_SHORTCUT";
        permissions[3] = "android.permission.VIBRATE";

        boolean showStorageSettings = false;

        // Slot 4 depends on the platform: WRITE_EXTERNAL_STORAGE before Android 11,
        // READ_EXTERNAL_STORAGE on 11 and 12 without full access, READ_MEDIA_IMAGES from 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            permissions[4] = "android.permission.WRITE_EXTERNAL_STORAGE";
        else
        if (Global.manageExternalStorage) {
            // With full storage access on Android 11 or later no runtime storage permission is
            // listed; the picker decides instead whether the user must confirm a storage mode.
            showStorageSettings = StorageModePicker.needConfirmation(this);
        } else
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) //Android 13
            permissions[4] = "android.permission.READ_EXTERNAL_STORAGE";
        else
            permissions[4] = "android.permission.READ_MEDIA_IMAGES";

        permissionsNeeded = checkPermissions();

        // Start at once when nothing is missing and either the platform is older than Android 11
        // or no storage confirmation is needed; otherwise show the picker or a placeholder.
        if (permissionsNeeded.size() == 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !showStorageSettings || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
            startApplication();
        } else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && showStorageSettings) {
            // Language and theme are loaded before the picker view is built, because
            // startApplication has not run yet.
            initializeStoragePickerSettings();
            StorageModePicker picker = new StorageModePicker(this);
            picker.setOnStorageModePickerEventListener(new StorageModePicker.OnStorageModePickerEventListener() {
                @Override
                public void onSkip() {
                    // Skipping records that a storage mode was chosen and drops the stored welcome
                    // version, so the welcome screen appears, then startup continues as usual.
                    Global.saveSharedPreferences("StorageMode", "set");

                    Global.deleteSharedPreference("welcomeScreen");

                    if (permissionsNeeded.size() == 0)
                        startApplication();
                    else
                        requestMissingPermissions();
                }
            });
            setContentView(picker.view);
            SystemUiModes.init(this, picker.view, null);
            dummyView = picker.view;
        }
        else {
            // Transparent placeholder while the permission dialog is pending; onResume issues the
            // request because requestPermissions is set.
            dummyView = new View(this);
            Global.setBackgroundDrawable(dummyView, new ColorDrawable(Color.TRANSPARENT));
            setContentView(dummyView);
            requestPermissions = true;
            SystemUiModes.init(this, dummyView, null);
        }
    }

    /**
     * Item ID from the launch intent, or an empty string when none was given.
     */
    private String intentDirectStart; // Instruction from Intent. Start application directly with that item.

    /**
     * Prepares language and theme for the storage picker: SAF support is switched off, settings
     * come from the saved data directory when it exists, and defaults are used when no directory
     * is saved or it is missing.
     */
    private void initializeStoragePickerSettings() {
        SAFSupport.enabled = false;

        onLoadCustomResources();

        String path = Global.getSharedString("datadirectory");
        if (path != null && !path.isEmpty()) {
            AndroidFile file = new AndroidFile(path);
            if (!file.exists()) {
                loadGlobalDefaults();
                onThemeLoad();
            }
            else {
                if (!Storages.isDirWriteable(file)) {
                    loadGlobalDefaults();
                    onThemeLoad();
                }
                // Even an unwritable directory is adopted as the application path here, so
                // setupPaths and loadGlobalConfig read from it.
                Global.setApplicationPath(file.getAbsolutePath());
                setupPaths();
                loadGlobalConfig();
                onThemeLoad();
            }
        } else {
            loadGlobalDefaults();
            onThemeLoad();
        }
    }

    /**
     * Read settings, menus etc.
     * <p>Should be called from inherit, when everething is ready.</p>
     */
    protected void startApplication() {
        // Order matters: loadSharedPreferences sets the paths loadGlobalConfig needs to find
        // global.xml, and onThemeLoad runs after themeCode has been loaded.
        requestPermissions = false;
        loadSharedPreferences();
        onLoadCustomResources();
        loadGlobalConfig();
        onThemeLoad();

        UiModeManager uiMode = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
        // Television UI mode marks the device as Android TV for the rest of the app.
        Global.isAndroidTV = uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        EmuManager.blockEvents = false;
        DialogManager.init();
        Screen.init();
        Screen.updateSystemSettings(this);

        // Paired with CrashTest.stopFirst in onDestroy.
        CrashTest.prepareFirst();

        EmuSignal.init();

        HelpViewer.clear();

        // The folder navigation stack is created here, so navigateDownTo and navigateUp depend on
        // startApplication having run.
        parentFolders = new LinkedList<CollectionFolder>(); // initialize collection

        MessageInfo.init();

        startWelcome();
    }

    protected void startWelcome() {
        // Example: stored version 2 and client version 3 shows the welcome screen again; equal
        // versions go straight to startGUI.
        int welcomeScreenVersion = getWelcomeScreenVersion();
        if (welcomeScreenClientVersion == -1 || welcomeScreenVersion != welcomeScreenClientVersion) {

            welcomeScreen = getWelcomeScreen();
            // Closing the welcome screen continues startup in onWelcomeScreenClose with the chosen
            // theme.
            welcomeScreen.setOnWelcomeScreenEventListener(new WelcomeScreen.WelcomeScreenEventListener() {
                @Override
                public void onClose(String themeCode) {
                    onWelcomeScreenClose(themeCode);
                }
            });

            welcomeScreen.show();
        } else {
            startGUI(null);
            showInitialHelp();
        }
    }

    /**
     * Implementation of close event of WelcomeScreen.
     * @param themeCode Selected theme code.
     */
    protected void onWelcomeScreenClose(String themeCode) {
        welcomeScreen = null;
        this.themeCode = themeCode;

        // Paths are recomputed from Global.appPath before the directories below are created.
        setupPaths();

        // A failure in either mkdirs shows a message and returns without saving settings or
        // starting the GUI, leaving the user on the welcome flow.
        try {
            AndroidFile rootDir = new AndroidFile(Global.gamesRootPath);
            rootDir.mkdirs();
        } catch (Exception e) {
            MessageInfo.info("Picked Settings/Profiles path is wrong, please select other");
            return;
        }

        try {
            AndroidFile gamesDir = new AndroidFile(Global.gamesPath);
            gamesDir.mkdirs();
        } catch (Exception e) {
            MessageInfo.info("Picked games path is wrong, please select other");
            return;
        }

        // Writes global.xml with the current language and the theme chosen above; the debug flag
        // and descriptor cache keep their present values.
        saveGlobalConfig(language, Log.DEBUG, Global.cacheFD);

        // Storing the client version makes startWelcome skip the screen on later starts until
        // getWelcomeScreenVersion changes.
        Global.saveSharedPreferences("welcomeScreen", "" + getWelcomeScreenVersion());

        onThemeLoad();

        startGUI(themeCode);
        showInitialHelp();
    }

    /**
     * Settings Menu, collection etc.
     * @param theme Theme.
     */
    protected void startGUI(String theme) {

        // The collection must be loaded before checkBackup, which inspects config.items.
        AutoFill.load();
        loadCollection();
        CrossSettings.load();

        checkBackup();

        // start auto started game if need
        if (startGameDirectly()) {
            onStartUp(false);
        } else {
            createUI();
            onStartUp(true);
        }
    }

    /**
     * With an existing backup config, reminds only when reminders are on and the interval has
     * expired. Without one it creates it: a non-empty collection reminds now and stores today with
     * 0 days, an empty one clears the date with 7 days; reminders are switched on either way.
     */
    private void checkBackup() {

        Backup backup = new Backup();

        if (backup.existBackupConfig()) {
            if (backup.loadConfigFile()) {
                if (backup.isRemindOn()) {
                    if (backup.isExpired())
                        MessageInfo.info("msg_do_backup", true);
                }
            }
        } else {
            if(config != null && config.items != null && config.items.size() > 0) {
                MessageInfo.info("msg_do_backup", true);
                backup.setDateChange(new Date());
                backup.setDaysRemind(0);
            } else {
                backup.clearDateChange();
                backup.setDaysRemind(7);
            }

            // no backup config exists
            backup.setRemind(true);
            backup.save();
        }
    }

    private void showError(int resID) {
        String msg = getResources().getString(resID);
        MessageInfo.infoEx(msg);
    }
    private void showError(String s) {
        MessageInfo.infoEx(s);
    }

    /**
     * The settings root is appPath plus Games/ or, when not donated, GamesLite/; init sets
     * Global.isDonated to true.
     */
    public void setupSettingsPath() {
        AndroidFile gamesDir = null;
        if (Global.isDonated)
            gamesDir = new AndroidFile(Global.appPath, "Games/");
        else
            gamesDir = new AndroidFile(Global.appPath, "GamesLite/");

        Global.gamesRootPath = gamesDir.getAbsolutePath();
    }

    /**
     * Derives the export, temp and theme folders under appPath, and the data folder,
     * collection.xml and last_started_games.xml under the games root. A null or empty appPath
     * returns early and leaves the earlier values untouched.
     */
    private void setupPaths() {

        if (Global.appPath == null) return;
        if (Global.appPath.equals("")) return;

        AndroidFile path = new AndroidFile(Global.appPath, "Exports/");
        Global.appExportPath = path.getAbsolutePath();
        path = new AndroidFile(Global.appPath, "Temp/");
        Global.appTempPath = path.getAbsolutePath();
        path = new AndroidFile(Global.appPath, "Themes/");
        Global.appThemesPath = path.getAbsolutePath();

        setupSettingsPath();

        path = new AndroidFile(Global.gamesRootPath, "Data/");
        Global.gamesDataPath = path.getAbsolutePath();
        AndroidFile file = new AndroidFile(Global.gamesRootPath, "collection.xml");
        Global.gamesConfigFile = file.getAbsolutePath();
        file = new AndroidFile(Global.gamesRootPath, "last_started_games.xml");
        Global.gamesLastStartedConfigFile = file.getAbsolutePath();
    }

    private void setPrivateSettingsFolder() {
        // App-specific external storage needs no storage permission on any supported level; the
        // chosen folder is also saved as the data directory preference.
        AndroidFile folder = new AndroidFile(this.getExternalFilesDir(null), "MagicDosBox/");

        Global.setApplicationPath(folder.getAbsolutePath());
        setupPaths();

        Global.saveSharedPreferences("datadirectory", Global.appPath);
    }

    /**
     * Used when full storage access is forced. A saved directory is kept only if its global.xml
     * exists and it is writable; otherwise, or with nothing saved, the first writable public
     * storage is used when allowed, falling back to the private folder.
     */
    private void setSettingsPath() {
        String path = Global.getSharedString("datadirectory");
        if (path != null && !path.isEmpty()) {
            // Appending the slash keeps the stored value and the application path in one form,
            // e.g. ".../data" becomes ".../data/".
            if (!path.endsWith("/")) path = path+"/";

            Global.setApplicationPath(path);
            setupPaths();

            AndroidFile file = new AndroidFile(path);

            AndroidFile gamesFile = new AndroidFile(Global.gamesRootPath, "global.xml");
            // No global.xml means the saved directory holds no settings, so a new location is
            // chosen and the welcome version is dropped so the welcome screen runs again.
            if (!gamesFile.exists()) {
                boolean usePublic;
                Global.deleteSharedPreference("welcomeScreen");

                // Public storage is allowed before Android 11, or when the user has granted
                // manage-external-storage.
                usePublic = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();

                if (usePublic) {
                    List<StorageInfo> list = Storages.getWritablePublicStorages();
                    if (list.size() == 0)
                        usePublic = false;
                    else {
                        file = new AndroidFile(list.get(0).path, "MagicDosBox");
                        Global.setApplicationPath(file.getAbsolutePath());
                        setupPaths();

                        Global.saveSharedPreferences("datadirectory", Global.appPath);
                    }
                }
                if (!usePublic)
                    setPrivateSettingsFolder();
                Global.deleteSharedPreference("welcomeScreen");
            }
            else
            if (!Storages.isDirWriteable(file)) {
                setPrivateSettingsFolder();
                Global.deleteSharedPreference("welcomeScreen");
            }
        } else {
            boolean usePublic = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();

            if (usePublic) {
                List<StorageInfo> list = Storages.getWritablePublicStorages();
                if (list.size() == 0)
                    usePublic = false;
                else {
                    AndroidFile file = new AndroidFile(list.get(0).path, "MagicDosBox");
                    // When the current folder name does not exist but the older hidden name does,
                    // it is renamed; if the rename fails the old folder keeps being used.
                    if (!file.exists()) {
                        AndroidFile oldFile = new AndroidFile(list.get(0).path, ".MagicBox");
                        if (oldFile.exists() && !oldFile.renameTo(file)) {
                            file = oldFile;
                        }
                    }
                    Global.setApplicationPath(file.getAbsolutePath());
                    setupPaths();

                    Global.saveSharedPreferences("datadirectory", Global.appPath);
                }
            }

            if (!usePublic)
                setPrivateSettingsFolder();
        }
    }

    /**
     * Matches persisted grants by exact URI string; an empty list or a differently encoded URI
     * string gives false.
     */
    protected boolean isUriGranted(List<UriPermission> list, String uri) {
        for (UriPermission item : list) {
            if (item.getUri().toString().equals(uri))
                return true;
        }
        return false;
    }

    /**
     * Loads shared preferences from android storage, this method should be called at application start.
     */
    protected void loadSharedPreferences() {
        boolean result;
        List<UriPermission> list = null;

        // Force to use public storage
        if (Global.manageExternalStorage) {
            setSettingsPath();
        }
        else {
            String path = Global.getSharedString("datadirectory");
            // A missing data directory drops the welcome version, so the welcome screen runs and
            // lets the user pick one.
            if (path == null || path.trim().equals(""))
                Global.deleteSharedPreference("welcomeScreen");
            else {
                AndroidFile file = new AndroidFile(path);
                boolean fileExists = true;
                // A SAF path counts as present only when a persisted grant for that exact URI
                // exists and the document exists; without a grant exists() is not called.
                if (file.isSaf()) {

                    list = getContentResolver().getPersistedUriPermissions();

                    result = isUriGranted(list, path);

                    fileExists = result;
                    if (result)
                        fileExists = file.exists();
                } else
                    fileExists = file.exists();

                if (!fileExists)
                    Global.deleteSharedPreference("welcomeScreen");
                else {
                    Global.setApplicationPath(path);
                    setupPaths();
                }
            }
        }

        // The games directory is checked the same way, reusing the grant list if it was already
        // fetched.
        String path = Global.getSharedString("gamesdirectory");
        if (path == null || path.trim().equals(""))
            Global.deleteSharedPreference("welcomeScreen");
        else {
            AndroidFile file = new AndroidFile(path);
            if (file.isSaf()) {
                boolean fileExists = true;
                boolean res;
                if (list == null) list = getContentResolver().getPersistedUriPermissions();

                res = isUriGranted(list, path);

                fileExists = res;
                if (res)
                    fileExists = file.exists();

                if (!fileExists)
                    Global.deleteSharedPreference("welcomeScreen");
                else {
                    Global.setGamesPath(path);
                    // Before Android 11 the games URI is also registered with SAFSupport; a
                    // failure switches SAF off and is logged when debugging.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        try {
                            SAFSupport.set(Uri.parse(path));
                        } catch (Exception e) {
                            SAFSupport.enabled = false;
                            if (Log.DEBUG) Log.log("loadSharedPreferences : failed set SAF uri : " + e.getMessage());
                        }
                    }
                }
            } else {
                if (!file.exists())
                    Global.deleteSharedPreference("welcomeScreen");
                else
                    Global.setGamesPath(path);
            }
        }

        // A blank or missing value gives -1, which makes startWelcome show the welcome screen.
        String val = Global.getSharedString("welcomeScreen");
        if (val == null || val.trim().equals(""))
            welcomeScreenClientVersion = -1;
        else
            welcomeScreenClientVersion = Integer.parseInt(val);
    }

    /**
     * Writes global.xml to the games root and, after a successful write, updates the active
     * language, calls onLanguageLoad and applies the debug flag. If the write throws, only the
     * stack trace is printed and the language stays as it was.
     */
    protected void saveGlobalConfig(Language lang, boolean debug, boolean cachefd) {
        GlobalConfig config = new GlobalConfig();
        boolean changedLanguage, isInitialLanguage, autoLanguage = false;

        // Language falls back from the argument to the current language, then to the system
        // language; only the system fallback is stored as-is without Localization.loadLanguage.
        if (lang == null) {
            lang = this.language;
            if (lang == null) {
                lang = Localization.getLanguageBySystem();
                autoLanguage = true;
            }
        }

        // Example: current code "en" and new code "de" counts as a change; with no current
        // language it is both a change and the initial language, so no change message is shown.
        changedLanguage = this.language == null || !this.language.code.equals(lang.code);
        isInitialLanguage = this.language == null;

        config.languageID = lang.id;
        config.themeCode = themeCode;
        config.enableDebugging = debug;

        // Thread affinity is always written as -1.
        config.threadAffinityCpu = -1;

        config.cacheFileDescriptors = cachefd;
        Global.cacheFD = cachefd;

        try {
            AndroidFile file = new AndroidFile(Global.gamesRootPath, "global.xml");
            Global.writeXml(config, file);

            if (changedLanguage) {
                if (autoLanguage)
                    this.language = lang;
                else
                    this.language = Localization.loadLanguage(lang);
                if (!isInitialLanguage)
                    MessageInfo.info("msg_language_changed");
            }
            onLanguageLoad(lang);
            Log.DEBUG = debug;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads global.xml from the games root; success needs a non-empty application path, an
     * existing file and a non-null parse. An unknown language ID falls back to the system
     * language.
     */
    public boolean loadGlobalConfig() {
        boolean success = false;
        if (!Global.isApplicationPathEmpty()) {
            AndroidFile file = new AndroidFile(Global.gamesRootPath, "global.xml");
            if (file.exists()) {
                try {
                    GlobalConfig config = Global.loadXml(GlobalConfig.class, file);
                    if (config != null) {
                        success = true;
                        Log.DEBUG = config.enableDebugging;
                        FileBrowser.setItemsSize(ImageSize.predefined);
                        ImageViewer.setImageSize(ImageSize.predefined);
                        language = Localization.getLanguageByID(config.languageID);
                        if (language == null) {
                            language = Localization.getLanguageBySystem();
                        }
                        themeCode = config.themeCode;

                        Global.threadAffinityCpu = config.threadAffinityCpu;

                        Global.cacheFD = config.cacheFileDescriptors;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Defaults apply whenever the file was missing, unreadable or parsed to null; the
        // descriptor cache then defaults to on.
        if (!success) {
            Log.DEBUG = false;
            FileBrowser.setItemsSize(ImageSize.predefined);
            ImageViewer.setImageSize(ImageSize.predefined);
            language = Localization.getLanguageBySystem();
            themeCode = null;

            Global.threadAffinityCpu = -1;

            Global.cacheFD = true;

        }
        // Both paths load the language and call onLanguageLoad, so subclasses always get a
        // language here.
        Localization.loadLanguage(language);
        onLanguageLoad(language);
        return success;
    }

    /**
     * Same defaults as a failed loadGlobalConfig, without reading any file; used when the data
     * directory is missing or unusable.
     */
    private void loadGlobalDefaults() {
        Log.DEBUG = false;
        FileBrowser.setItemsSize(ImageSize.predefined);
        ImageViewer.setImageSize(ImageSize.predefined);
        language = Localization.getLanguageBySystem();
        themeCode = null;

        Global.threadAffinityCpu = -1;
        Global.cacheFD = true;

        Localization.loadLanguage(language);
        onLanguageLoad(language);
    }


    /** Collection part of activity */

    public List<CollectionItem> getStore() {
        // The list shown in the grid: the root list at top level, otherwise the open folder's
        // items.
        return currentFolder == null ? config.items : currentFolder.items;
    }

    /**
     * Searches the whole tree for the list that holds item, falling back to the root list when the
     * item is not found.
     */
    private List<CollectionItem> getStoreByItem(CollectionItem item) {
        List<CollectionItem> result = getStoreByItem(config.items, item);
        if (result == null)
            result = config.items;
        return result;
    }

    /**
     * Recursively try to find exactly item in folder.
     * @param list Collection of items to search.
     * @param item The desired item.
     * @return Store of supplied item or null if nothing found.
     */
    private List<CollectionItem> getStoreByItem(List<CollectionItem> list, CollectionItem item) {
        // Depth-first: a folder's contents are searched before the folder itself is compared, and
        // comparison is by ID, so folders can be found too.
        for (CollectionItem node : list) {
            if (node.type == CollectionItemType.folder) {
                List<CollectionItem> res = getStoreByItem(((CollectionFolder)node).items, item);
                if (res != null) return res;
            }
            if (node.ID.equals(item.ID)) return list;
        }
        return null;
    }

    /**
     * Open folder, or null at the root.
     */
    protected CollectionFolder currentFolder;
    private CollectionLastStartedItems lastStarted;

    private CollectionAdapter adapter;
    private CollectionMode mode = CollectionMode.standard;

    private CollectionItem selected = null;
    /**
     * Items ticked in edit mode, kept in step with each item's isChecked flag.
     */
    private List<CollectionItem> selectedList;
    /**
     * Items cut for moving, waiting for pasteSelectedItems.
     */
    private List<CollectionItem> selectedMove;
    /**
     * Stack of ancestors of currentFolder; a null entry stands for the root.
     */
    private List<CollectionFolder> parentFolders;
    /**
     * Copy of the navigation stack at cut time with the source folder as its last entry (null when
     * cut from the root).
     */
    private List<CollectionFolder> selectedPath; // folder, where selected items was copied

    private void loadCollection() {
        AndroidFile file = new AndroidFile(Global.gamesConfigFile);
        if (file.exists()) {
            // An empty collection file with a .bcp sibling is overwritten by that backup before it
            // is parsed.
            if (file.length() == 0)
                if (new AndroidFile(Global.gamesConfigFile + ".bcp").exists()) {
                    restoreCollectionBackup();
                }

            try {
                config = Global.loadXml(CollectionConfig.class, file);
                config.isChange = false;
                int size = config.items.size();
                // reduce size
                if (!Global.isDonated && size > 0) {
                    CollectionItem item = config.items.get(0);
                    config.items.clear();
                    config.items.add(item);
                }

            } catch (Exception e) {
                e.printStackTrace();

                // crash copy of a non-empty file
                if (file.length() > 0) {
                    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
                    String date = f.format(new Date());
                    AndroidFile copyFile = new AndroidFile(file.getAbsolutePath() + ".bcp_crash_" + date);
                    Files.fileCopy(file, copyFile);
                }

                config = new CollectionConfig();
            }
        } else {
            config = new CollectionConfig();
        }
        // Links the saved last-started IDs to items of the freshly loaded tree.
        createLastRelations();
    }

    /**
     * Recursively try to find exactly item in folder.
     * @param list Collection of items to search.
     * @param id Id of the desired item.
     */
    private void checkNestedRelations(List<CollectionItem> list, String id) {
        // Walks the tree depth-first and appends each non-folder item whose ID equals id to
        // lastStarted.lastItems; after each item this level's loop ends once the list length
        // equals maxLastCount.
        for (CollectionItem item : list) {
            if (item.type == CollectionItemType.folder)
                checkNestedRelations(((CollectionFolder)item).items, id);
            else
                if (item.getID().equals(id))
                    lastStarted.lastItems.add(item);
            if (lastStarted.lastItems.size() == CollectionLastStartedItems.maxLastCount)
                break; // enough
        }
    }

    /**
     * Only IDs are persisted, so the item list is cleared and refilled by looking each ID up in
     * order; IDs with no matching item are skipped, and an empty collection leaves an empty list.
     */
    private void createLastRelations() {
        lastStarted = new CollectionLastStartedItems();
        if (config.items.size() == 0) return;

        try {
            AndroidFile file = new AndroidFile(Global.gamesLastStartedConfigFile);
            if (file.exists()) {
                lastStarted = Global.loadXml(CollectionLastStartedItems.class, file);
                lastStarted.lastItems.clear();
                if (lastStarted.lastItemIDs.size() > 0) {
                    for (String id : lastStarted.lastItemIDs)
                        checkNestedRelations(config.items, id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debuggable builds pass without a check; otherwise the device must report OpenGL ES 2.0 or
     * higher.
     */
    private boolean isOpenGL2Present() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = Global.isDebuggable;
        if (result) return result;

        ConfigurationInfo confInfo = am.getDeviceConfigurationInfo();
        result = confInfo.reqGlEsVersion >= 0x20000;

        return result;
    }

    private boolean isMips() {
        boolean result = false;

        // Any supported ABI containing "mips" in any case marks the device as unsupported.
        for (String value : Build.SUPPORTED_ABIS) {
            if (value.toLowerCase().contains("mips")) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Depth-first search that matches only non-folder items by ID, returning the first match or
     * null.
     */
    private CollectionItem getItemByID(String id, List<CollectionItem> list) {
        for (CollectionItem item : list) {
            if (item.isFolder()) {
                CollectionFolder folder = (CollectionFolder)item;
                item = getItemByID(id, folder.items);
                if (item != null) return item;
            } else
                if (item.getID().equals(id)) return item;
        }

        return null;
    }

    /**
     * Launches the item named by the shortcut intent through onCollectionItemClick and reports
     * true, so startGUI skips building the grid.
     */
    private boolean startGameDirectly() {
        CollectionItem item = null;
        if (intentDirectStart != null && !intentDirectStart.equals(""))
            item = getItemByID(intentDirectStart, config.items);
        if (item != null) {
            onCollectionItemClick(item);
            return true;
        }
        return false;
    }

    /**
     * Last quantised d-pad magnitudes and the direction held at the last press, used to fire one
     * welcome screen action per release.
     */
    private int lastDpadX, lastDpadY;
    private boolean isDpadLeft, isDpadRight, isDpadUp, isDpadDown;

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (welcomeScreen != null) {
            float dpadX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float dpadY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // Axis values are scaled to whole numbers from 0 to 100 with a dead zone below 25,
            // e.g. -1.0 gives 100 and 0.2 gives 20, which becomes 0.
            int valX = Math.abs((int)Math.ceil(dpadX*100));
            int valY = Math.abs((int)Math.ceil(dpadY*100));

            if (valX < 25) valX = 0;
            if (valY < 25) valY = 0;

            // Only changes are handled; at release (both zero) the direction stored at the press
            // fires, with left checked before right, up and down.
            if (valX != lastDpadX || valY != lastDpadY) {
                if (valX == 0 && valY == 0) {
                    if (isDpadLeft) {
                        welcomeScreen.onDpadLeft();
                    }
                    else
                    if (isDpadRight)
                        welcomeScreen.onDpadRight();
                    else
                    if (isDpadUp)
                        welcomeScreen.onDpadUp();
                    else
                    if (isDpadDown)
                        welcomeScreen.onDpadDown();
                } else {
                    // The same 0.25 threshold as the dead zone, so a press that passes it sets
                    // exactly the direction flags of its sign.
                    isDpadLeft = dpadX < -0.25f;
                    isDpadRight = dpadX >  0.25f;
                    isDpadUp = dpadY < -0.25f;
                    isDpadDown = dpadY >  0.25f;
                }
                lastDpadX = valX;
                lastDpadY = valY;
                // True only for a change while the welcome screen is open; every other event
                // returns false.
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the grid screen: nests the collection layout inside the theme layout, wires the
     * close, paste and help buttons, grid taps and toolbar actions, and ends in standard mode.
     */
    private void createUI() {
        View dialog = this.getLayoutInflater().inflate(R.layout.activity_theme, null);

        setContentView(dialog);
        SystemUiModes.init(this, dialog, null);
        SystemUiModes.setNavigationbarVisibility();

        final View.OnClickListener buttonClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.dialog_theme_close) {
                    clear();
                    finish();
                    destroyProcess();
                } else
                if (view.getId() == R.id.collection_paste)
                    pasteSelectedItems();
                else
                if (view.getId() == R.id.collection_help)
                    showHelp(null);
            }
        };

        ImageView close = (ImageView)dialog.findViewById(R.id.dialog_theme_close);
        close.setBackgroundResource(R.layout.lastest_selector);
        close.setOnClickListener(buttonClick);
        ImageView image = (ImageView)findViewById(R.id.dialog_theme_image);
        image.setImageResource(Global.logo);
        LinearLayout main = (LinearLayout)findViewById(R.id.dialog_theme_main);
        main.addView(this.getLayoutInflater().inflate(R.layout.collection, null));

        Files.createNoMediaFile();

        title = (TextView)findViewById(R.id.dialog_theme_caption);
        title.setText(config.title);

        ImageView btnHelp = (ImageView)findViewById(R.id.collection_help);
        btnHelp.setThemeImage("help");

        ImageView paste = (ImageView)findViewById(R.id.collection_paste);
        paste.setThemeImage("paste");

        grid = (GridView)findViewById(R.id.collection_gridview);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In standard mode a folder opens in place, and any other item goes to itemEvents.
                CollectionItem item = (CollectionItem)grid.getItemAtPosition(position);
                switch (mode) {
                    case standard:

                        if (item.type == CollectionItemType.folder) {
                            CollectionFolder folder = (CollectionFolder) item;
                            folder.tag = position; // remember position
                            navigateDownTo(folder);
                        } else {
                            if (itemEvents != null)
                                itemEvents.onClick((CollectionItem) grid.getItemAtPosition(position));
                        }

                        break;
                    case edit:
                        // In edit mode a tap toggles the item's check and keeps selectedList in
                        // step, without duplicates.
                        if (itemEvents == null) break;
                        item.isChecked = !item.isChecked;
                        if (selectedList == null)
                            selectedList = new LinkedList<CollectionItem>();
                        if (item.isChecked) {
                            if (!selectedList.contains(item))
                                selectedList.add(item);
                        } else
                            selectedList.remove(item);

                        // Only the tapped cell's checkbox is updated, instead of refreshing the
                        // whole grid.
                        CheckBox itemCheck = (CheckBox)view.findViewById(R.id.collection_item_select);
                        itemCheck.setChecked(item.isChecked);

                        break;
                }
            }

        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press in edit mode opens the edit options; returning true consumes it so
                // no tap follows.
                if (mode == CollectionMode.standard) {
                    if (itemEvents != null)
                        itemEvents.onLongClick((CollectionItem) grid.getItemAtPosition(position));
                } else
                if (mode == CollectionMode.edit) {
                    showEditOptions();
                }
                return true;
            }
        });

        // The adapter starts empty and is then filled; setItemsSize returns the right padding, and
        // NO_STRETCH keeps every column at the item width.
        adapter = new CollectionAdapter(this, android.R.layout.simple_list_item_1, new LinkedList<CollectionItem>());

        int rightPadding = adapter.setItemsSize(config.itemsSize);
        int padding = Global.DensityToPixels(10);
        grid.setPadding(padding, padding, rightPadding, padding);
        adapter.setItems(config.items);
        grid.setColumnWidth(adapter.itemSizeInPx);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setAdapter(adapter);

        helpButton = (ImageView)findViewById(R.id.collection_help);
        helpButton.setOnClickListener(buttonClick);
        helpButton.setVisibility(View.VISIBLE);
        pasteButton = (ImageView)findViewById(R.id.collection_paste);
        pasteButton.setOnClickListener(buttonClick);
        pasteButton.setVisibility(View.GONE);

        toolbars = new CollectionToolbars(this,
                findViewById(R.id.collection_lefttoolbar),
                findViewById(R.id.collection_righttoolbar),
                new CollectionToolbars.OnOptionClickListener() {

                    @Override
                    public void onMainOption() {
                        CollectionActivity.this.onMainSettings();
                    }

                    @Override
                    public void onAdd() {
                        addNewCollectionItem();
                    }

                    @Override
                    public void onEditStart() {
                        editCollectionStart();
                    }

                    @Override
                    public void onEditEnd() {
                        editCollectionEnd();
                    }

                    @Override
                    public void onLastGameStart(String itemID) {
                        // Toolbar entries carry item IDs, resolved against lastStarted.lastItems;
                        // unknown IDs are ignored.
                        CollectionItem item = getLastItemByID(itemID);
                        if (item != null)
                            onCollectionItemClick(item);
                    }

                    @Override
                    public void onLastGameProps(String itemID) {
                        CollectionItem item = getLastItemByID(itemID);
                        if (item != null)
                            onCollectionItemLongClick(item);
                    }

                    @Override
                    public void onMoveUp() {
                        moveSelectedUp();
                    }

                    @Override
                    public void onMoveDown() {
                        moveSelectedDown();
                    }

                    @Override
                    public void onSort() {
                        sortItems();
                    }

                    @Override
                    public void onSelectedProcess() {
                        showEditOptions();
                    }
                }
        );
        // setStandardMode reads toolbars and lastStarted, so it must run after both exist.
        setStandardMode();
    }


    private CollectionItem getLastItemByID(String id) {
        for (CollectionItem item : lastStarted.lastItems)
            if (item.ID.equals(id)) return item;

        return null;
    }

    /**
     * Drops the collection, last-started list and listener; after this saveConfig and
     * saveLastStartedGames write nothing.
     */
    protected void clear() {
        config = null;
        lastStarted = null;
        itemEvents = null;
    }

    protected void updateCollection() {
        updateCollection(null);
    }

    /**
     * Adds only to the adapter; callers put the item into the collection store themselves.
     */
    protected void updateCollection(CollectionItem addItem) {
        if (addItem != null)
            adapter.add(addItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies a custom avatar into the item's data folder and returns the file name the item should
     * use. Images wider or taller than 512 pixels are rescaled and saved as avatar.png, smaller
     * ones are copied under assetAvatar.
     */
    protected String updateAvatar(CollectionItem item, String customAvatar, String assetAvatar) {
        String file = assetAvatar;
        try {
            AndroidFile sourceAvatar = new AndroidFile(customAvatar);

            // Any file under the item's current avatar name is deleted first, even if the new one
            // gets another name.
            AndroidFile targetAvatar = new AndroidFile(Global.gamesDataPath, item.getID() + "/" + item.getAvatar());

            if (targetAvatar.exists()) {
                targetAvatar.delete();
            }

            InputStream stream = sourceAvatar.openInputStream();
            try {
                // Decodes with the shared Global.imageHeaderOptions, whose outWidth and outHeight
                // are read next.
                BitmapFactory.decodeStream(stream, null, Global.imageHeaderOptions);
            } finally {
                stream.close();
            }

            // Example: an 800x600 image exceeds 512 in width, so it is scaled and written as
            // avatar.png; a 400x300 image is copied unchanged.
            if (Global.imageHeaderOptions.outWidth > 512 || Global.imageHeaderOptions.outHeight > 512) {
                file = "avatar.png";
                targetAvatar = new AndroidFile(Global.gamesDataPath, item.getID() + "/" + file);
                Bitmap bitmap = Global.decodeFile(sourceAvatar, 512);

                OutputStream out = targetAvatar.openOutputStream();
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    if (out != null) out.close();
                }
                bitmap.recycle();
            } else {
                targetAvatar = new AndroidFile(Global.gamesDataPath, item.getID() + "/" + file);
                Files.fileCopy(sourceAvatar, targetAvatar);
            }

        } catch (Exception e) {
            if (Log.DEBUG)
                Log.log("updateAvatar : " + e.getMessage());
        }

        // On an exception the name chosen before the failure is returned and the error is logged
        // only when debugging.
        return file;
    }

    /**
     * Writes the last-started IDs to their own XML file; errors are printed and do not reach the
     * caller.
     */
    protected void saveLastStartedGames() {
        if (lastStarted == null) return;
        try {
            AndroidFile file = new AndroidFile(Global.gamesLastStartedConfigFile);
            Global.writeXml(lastStarted, file);
        } catch (Exception e) {
            e.printStackTrace();
            if (Log.DEBUG)
                Log.log("saveLastStartedGames");
        }
    }

    protected void saveConfig() {

        // AutoFill data is saved on every call, even when the collection is unchanged.
        AutoFill.save();

        if (config == null || !config.isChange || config.items == null) return;
        // Cleared before writing, so only a failed write leaves the flag set.
        config.isChange = false;

        File folder = new AndroidFile(Global.gamesRootPath);
        AndroidFile configFile;
        // The games root is created first so the XML writer has a folder to write into.
        if (!folder.exists()) folder.mkdirs();
        configFile = new AndroidFile(Global.gamesConfigFile);
        try {
            Global.writeXml(config, configFile);
        } catch (Exception e) {
            e.printStackTrace();
            // still unsaved, so the next save tries again
            config.isChange = true;
            if (Log.DEBUG)
                Log.log("saveConfig1");
        }
    }

    /**
     * Overwrites collection.xml with its .bcp copy.
     */
    private void restoreCollectionBackup() {
        AndroidFile sourceFile = new AndroidFile(Global.gamesConfigFile + ".bcp");
        AndroidFile targetFile = new AndroidFile(Global.gamesConfigFile);
        Files.fileCopy(sourceFile, targetFile);
    }

    /**
     * Puts a launcher shortcut for item on the home screen, using its avatar as icon and carrying
     * the item ID in "intent_msg1" for startGameDirectly; nothing happens when the avatar file is
     * missing.
     */
    public void createDesktopShortcut(CollectionItem item) {
        AndroidFile file = new AndroidFile(Global.gamesDataPath, item.getID() + "/" + item.getAvatar());
        if (!file.exists()) return;

        Bitmap bitmap = Global.createShortcutBitmap(file);

        // Below Android 8 the compat path is used with the fixed ID "shortcutID".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            Intent shortcutIntent = this.getApplicationIntent();
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtra("duplicate", false);
            shortcutIntent.putExtra("intent_msg1", item.getID());

            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(CollectionActivity.this, "shortcutID")
                    .setIcon(IconCompat.createWithBitmap(bitmap))
                    .setShortLabel(item.getDescription())
                    .setIntent(shortcutIntent)
                    .build();

            ShortcutManagerCompat.requestPinShortcut(CollectionActivity.this, shortcut, null);
        } else {
            ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);

            Intent shortcutIntent = this.getApplicationIntent();
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.putExtra("intent_msg1", item.getID());

            ShortcutInfo shortcut =
                    new ShortcutInfo.Builder(CollectionActivity.this, item.getID())
                            .setShortLabel(item.getDescription())
                            .setIcon(Icon.createWithBitmap(bitmap))
                            .setIntent(shortcutIntent)
                            .build();
            // Replaces all dynamic shortcuts of the app with this single one.
            shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));

            if (shortcutManager.isRequestPinShortcutSupported()) {
                // The pin request names the dynamic shortcut only by its ID, which is the item ID.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(CollectionActivity.this, item.getID()).build();

                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(pinShortcutInfo);

                // From Android 12 a mutability flag must be given, so the callback intent is
                // immutable there.
                PendingIntent successCallback = PendingIntent.getBroadcast(CollectionActivity.this, 0,
                        pinnedShortcutCallbackIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

                shortcutManager.requestPinShortcut(pinShortcutInfo,
                        successCallback.getIntentSender());
            }
        }
    }

    public void duplicateItem(CollectionItem item) {
        // A confirmed duplicate is added to the list currently shown, not to the source item's
        // folder, then saved.
        CollectionItemDuplicate formDuplicate = new CollectionItemDuplicate(this, item);
        formDuplicate.setOnDuplicateGameProfileEventListener(new CollectionItemDuplicate.DuplicateEventListener() {
            @Override
            public void onDuplicate(CollectionItem item) {
                getStore().add(item);
                adapter.add(item);
                config.isChange = true;

                saveConfig();

                adapter.notifyDataSetChanged();
            }
        });
        formDuplicate.show();
    }

    /**
     * Asks for confirmation, then removes the item from whichever folder holds it, from both
     * selections, from the last-started lists and toolbar, and deletes its data folder before
     * saving.
     */
    protected void deleteItem(CollectionItem item) {
        final CollectionItem deleteItem = item;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.collection_item_delete);
        dialog.setCaption("common_delete");
        dialog.setSize(260, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView text = (TextView)dialog.getView().findViewById(R.id.message);
        text.setText(Localization.getString("msg_delete_game"));

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.confirm) {
                    if (deleteItem.getID() == null || deleteItem.getID().trim().equals("")) return;
                    // The item may sit in any folder, so its list is searched for across the whole
                    // tree.
                    List list = getStoreByItem(deleteItem);
                    if (list.remove(deleteItem)) {
                        adapter.remove(deleteItem);
                        if (selectedList != null)
                            selectedList.remove(deleteItem);
                        if (selectedMove != null)
                            selectedMove.remove(deleteItem);
                        AndroidFile dir = new AndroidFile(Global.gamesDataPath, deleteItem.getID() + "/");
                        Files.deleteDirectory(dir);
                        config.isChange = true;

                        lastStarted.lastItems.remove(deleteItem);
                        // Looks up the ID's position in lastItemIDs so it can be removed by index.
                        int i, index = -1;
                        for (i=0;i<lastStarted.lastItemIDs.size();i++) {
                            if (lastStarted.lastItemIDs.get(i).equals(deleteItem.ID)) {
                                index = i;
                                break;
                            }
                        }
                        if (index > -1) lastStarted.lastItemIDs.remove(index);

                        toolbars.removeLastGame(deleteItem);

                        saveConfig();

                        adapter.notifyDataSetChanged();
                    }
                }

                // Both buttons close the dialog after their action.
                dialog.dismiss();
            }
        };

        dialog.getView().findViewById(R.id.confirm).setOnClickListener(listener);
        dialog.getView().findViewById(R.id.close).setOnClickListener(listener);

        dialog.show();
    }

    /**
     * Decides whether cut items may be pasted into the open folder: pasting where they came from
     * is refused, and if any cut item is a folder, pasting is refused when that folder is the open
     * folder or one of its ancestors.
     */
    private boolean isValidTarget(CollectionFolder folder) {
        if (folder == currentFolder) return false; // disable

        for (CollectionItem item : selectedMove)
            if (item.type == CollectionItemType.folder) {
                // The path is the navigation stack plus the open folder, with null standing for
                // the root.
                List<CollectionFolder> path = new LinkedList<CollectionFolder>();
                if (currentFolder == null)
                    path.add(null);
                else
                    for (CollectionFolder f : parentFolders)
                        path.add(f);
                path.add(currentFolder);

                for (int i=0;i<path.size();i++) {
                    CollectionFolder f = path.get(i);
                    boolean result = false;
                    for (CollectionItem movedItem : selectedMove)
                        if (movedItem.type == CollectionItemType.folder) {
                            if (movedItem == f) {
                                result = true;
                                break;
                            }
                        }
                    if (result) {
                        return false;
                    }
                }

                break;
            }

        return true;
    }

    /**
     * Entering edit mode shows checkboxes and hides paste until editing ends.
     */
    private void editCollectionStart() {
        setEditMode();
        adapter.enableSelection(true);
        adapter.notifyDataSetChanged();
        pasteButton.setVisibility(View.GONE);
    }

    /**
     * Leaving edit mode hides checkboxes, reevaluates the paste button and saves moves or other
     * changes made meanwhile.
     */
    private void editCollectionEnd() {
        setStandardMode();
        adapter.enableSelection(false);
        adapter.notifyDataSetChanged();
        checkPasteButton();

        if (config.isChange) saveConfig();
    }

    /**
     * Paste is shown only when cut items exist and isValidTarget allows their source folder to be
     * pasted into the open folder.
     */
    private void checkPasteButton() {
        if (selectedPath != null && selectedMove != null && selectedMove.size() > 0
                && isValidTarget(selectedPath.get(selectedPath.size() - 1)))
            pasteButton.setVisibility(View.VISIBLE);
        else
            pasteButton.setVisibility(View.GONE);
    }

    /**
     * Pushes the current folder (null for the root) onto parentFolders before opening folder; the
     * selection is cleared.
     */
    protected void navigateDownTo(CollectionFolder folder) {
        parentFolders.add(currentFolder);
        currentFolder = folder;
        adapter.setItems(folder.items);
        adapter.notifyDataSetChanged();
        title.setText(folder.description);
        checkPasteButton();
        clearSelection();
    }

    /**
     * Pops the last ancestor; null means the root, which shows the root list and collection title.
     * Callers must make sure a parent was pushed, as onBackPressed does by checking currentFolder.
     */
    protected void navigateUp() {
        int i = parentFolders.size() - 1;
        CollectionFolder folder = parentFolders.get(i);
        parentFolders.remove(i);

        if (folder == null) {
            currentFolder = null;
            adapter.setItems(config.items);
            title.setText(config.title);
        } else {
            currentFolder = folder;
            adapter.setItems(folder.items);
            title.setText(currentFolder.description);
        }
        adapter.notifyDataSetChanged();
        checkPasteButton();
        clearSelection();
    }

    protected void showEditOptions() {
        // Nothing selected shows a short note instead of the menu.
        if (!adapter.isSomethingSelected()) {
            MessageInfo.shortInfo("msg_nothing_selected");
            return;
        }
        ImageViewer editCollection = new ImageViewer();
        editCollection.setCaption("common_edit");

        editCollection.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter() {
            @Override
            public boolean onSet(List items) {
                items.add(new ImageViewerItem("cut", "move", "common_cut"));

                return true;
            }
        });

        editCollection.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem item) {
                // Picking "move" cuts the selection and leaves edit mode, which can reveal the
                // paste button.
                if (item.getName().equals("move")) {
                    rememberSelected();
                    editCollectionEnd();
                } else
                if (item.getName().equals("unselect")) {

                } else
                if (item.getName().equals("delete")) {

                }
                return true;
            }
        });

        editCollection.show();
    }

    /**
     * Moves the ticked items into selectedMove, unticks them and records the current navigation
     * path ending with the source folder, so pasteSelectedItems knows where to remove them from.
     */
    private void rememberSelected() {
        if (selectedList == null || selectedList.size() == 0) {
            MessageInfo.shortInfo("msg_nothing_selected");
            return;
        }

        if (selectedMove == null) selectedMove = new LinkedList<CollectionItem>();
        else
            selectedMove.clear();

        for (CollectionItem item : selectedList) {
            item.isChecked = false;
            selectedMove.add(item);
        }
        selectedList.clear();
        MessageInfo.info(String.format(Localization.getString("msg_count_selecteditems"), selectedMove.size()));

        // remember currently selected collection folders
        if (selectedPath == null) selectedPath = new LinkedList<CollectionFolder>();
        else
            selectedPath.clear();

        for (CollectionFolder f : parentFolders)
            selectedPath.add(f);
        selectedPath.add(currentFolder);
    }

    /**
     * Paste items from list.
     */
    private void pasteSelectedItems() {
        // Each cut item is appended to the open list and the adapter, then removed from its source
        // list; the cut list is then emptied and the change saved.
        CollectionFolder sourceFolder = selectedPath.get(selectedPath.size() - 1);
        for (CollectionItem item : selectedMove) {
            // paste to folder

            if (currentFolder == null)
                config.items.add(item);
            else
                currentFolder.items.add(item);
            adapter.add(item);
            // remove from upper folder
            if (sourceFolder == null)
                config.items.remove(item);
            else
                sourceFolder.items.remove(item);
        }

        selectedMove.clear();
        pasteButton.setVisibility(View.GONE);
        config.isChange = true;
        updateCollection();
        saveConfig();
    }

    protected void showMainMenuSettings() {
        // Settings form for title, item size and the last-started toolbar.
        CollectionSettings form = new CollectionSettings(config.title, config.itemsSize, config.showLastStarted);
        form.setOnConfirmEventListener(new CollectionSettings.OnConfirmEventListener() {
            @Override
            public void onSave(String title, ImageSize size, boolean showLast) {
                boolean change = size != config.itemsSize;
                config.isChange = true;
                config.title = title;
                config.itemsSize = size;
                // The toolbar is changed only when the option flips; null hides the last-started
                // entries.
                if (config.showLastStarted != showLast)
                    toolbars.showLastGames(showLast ? lastStarted.lastItems : null);
                config.showLastStarted = showLast;

                saveConfig();
                // A new size needs a fresh column width and the adapter set again so the grid uses
                // it.
                if (change) {
                    adapter.setItemsSize(config.itemsSize);
                    adapter.notifyDataSetChanged();
                    grid.setColumnWidth(adapter.itemSizeInPx);
                    grid.setAdapter(adapter);
                }
                CollectionActivity.this.title.setText(title);
            }
        });

        form.show();
    }

    /**
     * Standard mode lets taps open folders and items; the toolbar shows last-started entries when
     * enabled.
     */
    private void setStandardMode() {
        mode = CollectionMode.standard;

        toolbars.setStandardMode(config.showLastStarted, lastStarted.lastItems);
    }

    private void setEditMode() {
        mode = CollectionMode.edit;
        toolbars.setEditMode();
    }

    /**
     * Moves item to the front of the last-started list and rebuilds the ID list from at most
     * maxLastCount leading items before saving. Example: [B, A, C] with A started becomes [A, B,
     * C]; if the first stored ID already equals A's ID, nothing changes.
     */
    protected void rememberCurrentRun(CollectionItem item) {

        if (lastStarted == null || lastStarted.lastItems == null) return;

        int count = lastStarted.lastItems.size();
        if (count == 0)
            lastStarted.lastItems.add(item);
        else {
            if (lastStarted.lastItemIDs.get(0).equals(item.getID())) return;

            if (lastStarted.lastItems.contains(item))
                lastStarted.lastItems.remove(item);
            lastStarted.lastItems.add(0, item);
        }

        lastStarted.lastItemIDs.clear();
        int c = Math.min(CollectionLastStartedItems.maxLastCount, lastStarted.lastItems.size());
        for (int i=0;i<c;i++) {
            lastStarted.lastItemIDs.add(lastStarted.lastItems.get(i).getID());
        }

        saveLastStartedGames();
    }

    /**
     * Updates the item and its toolbar entry only; saving is left to the caller.
     */
    protected void updateItem(CollectionItem item, String description, String avatar) {
        item.setDescription(description);
        item.setAvatar(avatar);

        toolbars.updateLastGameView(item);
    }

    /**
     * Moves each selected item one place up in the open list; nothing moves when the topmost
     * selected item is already first. Example: [A,B,C,D] with B and D selected; removing gives
     * [A,C], B goes to 0 giving [B,A,C], D to 2 giving [B,A,D,C].
     */
    private void moveSelectedUp() {
        if (selectedList == null || selectedList.size() == 0) return; // nothing
        List list;
        if (currentFolder == null)
            list = config.items;
        else
            list = currentFolder.items;

        // After this step each selected item's tag holds its index and selectedList is in list
        // order.
        if (selectedList.size() > 1)
            sortSelection(list);
        else {
            CollectionItem item = selectedList.get(0);
            item.tag = list.indexOf(item);
        }

        if (selectedList.get(0).tag == 0) return; // nothing to do
        for (CollectionItem item : selectedList) {
            list.remove(item);
        }

        for (CollectionItem item : selectedList) {
            list.add(item.tag - 1, item);
        }

        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        // The change is saved later, when editing ends.
        config.isChange = true;
    }

    /**
     * Mirror of moveSelectedUp, moving each selected item one place down; nothing moves when the
     * lowest selected item is already last. Example: [A,B,C,D] with A and C selected; removing
     * gives [B,D], A goes to 1 giving [B,A,D], C to 3 giving [B,A,D,C].
     */
    private void moveSelectedDown() {
        if (selectedList == null || selectedList.size() == 0) return; // nothing
        List list;
        int index = -1;
        if (currentFolder == null)
            list = config.items;
        else
            list = currentFolder.items;

        index = list.size() - 1;
        if (index < 0) index = 0;


        int c = selectedList.size();
        if (c > 1)
            sortSelection(list);
        else {
            CollectionItem item = selectedList.get(0);
            item.tag = list.indexOf(item);
        }

        if (selectedList.get(c - 1).tag == index) return; // nothing to do

        for (CollectionItem item : selectedList) {
            list.remove(item);
        }
        for (CollectionItem item : selectedList) {
            list.add(item.tag + 1, item);
        }
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        config.isChange = true;
    }

    /**
     * Orders selectedList by position in store, and while comparing stores each item's index in
     * its tag; with two or more items every item takes part in a comparison, so every tag is set.
     */
    private void sortSelection(final List store) {

        Collections.sort(selectedList, new Comparator<CollectionItem>() {

            @Override
            public int compare(CollectionItem lhs, CollectionItem rhs) {
                lhs.tag = store.indexOf(lhs);
                rhs.tag = store.indexOf(rhs);

                return lhs.tag > rhs.tag ? 1 : -1;
            }
        });
    }

    // Clears selection in all selected items.
    private void clearSelection() {
        // Unticks every selected item and empties the list; does nothing before the first
        // selection.
        if (selectedList == null) return;

        Iterator<CollectionItem> iterator = selectedList.iterator();
        while (iterator.hasNext()) {
            iterator.next().isChecked = false;
        }
        selectedList.clear();
    }

    /**
     * Opens the collection tips; switching the show-on-start option there is saved right away in
     * CrossSettings.
     */
    protected void showHelp(String url) {
        HelpViewer formHelp = new HelpViewer("common_help", "help/tips/collection/index.html", url,
                CrossSettings.showCollectionToolTip, false, true);
        formHelp.setOnHelpEventListener(new HelpViewer.HelpEventListener() {
            @Override
            public void onStartEnable(boolean enable) {
                CrossSettings.showCollectionToolTip = enable;
                CrossSettings.save();
            }
        });
        formHelp.show();
    }

    /**
     * Sorts the open list by description ignoring case and saves at once.
     */
    private void sortItems() {
        List<CollectionItem> list = currentFolder == null ? config.items : currentFolder.items;
        Collections.sort(list, new Comparator<CollectionItem>() {
            @Override
            public int compare(CollectionItem item1, CollectionItem item2) {
                String s1 = item1.description.toLowerCase();
                String s2 = item2.description.toLowerCase();
                return s1.compareTo(s2);
            }
        });

        adapter.setItems(list);
        adapter.notifyDataSetChanged();
        config.isChange = true;

        saveConfig();
    }

    /**
     * Reapplies theme images to the help and paste buttons and the toolbars after a theme change.
     */
    protected void updateTheme() {
        ImageView btnHelp = (ImageView)findViewById(R.id.collection_help);
        btnHelp.setThemeImage("help");
        ImageView btnPaste = (ImageView) findViewById(R.id.collection_paste);
        btnPaste.setThemeImage("paste");

        toolbars.updateTheme();
    }

}
