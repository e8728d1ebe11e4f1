/*
 * Runs a first-run setup wizard made of inflated pages that the host activity swaps in with
 * setContentView: a home page, a games-folder page, a settings-folder page, a theme choice,
 * console-mode pages and a hints page. One shared click listener moves between pages by reading
 * activePage, and setPage keeps the page being left in previousActivePage so the hints page can
 * step back to where it was reached from. Each folder page lets the user pick a drive, then either
 * a storage-access tree through the system picker or a folder in a file browser. Every pick stores
 * the path in global state and shared preferences and reveals that page's Next button. Closing
 * reports the chosen theme name to the event listener.
 */
package ralrolia.magicbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.FileBrowser;
import fentenix.IO.SAFSupport;
import fentenix.IO.StorageInfo;
import fentenix.IO.Storages;
import fentenix.locales.Localization;
import fentenix.logging.MessageBox;
import fentenix.logging.MessageInfo;

public class WelcomeScreen  extends fentenix.controls.WelcomeScreen {
    /**
     * Each page view is inflated and wired only on its first visit and then kept. Later visits
     * only reapply the state that can change, such as stored paths, and show the cached view
     * again.
     */
    private View homePage;
    private View consolePage;
    private View consoleDetailPage;
    private View dataDirSetupPage;
    private View dataDirGamesPage;
    private View themePage;
    private View hintsPage;
    /**
     * Kept separately because the theme checkboxes toggle its visibility directly, outside the
     * setNextButton helper.
     */
    private View themeNextButton;
    /**
     * Shown only when a stored settings path is non-empty but fails the writable-directory check.
     */
    private TextView invalidDataDir;
    private TextView invalidGamesDir;
    private CheckBox cbxFantasy;
    private CheckBox cbxMaterial;
    /**
     * Looked up again on every visit to the settings-folder page. The pick callbacks write the
     * chosen path into it.
     */
    private EditText settingsPathEdit;
    private EditText gamesPathEdit;
    /**
     * Taken from AppTheme.type when the theme page is first built and changed by the checkboxes.
     * close maps conservative to "conservative" and every other value to "magic".
     */
    private ThemeType themeType;
    private WelcomePage activePage;
    /**
     * Filled by setPage with the page that was showing before the switch. Back on the hints page
     * returns to it.
     */
    private WelcomePage previousActivePage;


    @Override
    public void show() {
        // The wizard always starts from the home page, whatever was shown before.
        setPage(WelcomePage.home);
    }

    /**
     * Makes the two theme checkboxes behave like a radio pair. Visibility is decided before the
     * other box is unchecked. For example, with fantasy checked, a click on material sees both
     * checked, shows Next, sets conservative and then clears fantasy. If the user unchecks the
     * only checked box, both are false and Next hides, but themeType keeps its last value.
     */
    private View.OnClickListener onThemeCheckBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(cbxFantasy.isChecked() || cbxMaterial.isChecked()) {
                themeNextButton.setVisibility(View.VISIBLE);
            } else {
                themeNextButton.setVisibility(View.INVISIBLE);
            }

            switch(v.getId()) {
                case R.id.check_fantasy:
                    themeType = ThemeType.magic;
                    cbxMaterial.setChecked(false);
                    break;
                case R.id.check_material:
                    themeType = ThemeType.conservative;
                    cbxFantasy.setChecked(false);
                    break;
            }
        }
    };

    /**
     * The page being left is saved before the builder runs, and activePage is updated only
     * afterwards. Reaching hints from theme therefore leaves previousActivePage at theme, and
     * reaching it from console_detail leaves it at console_detail.
     */
    private  void setPage(WelcomePage page) {
        previousActivePage = activePage;

        switch (page) {
            case home:
                setHomePage();
                break;

            case data_dir_setup:
                setDataDirSetupPage();
                break;

            case data_dir_games:
                setDataDirGamesPage();
                break;

            case theme:
                setThemePage();
                break;

            case console:
                setConsolePage();
                break;

            case console_detail:
                setConsoleDetailPage();
                break;

            case hints:
                setHintsPage();
                break;
        }

        activePage = page;
    }

    private void close() {
        // Does nothing when no close listener was registered.
        if(event == null)
            return;

        event.onClose(themeType == ThemeType.conservative
                ? "conservative" : "magic");
    }

    private View.OnClickListener onClick;
    /**
     * Builds one listener the first time it is needed and hands the same instance to every button
     * on every page. It dispatches on the clicked view id and, for next and back, on activePage.
     */
    private View.OnClickListener getClick() {
        if(onClick == null){

            onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    switch (v.getId()) {
                        // The Next order is home, games folder, settings folder, theme, hints,
                        // then close. From console_detail, Next also leads to hints.
                        case R.id.next:
                            if (activePage == WelcomePage.home)
                                setPage(WelcomePage.data_dir_games);
                            else
                            if (activePage == WelcomePage.data_dir_games)
                                setPage(WelcomePage.data_dir_setup);
                            else if (activePage == WelcomePage.data_dir_setup)
                                setPage(WelcomePage.theme);
                            else if (activePage == WelcomePage.theme)
                                setPage(WelcomePage.hints);
                            else if (activePage == WelcomePage.console_detail)
                                setPage(WelcomePage.hints);
                            else if (activePage == WelcomePage.hints)
                                close();
                            break;

                        case R.id.back:
                            // After going back to home, activePage is home, so none of the checks
                            // in the following chain match.
                            if (activePage == WelcomePage.data_dir_games)
                                setPage(WelcomePage.home);
                            if (activePage == WelcomePage.theme)
                                setPage(WelcomePage.data_dir_setup);
                            else if (activePage == WelcomePage.data_dir_setup)
                                setPage(WelcomePage.data_dir_games);
                            else if (activePage == WelcomePage.console)
                                setPage(WelcomePage.theme);
                            else if (activePage == WelcomePage.console_detail)
                                setPage(WelcomePage.console);
                            else if (activePage == WelcomePage.hints)
                                setPage(previousActivePage);
                            break;

                        // Without overlay permission this opens the system overlay settings screen
                        // with request code 9999 and stays on the console page. Only when
                        // permission is already granted does it move on to the detail page.
                        case R.id.console_mode_on:
                            Activity mainActivity = (Activity) Global.context;
                            if (!Settings.canDrawOverlays(mainActivity)) {
                                try {
                                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    mainActivity.startActivityForResult(intent, 9999);
                                }catch (Exception e){
                                    // If the settings screen cannot be launched, the user sees
                                    // this notice and the console page is shown again.
                                    MessageInfo.info("Magic Dosbox needs permission for drawing blue cursor. However, requesting permissions window failed.");
                                    setPage(WelcomePage.console);
                                }
                            } else
                                setPage(WelcomePage.console_detail);
                            break;


                        case R.id.console_mode_off:
                            // Turning console mode off skips the detail page and goes straight to
                            // the hints.
                            setPage(WelcomePage.hints);
                            break;

                        case R.id.choose_settings_path:

                            boolean preferSafDrives;
                            List<StorageInfo> storages;

                            // Without full external-storage access, the list starts with a made-up
                            // public-storage entry marked as storage-access based. It is followed
                            // only by writeable storages that are root or private. With full
                            // access, every writeable storage is listed, and true is passed in
                            // both flag positions of onDrivePick.
                            if (!Global.manageExternalStorage) {
                                preferSafDrives = false;
                                storages = new ArrayList<>();

                                StorageInfo publicStorage = new StorageInfo();
                                publicStorage.diskTitle = Localization.getString("common_public_storage");
                                publicStorage.readOnly = false;
                                publicStorage.isPrivate = false;
                                publicStorage.isSAF = true;
                                storages.add(publicStorage);

                                for (StorageInfo storage : Storages.getWriteableStorages()) {
                                    if (storage.isRoot || storage.isPrivate)
                                        storages.add(storage);
                                }
                            } else {
                                preferSafDrives = true;
                                storages = Storages.getWriteableStorages();
                            }

                            // preferSafDrives is passed in two argument positions, so both flags
                            // switch together.
                            Storages.onDrivePick(Global.context, preferSafDrives, storages, null, preferSafDrives, false, new Storages.onDrivePickListener() {
                                @Override
                                public void onPick(final StorageInfo selectedStorage) {

                                    // A storage-access entry opens the system tree picker with
                                    // request code 3, which sets it apart from the games pick that
                                    // uses 4. Any other drive goes on to the folder browser
                                    // through selectSettingsDirectory.
                                    if (selectedStorage.isSAF) {
                                        uiGameStarterActivity activity = (uiGameStarterActivity)AppGlobal.context;
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        activity.startActivityForResult(intent, 3);
                                    } else{
                                        selectSettingsDirectory(selectedStorage);
                                    }

                                }
                            });
                            break;


                        case R.id.choose_games_path:
                            boolean openSelector;
                            List<StorageInfo> drives;
                            // Legacy means below Android 11 (API 30). Only there are all storages
                            // scanned for a read-only drive.
                            boolean isLegacy = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R;
                            boolean readOnlyDriveFound = false;

                            if (isLegacy) {
                                for (StorageInfo drive : Storages.getStorages()) {
                                    if (drive.readOnly) {
                                        readOnlyDriveFound = true;
                                        break;
                                    }
                                }
                            }

                            // Even with full storage access, a legacy device that has a read-only
                            // drive gets the limited list. For example, on API 29 with full access
                            // and one read-only drive, the list holds the root or private
                            // writeable drives, followed by an entry titled "SD-Card".
                            if (!Global.manageExternalStorage || (isLegacy && readOnlyDriveFound)) {
                                drives = new ArrayList<>();

                                StorageInfo publicStorage = new StorageInfo();
                                if (isLegacy) {
                                    publicStorage.diskTitle = "SD-Card";
                                } else
                                    publicStorage.diskTitle = Localization.getString("common_public_storage");

                                publicStorage.readOnly = false;
                                publicStorage.isPrivate = false;
                                publicStorage.isSAF = true;

                                // On API 30 and above, the localized public-storage entry goes
                                // first. On legacy devices the same object is appended after the
                                // drives instead.
                                if (!isLegacy)
                                    drives.add(publicStorage);

                                for (StorageInfo storage : Storages.getWriteableStorages()) {
                                    if (storage.isRoot || storage.isPrivate)
                                        drives.add(storage);
                                }

                                if (isLegacy)
                                    drives.add(publicStorage);

                                openSelector = false;
                            } else {
                                drives = Storages.getWriteableStorages();
                                openSelector = true;
                            }

                            Storages.onDrivePick(Global.context, openSelector, drives, null, openSelector, false, new Storages.onDrivePickListener() {
                                @Override
                                public void onPick(final StorageInfo selectedStorage) {
                                    // A storage-access entry opens the tree picker with request
                                    // code 4. Any other drive goes through selectGamesDirectory,
                                    // which may show the private-storage warning first.
                                    if (selectedStorage.isSAF) {
                                        uiGameStarterActivity activity = (uiGameStarterActivity)AppGlobal.context;
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        activity.startActivityForResult(intent, 4);
                                    } else {
                                        selectGamesDirectory(selectedStorage);
                                    }
                                }
                            });
                            break;
                    }
                }
            };
        }

        return onClick;
    }

    @Override
    public void selectSAFSettingsDirectory(Uri uri) {

        Global.context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String path = uri.toString();

        Global.setApplicationPath(path);
        Global.saveSharedPreferences("datadirectory", path);
        settingsPathEdit.setText(path);
        setNextButton(dataDirSetupPage, path != null && !path.isEmpty());
        // A fresh pick clears any earlier invalid-path warning without re-running the writable
        // check.
        invalidDataDir.setVisibility(View.GONE);
        Storages.reset();
        uiGameStarterActivity activity = (uiGameStarterActivity)AppGlobal.context;
        activity.setupSettingsPath();
        activity.loadGlobalConfig();
    }

    @Override
    public void selectSAFGamesDirectory(Uri uri) {

        Global.context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String path = uri.toString();

        Global.setGamesPath(path);
        Global.saveSharedPreferences("gamesdirectory", path);
        gamesPathEdit.setText(path);
        setNextButton(dataDirGamesPage, path != null && !path.isEmpty());
        invalidGamesDir.setVisibility(View.GONE);
        Storages.reset();

        // Below Android 11 the picked tree is also handed to SAFSupport. If that throws,
        // SAFSupport is switched off, and the error is logged only when debug logging is on.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            try {   // enable SAF access for the picked tree
                SAFSupport.set(Uri.parse(path));
            } catch (Exception e) {
                SAFSupport.enabled = false;
                if(fentenix.logging.Log.DEBUG)
                    fentenix.logging.Log.log("loadSharedPreferences : failed set SAF uri : " + e.getMessage());
            }
        }
    }

    /**
     * Opens a folder browser rooted at the drive's path. Picking the drive root itself is replaced
     * by its "MagicDosbox" subfolder, so settings never sit directly at the root. For example,
     * picking the path "/root" would be stored as "/root/MagicDosbox".
     */
    private void showSettingsDirectoryBrowser(final StorageInfo drive) {

        FileBrowser fb = new FileBrowser(Global.context, drive.path, null, null, true);
        fb.setCaption("fb_caption_choose_folder");
        fb.checkRestrictedStorages(false);
        fb.setOnPickFileEvent(new FileBrowser.OnPickFileClickListener() {
            @Override
            public boolean onPick(String newPath) {
                if (newPath.equals(drive.path)) {
                    newPath = new AndroidFile(drive.path, "MagicDosbox").getAbsolutePath();
                }

                // The same sequence as the storage-access route: set the path, persist it, update
                // the field, hide the warning, show Next, reset storages, then re-run the
                // activity's settings setup and config load.
                Global.setApplicationPath(newPath);
                Global.saveSharedPreferences("datadirectory", newPath);
                settingsPathEdit.setText(newPath);
                invalidDataDir.setVisibility(View.GONE);
                setNextButton(dataDirSetupPage, newPath != null && !newPath.isEmpty());
                Storages.reset();
                uiGameStarterActivity activity = (uiGameStarterActivity)AppGlobal.context;
                activity.setupSettingsPath();
                activity.loadGlobalConfig();
                return true;
            }
        });
        fb.show();
    }

    private void selectSettingsDirectory(final StorageInfo drive) {

        // The warning box appears only for private drives and only while Global still reports that
        // it should be shown. Confirming it stores "accepted" before opening the browser, so that
        // flag is saved even if the user then cancels the browser.
        if (drive.isPrivate && Global.showPrivateStorageWarning()) {
            MessageBox mb = new MessageBox();
            mb.setCaption("common_disk_private");
            mb.setIUnderstand(true);
            mb.setOKButton(new MessageBox.MessageBoxClickEventListener() {
                @Override
                public void onClick() {
                    Global.saveSharedPreferences("private_storage_warning", "accepted");
                    showSettingsDirectoryBrowser(drive);
                }
            });
            mb.setHtml("msg_private_storage_dangerous");
            mb.show();
        } else
        {
            showSettingsDirectoryBrowser(drive);
        }
    }



    /**
     * Same flow as the settings browser, but a pick of the drive root becomes its "Games"
     * subfolder, and nothing beyond resetting storages is reloaded.
     */
    private void showGamesDirectoryBrowser(final StorageInfo drive) {

        FileBrowser fb = new FileBrowser(Global.context, drive.path, null, null, true);
        fb.setCaption("fb_caption_choose_folder");
        fb.checkRestrictedStorages(false);
        fb.setOnPickFileEvent(new FileBrowser.OnPickFileClickListener() {
            @Override
            public boolean onPick(String newPath) {
                if (newPath.equals(drive.path)) {
                    newPath = new AndroidFile(drive.path, "Games").getAbsolutePath();
                }

                Global.setGamesPath(newPath);
                Global.saveSharedPreferences("gamesdirectory", newPath);
                gamesPathEdit.setText(newPath);
                invalidGamesDir.setVisibility(View.GONE);
                setNextButton(dataDirGamesPage, newPath != null && !newPath.isEmpty());
                Storages.reset();
                return true;
            }
        });
        fb.show();
    }

    /**
     * Mirrors selectSettingsDirectory, including the stored acceptance, but continues into the
     * games folder browser.
     */
    private void selectGamesDirectory(final StorageInfo drive) {

        if (drive.isPrivate && Global.showPrivateStorageWarning()) {
            MessageBox mb = new MessageBox();
            mb.setCaption("common_disk_private");
            mb.setIUnderstand(true);
            mb.setOKButton(new MessageBox.MessageBoxClickEventListener() {
                @Override
                public void onClick() {
                    Global.saveSharedPreferences("private_storage_warning", "accepted");
                    showGamesDirectoryBrowser(drive);
                }
            });
            mb.setHtml("msg_private_storage_dangerous");
            mb.show();
        } else    {
            showGamesDirectoryBrowser(drive);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden Next button takes no layout space. The theme
     * page's own toggle uses INVISIBLE instead.
     */
    private void setNextButton(View page, boolean visible) {
        View view = page.findViewById(R.id.next);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Both setText overloads resolve a localization key and put the plain result into a TextView.
     * They return the resolved string.
     */
    private String setText(View page, int viewId, String resourceId) {

        String text = Localization.getString(resourceId);
        TextView view = page.findViewById(viewId);
        view.setText(text);
        return text;
    }

    private String setText(TextView view, String resourceId) {

        String text = Localization.getString(resourceId);
        view.setText(text);
        return text;
    }

    /**
     * Wraps the localized text in a minimal HTML document and turns each literal backslash-n pair
     * into a break tag before Html.fromHtml renders it. For example, the stored text "A\nB" (a
     * real backslash) becomes "A<br\>B" and shows on two lines. The raw text is returned, not the
     * markup.
     */
    private String setHtmlTextCode(View page, int viewId, String resourceId) {

        final String text = Localization.getString(resourceId);
        String formatedText = "<html><head><meta charset=\"UTF-8\"></head><body>" + text + "</body></html>";
        formatedText = formatedText.replace("\\n", "<br\\>");
        TextView view = page.findViewById(viewId);
        view.setText(Html.fromHtml(formatedText));
        return text;
    }


    /**
     * Does the same rendering as setHtmlTextCode, but for text the caller has already resolved or
     * joined together.
     */
    private String setHtmlText(View page, int viewId, String text) {

        String formatedText = "<html><head><meta charset=\"UTF-8\"></head><body>" + text + "</body></html>";
        formatedText = formatedText.replace("\\n", "<br\\>");
        TextView view = page.findViewById(viewId);
        view.setText(Html.fromHtml(formatedText));
        return text;
    }

    private void setHomePage() {
        // The home page has only a Next button, so no Back listener is attached.
        if(homePage == null) {
            LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            homePage = inflater.inflate(R.layout.welcome_screen_home, null);
            View button = homePage.findViewById(R.id.next);
            button.setOnClickListener(getClick());

            setText(homePage, R.id.welcome_title,"welcome_home_title");
            setText(homePage, R.id.welcome_message1,"welcome_home_message1");
            setText(homePage, R.id.welcome_message2,"welcome_home_message2");
        }

        final Activity activity = (Activity)Global.context;
        activity.setContentView(homePage);
    }

    private boolean isDirectoryValid(String directory) {
        // A path counts as valid only when AndroidFile reports it as a directory it can write to.
        AndroidFile folder = new AndroidFile(directory);
        return folder.isDirWriteable();
    }

    private void setDataDirSetupPage() {
        if(dataDirSetupPage == null) {
            LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dataDirSetupPage = inflater.inflate(R.layout.welcome_screen_datadir_setup, null);

            View button = dataDirSetupPage.findViewById(R.id.back);
            button.setOnClickListener(getClick());

            button = dataDirSetupPage.findViewById(R.id.next);
            button.setOnClickListener(getClick());

            setText(dataDirSetupPage, R.id.welcome_title,"welcome_datadir_title");
            setHtmlTextCode(dataDirSetupPage, R.id.welcome_location_title,"welcome_datadir_description");

            invalidDataDir = (TextView)dataDirSetupPage.findViewById(R.id.welcome_location_invalid_path_title);
            setText(dataDirSetupPage,R.id.welcome_location_invalid_path_title,"welcome_datadir_invalid_path");
            Button buttonChoose = (Button)dataDirSetupPage.findViewById(R.id.choose_settings_path);
            buttonChoose.setOnClickListener(getClick());

            setText(buttonChoose,"common_choose");
        }

        // Re-read from preferences on every visit, so a path stored earlier reappears. A null or
        // empty path shows neither the warning nor Next. A non-empty path that is not writable
        // shows the warning and hides Next. A writable path hides the warning and shows Next.
        String path = Global.getSharedString("datadirectory");

        boolean emptyPath = path == null || path.isEmpty();
        boolean validPath = false;
        if(!emptyPath){
            validPath = isDirectoryValid(path);
        }

        invalidDataDir.setVisibility(!emptyPath && !validPath ? View.VISIBLE : View.GONE);
        settingsPathEdit = (EditText)dataDirSetupPage.findViewById(R.id.settings_path);
        settingsPathEdit.setText(path);

        setNextButton(dataDirSetupPage, path != null && !path.isEmpty() && validPath);

        final Activity activity = (Activity)Global.context;
        activity.setContentView(dataDirSetupPage);
    }

    private void setDataDirGamesPage() {
        if(dataDirGamesPage == null) {
            LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dataDirGamesPage = inflater.inflate(R.layout.welcome_screen_datadir_games, null);

            View button = dataDirGamesPage.findViewById(R.id.back);
            button.setOnClickListener(getClick());

            button = dataDirGamesPage.findViewById(R.id.next);
            button.setOnClickListener(getClick());

            setText(dataDirGamesPage, R.id.welcome_title,"welcome_gamesdir_title");

            String warning = Localization.getString("welcome_gamesdir_description");
            // On Android 11 and above without full storage access, an extra warning is appended.
            // The literal backslash-n pairs become two line breaks when setHtmlText renders the
            // text.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {  // Android 11+ without full storage access gets an extra warning
                if (!Global.manageExternalStorage) {
                    warning += "\\n\\n" + Localization.getString("welcome_gamesdir_warning");
                }
            }
            setHtmlText(dataDirGamesPage, R.id.welcome_location_title,warning);

            invalidGamesDir = (TextView)dataDirGamesPage.findViewById(R.id.welcome_location_invalid_path_title);
            setText(dataDirGamesPage,R.id.welcome_location_invalid_path_title,"welcome_datadir_invalid_path");
            Button buttonChoose = (Button)dataDirGamesPage.findViewById(R.id.choose_games_path);
            buttonChoose.setOnClickListener(getClick());

            setText(buttonChoose,"common_choose");
        }

        String path = Global.getSharedString("gamesdirectory");
        boolean emptyPath = path == null || path.isEmpty();
        boolean validPath = false;
        if(!emptyPath){
            validPath = isDirectoryValid(path);
        }

        invalidGamesDir.setVisibility(!emptyPath && !validPath ? View.VISIBLE : View.GONE);
        // The games layout reuses the settings_path id for its own path field.
        gamesPathEdit = (EditText)dataDirGamesPage.findViewById(R.id.settings_path);
        gamesPathEdit.setText(path);

        setNextButton(dataDirGamesPage, path != null && !path.isEmpty() && validPath);

        final Activity activity = (Activity)Global.context;
        activity.setContentView(dataDirGamesPage);
    }

    private void setThemePage() {
        if(themePage == null) {
            LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            themePage = inflater.inflate(R.layout.welcome_screen_theme, null);

            View button = themePage.findViewById(R.id.back);
            button.setOnClickListener(getClick());

            cbxFantasy = (CheckBox)themePage.findViewById(R.id.check_fantasy);
            cbxMaterial = (CheckBox)themePage.findViewById(R.id.check_material);

            themeNextButton = themePage.findViewById(R.id.next);
            themeNextButton.setOnClickListener(getClick());

            cbxFantasy.setOnClickListener(onThemeCheckBoxClick);
            cbxMaterial.setOnClickListener(onThemeCheckBoxClick);

            // The current app theme sets the initial checkbox only when the page is first built.
            // Later visits keep whatever the user last chose.
            themeType = AppTheme.type;

            switch(themeType) {
                case magic:
                    cbxFantasy.setChecked(true);
                    themeType = ThemeType.magic;
                    break;
                case conservative:
                    themeType = ThemeType.conservative;
                    cbxMaterial.setChecked(true);
                    break;
            }

            setText(themePage, R.id.welcome_title,"welcome_theme_title");
            setText(themePage, R.id.welcome_message1,"welcome_theme_message1");
            setText(themePage, R.id.welcome_message2,"welcome_theme_message2");
        }

        final Activity activity = (Activity)Global.context;
        activity.setContentView(themePage);
    }

    private void setConsolePage() {
        if(consolePage == null) {
            LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            consolePage = inflater.inflate(R.layout.welcome_screen_console, null);

            View button = consolePage.findViewById(R.id.back);
            button.setOnClickListener(getClick());

            button = consolePage.findViewById(R.id.console_mode_on);
            button.setOnClickListener(getClick());

            button = consolePage.findViewById(R.id.console_mode_off);
            button.setOnClickListener(getClick());

            setText(consolePage, R.id.welcome_title, "welcome_cm_title");

            // Rendered inline with the same HTML wrapping and break conversion that setHtmlText
            // performs.
            String text = Localization.getString("welcome_cm_message1");
            String formatedText = "<html><head><meta charset=\"UTF-8\"></head><body>" + text + "</body></html>";
            formatedText = formatedText.replace("\\n", "<br\\>");
            TextView view = consolePage.findViewById(R.id.welcome_message1);
            view.setText(Html.fromHtml(formatedText));

            setText(consolePage,R.id.welcome_message2,"welcome_cm_message2");
        }

        final Activity activity = (Activity)Global.context;
        activity.setContentView(consolePage);
    }

    private void setConsoleDetailPage() {
        if(consoleDetailPage == null) {
            LayoutInflater inflater = (LayoutInflater)Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Built from the hints layout, so it uses the same title, message1, back and next ids
            // as the hints page.
            consoleDetailPage = inflater.inflate(R.layout.welcome_screen_hints, null);

            View button = consoleDetailPage.findViewById(R.id.back);
            button.setOnClickListener(getClick());

            button = consoleDetailPage.findViewById(R.id.next);
            button.setOnClickListener(getClick());

            setText(consoleDetailPage, R.id.welcome_title,"welcome_cmd_title");

            String text = Localization.getString("welcome_cmd_message1");
            String formatedText = "<html><head><meta charset=\"UTF-8\"></head><body>" + text + "</body></html>";
            formatedText = formatedText.replace("\\n", "<br\\>");
            TextView view = consoleDetailPage.findViewById(R.id.welcome_message1);
            view.setText(Html.fromHtml(formatedText));
        }

        final Activity activity = (Activity)Global.context;
        activity.setContentView(consoleDetailPage);
    }

    private void setHintsPage() {
        if(hintsPage == null) {
            LayoutInflater inflater = (LayoutInflater) Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            hintsPage = inflater.inflate(R.layout.welcome_screen_hints, null);

            View button = hintsPage.findViewById(R.id.back);
            button.setOnClickListener(getClick());

            button = hintsPage.findViewById(R.id.next);
            button.setOnClickListener(getClick());

            setText(hintsPage, R.id.welcome_title, "welcome_hints_title");

            // The three hints are joined with literal backslash-n pairs, which the replace below
            // turns into two break tags between each hint.
            String text = Localization.getString("welcome_hints_1") + "\\n\\n" +
                          Localization.getString("welcome_hints_2") + "\\n\\n" +
                          Localization.getString("welcome_hints_3");

            String formatedText = "<html><head><meta charset=\"UTF-8\"></head><body>" + text + "</body></html>";
            formatedText = formatedText.replace("\\n", "<br\\>");
            TextView view = hintsPage.findViewById(R.id.welcome_message1);
            view.setText(Html.fromHtml(formatedText));
        }

        final Activity activity = (Activity)Global.context;
        activity.setContentView(hintsPage);
    }

    public static int getVersion() {
        return 6;
    }

    /**
     * All four D-pad callbacks are empty, so D-pad presses have no effect on this wizard from
     * here.
     */
    @Override
    public void onDpadDown() {
    }

    @Override
    public void onDpadUp() {
    }

    @Override
    public void onDpadRight() {
    }

    @Override
    public void onDpadLeft() {
    }
}
