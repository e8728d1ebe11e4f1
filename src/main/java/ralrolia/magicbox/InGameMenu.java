/*
 * Builds the in-game settings grid and carries out the entry the user picks. The constructor adds
 * one ImageViewerItem per entry, each tagged with its SettingsItemType, hands the finished list to
 * the adapter and routes picks to onItem, which switches on that tag. Most entries just open a
 * dialog or mode; a few also write settings: leaving design mode and closing screen adjustment
 * save EmuConfig, the loopers editor saves the loopers after relinking them, and widget import
 * first saves the layout settings.
 */
package ralrolia.magicbox;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.UUID;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.controls.HelpViewer;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.WidgetsImporter;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.ScreenDesign;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;
import fentenix.logging.MessageInfo;
import fentenix.mapper.Looper;
import fentenix.mapper.Loopers;
import fentenix.mapper.Mapper;

/**
 * The in-game settings menu (EmuManager.showMainMenu): a grid of the settings entries, each
 * opening its dialog or mode.
 */
public class InGameMenu extends ImageViewer {

    public InGameMenu(Context context) {
        super(context);
        setCaption("common_settings");

        // The mode is read once here, so the edit-mode entry shows end or start for the mode at
        // construction; onItem reads it again when the entry is picked.
        boolean design = EmuManager.mode == Mode.design;
        add(SettingsItemType.edit_mode, design ? "dmode_end" : "dmode_start", "genset_menu_editmode");
        add(SettingsItemType.screen_adjust, "screen_adjust", "genset_menu_screen_adjust");
        add(SettingsItemType.save_state, "state_save", "genset_menu_savestate");
        add(SettingsItemType.load_state, "state_load", "genset_menu_loadstate");
        add(SettingsItemType.screenshot, "screenshot", "genset_menu_screenshot");
        add(SettingsItemType.screenshot_gallery, "gallery", "genset_menu_gallery");
        add(SettingsItemType.hide_all_buttons, "hide_widgets", "genset_menu_hide_buttons");
        add(SettingsItemType.input_method, "input_method", "genset_menu_input_method");
        add(SettingsItemType.gamepads_reset, "assign_players", "genset_menu_gamepads_reset");
        add(SettingsItemType.import_widgets, "widget_import", "genset_menu_import_widgets");
        add(SettingsItemType.loopers, "mapper_looper", "common_loopers");
        add(SettingsItemType.pixel_trigger, "pixel_trap", "genset_menu_pixel_triggers");
        add(SettingsItemType.layout_scripts, "combo_script", "common_scripts");
        add(SettingsItemType.help, "help", "common_help");
        // Called after the last add so the adapter gets the full entry list.
        initAdapter(images);

        setOnImageViewerEventListener(new ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem item) {
                // The cast holds because add tags every item with its SettingsItemType.
                onItem((SettingsItemType) item.getTag());
                return true;
            }
        });
    }

    private void add(SettingsItemType type, String themeID, String description) {
        ImageViewerItem item = new ImageViewerItem(themeID, type.name(), description);
        item.setTag(type);
        images.add(item);
    }

    private void onItem(SettingsItemType type) {
        Context context = getContext();
        switch (type) {
            case edit_mode:
                boolean design = EmuManager.mode == Mode.design;
                // The current mode is closed before the other starts. Only the design-to-play
                // switch saves EmuConfig, after play mode has started; entering design mode writes
                // nothing.
                ModeManager.closeMode();
                if (design) {
                    ModeManager.startPlayMode();
                    EmuConfig.save();
                } else
                    ModeManager.startDesignMode();
                break;
            case screen_adjust:
                ScreenDesign.start(new ScreenDesign.ScreenDesignEventListener() {
                    @Override
                    public void onClose() {
                        EmuConfig.save();
                    }
                });
                break;
            case save_state:
            case load_state:
                // Both state entries share this gate; when states are allowed, the entry picked
                // chooses save or load for the same dialog.
                if (!EmuManager.isSaveStateEnabled)
                    MessageInfo.info("msg_save_states_blocked");
                else
                    new uiSaveState(context, type == SettingsItemType.save_state ? SaveStateAction.save : SaveStateAction.load).show();
                break;
            case screenshot:
                AndroidFile dir = new AndroidFile(Global.currentGameScreenShotsPath);
                // The screenshots folder is created on first use, and a random UUID name gives
                // each shot its own file instead of overwriting the last one.
                if (!dir.exists()) dir.mkdirs();
                EmuVideo.createScreenshot(new AndroidFile(dir, UUID.randomUUID() + ".png"));
                break;
            case screenshot_gallery:
                File[] files = new AndroidFile(Global.currentGameScreenShotsPath).listFiles();
                // A null listing and an empty folder both end in the same message.
                if (files == null || files.length == 0) {
                    MessageInfo.info("msg_no_screenshots");
                } else {
                    uiScreenshotGallery gallery = new uiScreenshotGallery(context);
                    gallery.setFiles(files);
                    gallery.show();
                }
                break;
            case hide_all_buttons:
                EmuManager.hideAllButtons(null);
                break;
            case input_method:
                EmuManager.showOsKeyboard();
                break;
            case gamepads_reset:
                // Does nothing while there is no gamepad list.
                if (Mapper.gamepads != null) Mapper.resetGamepads();
                break;
            case import_widgets:
                // The layout settings are saved before the importer is cleared and opened.
                SaveSettings.save(SaveSettingsType.layout);
                WidgetsImporter.clear();
                new WidgetsImporter().show(context);
                break;
            case loopers:
                LooperEditor editor = new LooperEditor(null, Loopers.items());
                editor.setOnLoopersEventListener(new LooperEditor.LoopersEventListener() {
                    @Override
                    public void onPick(List<Looper> data) {
                        // setLoopers must come first: it replaces the static list and relinks
                        // mapped buttons to the new objects, and save writes whatever that static
                        // list holds, so the reverse order would write the old loopers.
                        Loopers.setLoopers(data);
                        Loopers.save();
                    }
                });
                editor.show();
                break;
            case pixel_trigger:
                new PixelTriggerSettings().show();
                break;
            case layout_scripts:
                new LayoutScriptSettings().show();
                break;
            case help:
                new HelpViewer("common_help", "help/tips/ingame/index.html", "help/tips/ingame/index.html").show();
                break;
            // Any other type does nothing.
            default:
                break;
        }
    }
}
