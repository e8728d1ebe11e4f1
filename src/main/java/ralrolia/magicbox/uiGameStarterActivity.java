/*
 * Drives the launcher on top of CollectionActivity: onCreate sets the global context and English
 * as the only language, wires item clicks and long clicks, then calls init, while the overridden
 * hooks supply theme, welcome screen, logo and project data. A click selects the game, loads its
 * DosboxConfig, writes it to dosbox.conf in the game's temp folder and starts uiEmulationActivity
 * with the game ID and that path. The long-click and "+" menus are ImageViewers whose picks are
 * dispatched by item name. New games get a folder and a default profile saved before they join the
 * store, and each collection change sets config.isChange and saves.
 */
package ralrolia.magicbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.UUID;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.FileBrowser;
import fentenix.IO.StorageInfo;
import fentenix.IO.Storages;
import fentenix.collection.CollectionActivity;
import fentenix.collection.CollectionFolder;
import fentenix.collection.CollectionItem;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.controls.SimpleTitlePickerDialog;
import fentenix.core.AutoFill;
import fentenix.core.EStartProgram;
import fentenix.dosbox.DosboxConfig;
import fentenix.locales.Language;
import fentenix.locales.Localization;
import fentenix.logging.MessageInfo;

/**
 * The launcher: the game collection of the app. Starts a game in uiEmulationActivity, adds games
 * and folders, and offers the item actions of CollectionActivity.
 */
public class uiGameStarterActivity extends CollectionActivity {

    private static final Language ENGLISH = new Language("en", "en", "en");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.context = this;
        // English is the only language offered and also the default.
        Localization.setLanguages(new Language[]{ENGLISH}, ENGLISH);

        // Clicks and long clicks go to the overridable handlers below; the listener is set before
        // init.
        itemEvents = new OnItemClickListener() {
            @Override
            public void onClick(CollectionItem item) {
                onCollectionItemClick(item);
            }

            @Override
            public void onLongClick(CollectionItem item) {
                onCollectionItemLongClick(item);
            }
        };

        init(getString(R.string.app_name));
    }

    @Override
    protected void onLoadCustomResources() {
        Global.logo = R.drawable.logo;
        Global.clientProject = new ProjectSpecificData();
    }

    @Override
    protected void onThemeLoad() {
        // Only the exact code "conservative" picks that theme; any other value, null included,
        // gives the magic theme.
        AppTheme.load("conservative".equals(themeCode) ? ThemeType.conservative : ThemeType.magic);
    }

    @Override
    protected fentenix.controls.WelcomeScreen getWelcomeScreen() {
        return new WelcomeScreen();
    }

    @Override
    protected int getWelcomeScreenVersion() {
        return WelcomeScreen.getVersion();
    }

    @Override
    protected Intent getApplicationIntent() {
        return new Intent(this, uiGameStarterActivity.class);
    }

    @Override
    protected void onMainSettings() {
        showMainMenuSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for request codes 3 and 4 pass the returned URI to the welcome screen as the
        // settings or the games directory. A failed result, missing data, no welcome screen or any
        // other request code is ignored.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK && data != null && welcomeScreen != null)
                    welcomeScreen.selectSAFSettingsDirectory(data.getData());
                break;
            case 4:
                if (resultCode == Activity.RESULT_OK && data != null && welcomeScreen != null)
                    welcomeScreen.selectSAFGamesDirectory(data.getData());
                break;
        }
    }

    /** Starts the game: remembered as last started, its emulator config written, emulation opened. */
    @Override
    protected void onCollectionItemClick(CollectionItem item) {
        // The item is remembered even when loading its profile fails below.
        rememberCurrentRun(item);

        Global.setCurrentGame(item.getID());
        // A RuntimeException while loading ends the start with a message; no config is written and
        // no activity starts.
        try {
            DosboxConfig.load();
        } catch (RuntimeException e) {
            MessageInfo.info("msg_profile_load_failed");
            return;
        }

        Global.startProgram = EStartProgram.main;
        // The config is written before the activity starts and only its path travels in the
        // intent; the emulation activity hands that path to the core.
        AndroidFile startConfig = new AndroidFile(Global.currentGameTempPath, "dosbox.conf");
        DosboxConfig.saveToFile(startConfig);

        Intent intent = new Intent(this, uiEmulationActivity.class);
        // The ID goes along too because the emulation activity selects the game again itself.
        intent.putExtra(uiEmulationActivity.EXTRA_GAME_ID, item.getID());
        intent.putExtra(uiEmulationActivity.EXTRA_START_CONFIG, startConfig.getAbsolutePath());
        startActivity(intent);
    }

    /** The actions on one item. */
    @Override
    protected void onCollectionItemLongClick(final CollectionItem item) {
        ImageViewer menu = new ImageViewer();
        menu.setCaption("common_edit");
        menu.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter() {
            @Override
            public boolean onSet(List<ImageViewerItem> items) {
                // Folders offer only delete; games get four more entries before it.
                if (!item.isFolder()) {
                    items.add(new ImageViewerItem("profile_edit", "program", "common_settings"));
                    items.add(new ImageViewerItem("swap_image", "avatar", "collection_avatar"));
                    items.add(new ImageViewerItem("profile_shortcut", "shortcut", "collection_shortcut"));
                    items.add(new ImageViewerItem("profile_duplicate", "duplicate", "common_duplicate"));
                }
                items.add(new ImageViewerItem("profile_delete", "delete", "common_delete"));
                return true;
            }
        });
        menu.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem picked) {
                // Dispatch is by the name given as the second ImageViewerItem argument above; a
                // name matching none of these does nothing.
                String name = picked.getName();
                if (name.equals("program"))
                    showProgramSettings(item);
                else if (name.equals("avatar"))
                    pickAvatar(item);
                else if (name.equals("shortcut"))
                    createDesktopShortcut(item);
                else if (name.equals("duplicate"))
                    duplicateItem(item);
                else if (name.equals("delete"))
                    deleteItem(item);
                return true;
            }
        });
        menu.show();
    }

    /** Program parameters and free space of the game's profile. */
    private void showProgramSettings(CollectionItem item) {
        // Loading makes this item the current game as a side effect, and a failure shows the same
        // message as a failed start.
        Global.setCurrentGame(item.getID());
        try {
            DosboxConfig.load();
        } catch (RuntimeException e) {
            MessageInfo.info("msg_profile_load_failed");
            return;
        }
        // The form opens with the profile's current values; on pick they are written back into the
        // loaded config and saved.
        ProgramSettings form = new ProgramSettings(this, DosboxConfig.config.mainProgramFreeSize,
                DosboxConfig.config.mainProgramParams);
        form.setOnProgramSettingsListener(new ProgramSettings.OnProgramSettingsListener() {
            @Override
            public void onPick(int freeSize, String params) {
                DosboxConfig.config.mainProgramFreeSize = freeSize;
                DosboxConfig.config.mainProgramParams = params;
                DosboxConfig.save();
            }
        });
        form.show();
    }

    private void pickAvatar(final CollectionItem item) {
        Storages.onDrivePick(this, new Storages.onDrivePickListener() {
            @Override
            public void onPick(StorageInfo storage) {
                FileBrowser fb = new FileBrowser(uiGameStarterActivity.this, storage.path,
                        new String[]{".png", ".jpg", ".jpeg", ".gif", ".bmp"});
                fb.setCaption("collection_avatar");
                fb.setOnPickFileEvent(new FileBrowser.OnPickFileClickListener() {
                    @Override
                    public boolean onPick(String path) {
                        // The avatar keeps only the lowercased extension of the picked file:
                        // "/x/Cover.JPG" gives name "cover.jpg", extension ".jpg" and avatar name
                        // "avatar.jpg".
                        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
                        String avatar = updateAvatar(item, path, "avatar" + name.substring(name.lastIndexOf('.')));
                        updateItem(item, item.getDescription(), avatar);
                        // Marked changed, saved, then the collection is redrawn so the new avatar
                        // shows.
                        config.isChange = true;
                        saveConfig();
                        updateCollection();
                        return true;
                    }
                });
                fb.show();
            }
        });
    }

    /** "+": a new game or a new folder in the folder shown. */
    @Override
    protected void addNewCollectionItem() {
        ImageViewer menu = new ImageViewer();
        menu.setCaption("common_add");
        menu.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter() {
            @Override
            public boolean onSet(List<ImageViewerItem> items) {
                items.add(new ImageViewerItem("profile_newgame", "game", "collection_new_game"));
                items.add(new ImageViewerItem("profile_newfolder", "folder", "collection_new_folder"));
                return true;
            }
        });
        menu.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
            @Override
            public boolean onPick(ImageViewerItem picked) {
                // Any pick other than "game" creates a folder.
                final boolean isGame = picked.getName().equals("game");
                SimpleTitlePickerDialog title = new SimpleTitlePickerDialog(
                        Localization.getString(isGame ? "collection_new_game" : "collection_new_folder"));
                title.setOnSimpleTitlePickerEventListener(new SimpleTitlePickerDialog.SimpleTitlePickerEventListener() {
                    @Override
                    public void onPick(String name) {
                        // A game still needs its program, so it is only created in pickProgram; a
                        // folder is added at once with a new random ID.
                        if (isGame)
                            pickProgram(name);
                        else
                            addItem(new CollectionFolder(name, UUID.randomUUID().toString()));
                    }
                });
                title.show();
                return true;
            }
        });
        menu.show();
    }

    private void pickProgram(final String name) {
        // Opens at the folder remembered under program_folder and lists only .exe, .com and .bat
        // files.
        FileBrowser fb = new FileBrowser(this, Global.gamesPath, AutoFill.get("program_folder"),
                new String[]{".exe", ".com", ".bat"}, false);
        fb.setCaption("collection_pick_program");
        fb.setOnPickFileEvent(new FileBrowser.OnPickFileClickListener() {
            @Override
            public boolean onPick(String path) {
                AndroidFile program = new AndroidFile(path);
                // Remembers the program's folder so the next pick starts there.
                AutoFill.set("program_folder", program.getParent());
                createGame(name, program);
                return true;
            }
        });
        fb.show();
    }

    /** A new game: its Data/<ID>/ folder with a default profile that starts the program. */
    private void createGame(String name, AndroidFile program) {
        CollectionItem item = new CollectionItem("avatar.png", name, UUID.randomUUID().toString());

        // Switching the current game to the new ID first makes Global's current-game paths name
        // the new game before its folder is made and the profile is saved.
        Global.setCurrentGame(item.getID());
        new AndroidFile(Global.currentGameRootPath).mkdirs();

        DosboxConfig profile = new DosboxConfig();
        profile.setTitle(name);
        // Drive C is the program's folder, given relative to the "<games>" drive, and the main
        // program is its file name.
        profile.setDriveC(new AndroidFile(program.getParent()).getRelativeHumanReadablePath(Storages.getDriveByCode("<games>")));
        profile.setMainProgram(program.getName());
        // The new profile replaces the global config before saving and stays the loaded config
        // afterwards.
        DosboxConfig.config = profile;
        DosboxConfig.save();

        // The item joins the collection only after its profile is saved.
        addItem(item);
    }

    private void addItem(CollectionItem item) {
        getStore().add(item);
        config.isChange = true;
        // Each addition marks the config changed, refreshes the view with the new item, then
        // saves.
        updateCollection(item);
        saveConfig();
    }
}
