/*
 * Hosts a running game. onCreate takes the game ID and config path from the intent, points Global
 * at this activity and game, builds a full-size DosboxVideo in a FrameLayout, then hands an
 * EmuEvents listener to EmuManager.init. EmuEvents.onInit loads the mapper, starts input and runs
 * the native core on its own thread; when the core returns, the UI thread quits unless teardown
 * already began. Leaving goes through onQuit, which saves what changed and finishes, and through
 * the listener's onApplicationDispose, which stops the core, waits briefly for its thread and
 * clears framework state, guarded by the disposed flag so it runs once.
 */
package ralrolia.magicbox;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fentenix.Global;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.NativeCore;
import fentenix.core.NativeOption;
import fentenix.core.Screen;
import fentenix.core.SystemUiModes;
import fentenix.dosbox.DosboxConfig;
import fentenix.dosbox.Input;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.ModeManager;
import fentenix.gui_modes.WidgetConfigurationDialog;
import fentenix.keyboard.SystemKeyboard;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import fentenix.locales.Localization;
import fentenix.logging.MessageInfo;
import fentenix.mapper.Mapper;
import fentenix.mouse.MouseType;
import fentenix.mouse.PhysicalMouse;

/**
 * Runs one game: the video view, the framework (EmuManager) and the native core. The launcher
 * starts it after writing the emulator config with DosboxConfig.saveToFile. EmuManager's events
 * go to the inner EmuEvents, because their onPause() cannot share its name with Activity.onPause().
 */
public class uiEmulationActivity extends Activity {
    /** ID of the collection item, as given to Global.setCurrentGame. */
    public static final String EXTRA_GAME_ID = "game_id";
    /** Path of the config file DosboxConfig.saveToFile wrote. */
    public static final String EXTRA_START_CONFIG = "start_config";

    private DosboxVideo video;
    /**
     * Read from the intent in onCreate and passed to nativeStart on the core thread.
     */
    private String startConfig;
    /**
     * Null until onInit starts the core.
     */
    private Thread coreThread;
    /**
     * Set only by onApplicationDispose; the core thread's end-of-run callback, posted to the UI
     * thread, reads it to skip quitting during teardown.
     */
    private boolean disposed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here and again in onResume so the shared static context is this activity while it is
        // in front.
        Global.context = this;
        // Selects the game first so Global's current-game paths, which onInit later copies for the
        // core, point at it.
        Global.setCurrentGame(getIntent().getStringExtra(EXTRA_GAME_ID));
        startConfig = getIntent().getStringExtra(EXTRA_START_CONFIG);
        SaveSettings.init();
        Screen.init();
        Screen.updateSystemSettings(this);

        FrameLayout root = new FrameLayout(this);
        video = new DosboxVideo(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(video);
        setContentView(root);
        // joystick motions and captured pointer events go to the focused view only
        video.requestFocus();
        SystemUiModes.init(this, root, video.getHolder());

        // Called only after the video view and system UI modes are set up.
        EmuManager.init(new EmuEvents());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.context = this;
        video.onResume();
        EmuManager.setNavigationbarVisibility();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the video pauses before the activity does and resumes after it.
        video.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells EmuManager whether the activity is really ending.
        EmuManager.onApplicationDispose(isFinishing());
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen values are refreshed before EmuManager reacts to the new configuration.
        Screen.updateSystemSettings(this);
        EmuManager.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // EmuManager sees every key first; only keys it does not consume reach the Activity.
        if (EmuManager.onHandleKey(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    /** Keys the mode leaves alone: Menu opens the in-game menu, Back quits (onBackPressed). */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (EmuManager.onHandleKey(keyCode, event)) return true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            EmuManager.showMainMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through EmuManager.quit instead of the default finish.
        EmuManager.quit();
    }

    private void addWidgetType(ImageViewer viewer, WidgetType type, String themeID, String description) {
        ImageViewerItem item = new ImageViewerItem(themeID, type.name(), description);
        item.setTag(type);
        viewer.images.add(item);
    }

    private class EmuEvents implements EmuManager.onEmuManagerEventListener {

        @Override
        public void onInit() {
            // This flag is what InGameMenu checks before opening the save or load dialog.
            EmuManager.isSaveStateEnabled = DosboxConfig.config.isSaveStateUnlocked();
            Mapper.load();
            Input.start();

            // the core runs until nativeStop or until the game session ends in the core (DOS exit);
            // its first picture size starts the layout (EmuVideo)
            final String gameRootPath = Global.currentGameRootPath;
            // The root path is copied on the UI thread before the thread starts, so the core gets
            // this game's path even if Global's current game changes later.
            coreThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocks this thread for the whole session.
                    NativeCore.nativeStart(startConfig, gameRootPath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When onApplicationDispose stopped the core, disposed is already true
                            // and quitting is skipped; only a core that ended by itself triggers
                            // quit, and it does so on the UI thread.
                            if (!disposed) EmuManager.quit();
                        }
                    });
                }
            }, "core");
            coreThread.start();
        }

        @Override
        public boolean onPause() {
            NativeCore.nativePause(true);
            return true;
        }

        @Override
        public boolean onUnPause() {
            NativeCore.nativePause(false);
            return true;
        }

        /** Keeps what was changed and goes back to the collection; onDestroy ends the core. */
        @Override
        public void onQuit() {
            // Each config is written only when it reports a change.
            if (SaveSettings.has(SaveSettingsType.layout)) EmuConfig.save();
            if (DosboxConfig.isModified()) DosboxConfig.save();
            finish();
        }

        @Override
        public void onApplicationDispose(boolean finishing) {
            // The flag makes teardown run once even if this is reached again, and tells the core
            // thread's callback not to quit.
            if (disposed) return;
            disposed = true;

            NativeCore.nativeStop();
            if (coreThread != null) {
                // wakes the core thread if it waits for pixel triggers
                coreThread.interrupt();
                try {
                    // Waits at most two seconds; if the core thread is still running after that,
                    // teardown goes on without it, and an interrupt while waiting is only logged.
                    coreThread.join(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Input stops only after the core has been stopped and joined; the framework state is
            // disposed and reset after that.
            Input.stop();

            if (EmuManager.systemKeyboard != null) EmuManager.systemKeyboard.dispose();
            EmuManager.dispose();
            EmuManager.reset();
            SystemUiModes.release();
            EmuVideo.surface = null;
        }

        @Override
        public void onMouseTypeChange(MouseType mouseType) {
            // Only the physical type captures the pointer; every other type releases it.
            if (mouseType == MouseType.physical) PhysicalMouse.capture();
            else PhysicalMouse.release();
        }

        @Override
        public void onNativeOption(NativeOption option, int option_data, String option_text) {
            // The option is sent as its ordinal, so the native side depends on NativeOption's
            // declaration order; reordering the enum changes the codes.
            NativeCore.nativeSetOption(option.ordinal(), option_data, option_text);
        }

        /** Offers the widget types; the chosen one is created at (x,y) in the current design layer. */
        @Override
        public void onNewWidget(final float x, final float y) {
            ImageViewer viewer = new ImageViewer(uiEmulationActivity.this);
            viewer.setCaption("common_widgets");
            addWidgetType(viewer, WidgetType.key, "widget_key", "widget_name_key");
            addWidgetType(viewer, WidgetType.touch_action, "widget_mouse", "widget_name_mouse");
            addWidgetType(viewer, WidgetType.mouse_type, "widget_mouse_nav", "widget_name_mousetype");
            addWidgetType(viewer, WidgetType.dpad, "widget_dpad", "widget_name_joystick");
            addWidgetType(viewer, WidgetType.folder, "widget_folder", "widget_name_folder");
            addWidgetType(viewer, WidgetType.combo, "widget_combo", "widget_name_combo");
            addWidgetType(viewer, WidgetType.point_click, "widget_pointclick", "widget_name_target");
            addWidgetType(viewer, WidgetType.special, "widget_special", "widget_name_special");
            addWidgetType(viewer, WidgetType.looper, "widget_looper", "widget_name_looper");
            addWidgetType(viewer, WidgetType.walkthrough, "widget_walkthrough", "widget_name_walkthrough");
            addWidgetType(viewer, WidgetType.journal, "widget_journal", "widget_name_journal");
            addWidgetType(viewer, WidgetType.zoom, "widget_zoom", "widget_name_zoom");
            addWidgetType(viewer, WidgetType.dungeon, "widget_dungeon", "widget_name_dungeon");
            // The adapter is initialised after all thirteen types are added.
            viewer.initAdapter(viewer.images);
            viewer.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
                @Override
                public boolean onPick(ImageViewerItem item) {
                    // The new widget goes into the design mode's current layer, is initialised
                    // before its first update, registered as newly added, and the video is redrawn
                    // so it appears.
                    Widget widget = EmuManager.createWidgetByType((WidgetType) item.getTag(), x, y);
                    EmuManager.addWidget(ModeManager.getDesignMode().currentLayer, widget);
                    widget.init();
                    widget.update();
                    EmuManager.addNewWidget(widget);
                    EmuVideo.redraw();
                    return true;
                }
            });
            viewer.show();
        }

        @Override
        public WidgetConfigurationDialog onGetWidgetConfigurationWindow(Widget widget, boolean multi) {
            return new WidgetConfigurationDialog(uiEmulationActivity.this, widget, multi);
        }

        @Override
        public void onNativeMessageCode(int code) {
            MessageInfo.infoEx(String.format(Localization.getString("msg_native_code"), code));
        }

        @Override
        public SystemKeyboard onCreateSystemKeyboard() {
            // The app's own keyboard class, fully qualified because the framework type of the same
            // name is imported.
            return new ralrolia.magicbox.SystemKeyboard();
        }

        @Override
        public void onMainMenuShow() {
            // A new menu per call, so its edit-mode entry matches the mode at that moment.
            new InGameMenu(uiEmulationActivity.this).show();
        }
    }
}
