/*
 * Edits the current game's pixel triggers in a dialog that pauses the emulator while it is open
 * and restores the earlier pause state on close. The constructor wraps each trigger from
 * EmuManager.current in a PixelTriggerItemEdit and adds a row for it. One shared click listener
 * handles adding, renaming, delete mode and the find-pixel mode that edits a trigger's pixels.
 * Renames and deletions only change the edit items until confirmChanges hands the kept triggers to
 * EmuManager and settles their video buffer files. Rows and list entries stay linked through view
 * tags.
 */
package ralrolia.magicbox;

import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fentenix.CrossSettings;
import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.controls.Dialog;
import fentenix.controls.HelpViewer;
import fentenix.core.EmuManager;
import fentenix.core.PixelPoint;
import fentenix.core.PixelTrigger;
import fentenix.gui_modes.ModeManager;
import fentenix.locales.Localization;

class PixelTriggerSettings extends Dialog {
    /**
     * View id of the empty-list hint, so addEmptyListInformation can tell whether the hint is
     * already attached anywhere in the dialog.
     */
    private final int INFORMATION_ID = -1000;
    private CheckBox enabled;
    private View addButton, delModeStart, delModeEnd;
    private LinearLayout buttonsLayout;
    /**
     * Every edit item in row order, including ones marked deleted; confirmChanges needs the
     * deleted ones to remove their buffer files.
     */
    List<PixelTriggerItemEdit> list;
    /**
     * True while rows show delete buttons instead of settings buttons; title taps are ignored in
     * this mode.
     */
    private boolean deleteMode;
    /**
     * Whether the emulator was already paused when the dialog opened; only when it was not does
     * closing unpause it.
     */
    private boolean wasPaused;
    /**
     * One listener shared by every header button and row, created lazily by getClickEvent.
     */
    private View.OnClickListener onClickEvent;
    private TextView information;

    /**
     * Editable wrapper for one trigger, with flags that decide in confirmChanges and cancelChanges
     * what happens to it and to its buffer files.
     */
    class PixelTriggerItemEdit {
        /**
         * Starts true; the constructor clears it for items loaded from the current triggers.
         */
        public boolean isNew = true;
        /**
         * Set by the row's delete button; the item stays in list, and confirmChanges leaves it out
         * of the saved triggers.
         */
        public boolean isDeleted = false;
        /**
         * Set when find-pixel mode reports a video buffer update; confirm then promotes the
         * underscore-prefixed buffer file and cancel deletes it.
         */
        public boolean isVideoBufferModified = false;
        public PixelTrigger trigger;

        public PixelTriggerItemEdit(String name) {
            trigger = new PixelTrigger(name);
        }
    }

    @Override
    public void onSetLocalizedLayout(){
        localize(R.id.enabled, "common_enabled");
    }

    /**
     * Shows the localized hint in buttonsLayout. The TextView is built on the first call and
     * reused. On later calls it is added only when no view with INFORMATION_ID is attached, so
     * repeated calls never add it twice.
     */
    private void addEmptyListInformation() {
        if (information == null) {
            information = new TextView(getContext());
            information.setId(INFORMATION_ID);
            information.setTextColor(Color.WHITE);
            // The localized text is wrapped in a full HTML document with a UTF-8 meta tag and
            // parsed by Html.fromHtml, so any markup inside the string is rendered.
            information.setText(Html.fromHtml("<html><head><meta charset=\"UTF-8\"></head><body>" + Localization.getString("msg_press_plus_add_item") + "</body></html>"));
            information.setGravity(Gravity.CENTER);
        } else {
            if (findViewById(INFORMATION_ID) != null)
                return;
        }
        buttonsLayout.addView(information);
    }

    /**
     * Detaches the hint, but only if it was ever created.
     */
    private void removeEmptyListInformation() {
        if (information == null)
            return;
        buttonsLayout.removeView(information);
    }

    /**
     * Adds an item named from the pixeltriggers_new string with one default PixelPoint. Its row
     * goes at the end of buttonsLayout, so rows keep the same relative order as list.
     */
    private void addNewTrigger() {
        // deleted items stay in the list, so the hint may be shown while the list is not empty
        removeEmptyListInformation();
        PixelTriggerItemEdit item = new PixelTriggerItemEdit(Localization.getString("pixeltriggers_new"));
        item.trigger.pixels.add(new PixelPoint());
        list.add(item);
        buttonsLayout.addView(getButton(item));
    }

    /**
     * Pauses the emulator unless it is already paused. It then wires the shared listener to the
     * header buttons, loads the current triggers as edit items with rows, and starts outside
     * delete mode.
     */
    public PixelTriggerSettings() {
        super(AppGlobal.context);
        wasPaused = EmuManager.isPaused;
        if (!wasPaused) {
            EmuManager.pause();
        }

        setContentView(R.layout.pixel_triggers);
        setCaption("genset_menu_pixel_triggers");

        buttonsLayout = (LinearLayout) findViewById(R.id.pixeltriggers_items);
        addButton = findViewById(R.id.pixeltriggers_addbutton);
        addButton.setOnClickListener(getClickEvent());
        delModeStart = findViewById(R.id.pixeltriggers_delmodestart);
        delModeStart.setOnClickListener(getClickEvent());
        delModeEnd = findViewById(R.id.pixeltriggers_delmodeend);
        delModeEnd.setOnClickListener(getClickEvent());
        enabled = (CheckBox) findViewById(R.id.enabled);
        // The checkbox starts from the game's triggersEnabled value and is written back only by
        // confirmChanges.
        enabled.setChecked(EmuManager.current.triggersEnabled);

        findViewById(R.id.pixeltriggers_help).setOnClickListener(getClickEvent());

        ImageView confirm = (ImageView) findViewById(R.id.pixeltriggers_confirm);
        confirm.setOnClickListener(getClickEvent());

        list = new ArrayList<>();

        for (PixelTrigger trigger : EmuManager.current.triggers) {
            // Renames assign to item.trigger, a separate PixelTrigger filled by copyTo, and never
            // to the object held in EmuManager.current.triggers.
            PixelTriggerItemEdit item = new PixelTriggerItemEdit(trigger.name);
            item.isNew = false;
            trigger.copyTo(item.trigger);
            list.add(item);
            buttonsLayout.addView(getButton(item));
        }

        // Пустой список
        if (list.size() == 0) {
            addEmptyListInformation();
        }

        // Gives the same visibility that setUIByMode gives when deleteMode is false.
        deleteMode = false;
        delModeStart.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        delModeEnd.setVisibility(View.GONE);

    }

    /**
     * Applies deleteMode to the header buttons and to every child of buttonsLayout. Each child
     * must be an item row, because item_settings and item_delete are looked up inside it.
     * INVISIBLE rather than GONE keeps each row's layout the same in both modes.
     */
    private void setUIByMode() {
        if (deleteMode) {
            delModeStart.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            delModeEnd.setVisibility(View.VISIBLE);
        } else {
            delModeStart.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            delModeEnd.setVisibility(View.GONE);
        }
        int count = buttonsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View item = buttonsLayout.getChildAt(i);
            item.findViewById(R.id.item_settings).setVisibility(deleteMode ? View.INVISIBLE : View.VISIBLE);
            item.findViewById(R.id.item_delete).setVisibility(deleteMode ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns the single listener and creates it on first use. It dispatches on the clicked view's
     * id, so every row and header button can share it.
     */
    private View.OnClickListener getClickEvent() {
        if (onClickEvent != null)
            return onClickEvent;

        onClickEvent = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.pixeltriggers_help:
                        HelpViewer viewer = new HelpViewer("common_help", null, "help/tips/ingame/general-settings/pixel-trap.html", CrossSettings.showInGameHelp, true, false);
                        viewer.hideNavigationPanel();
                        viewer.show();
                        break;

                    case R.id.pixeltriggers_addbutton:
                        addNewTrigger();
                        break;

                    // The title view's tag is its row view, and the row's tag is the item.
                    case R.id.item_title:
                        if (!deleteMode) {
                            editPixelTriggerTitle((View) v.getTag());
                        }
                        break;

                    case R.id.pixeltriggers_confirm:
                        // Changes are applied first. The dismiss override then also runs
                        // cancelChanges before the dialog closes.
                        confirmChanges();
                        dismiss();
                        break;

                    // Ignored while the list holds no undeleted items.
                    case R.id.pixeltriggers_delmodestart:
                        boolean isAnyListed = false;
                        for (PixelTriggerItemEdit item : list)
                            isAnyListed |= !item.isDeleted;
                        if (!isAnyListed)
                            break;
                        deleteMode = true;
                        setUIByMode();
                        break;

                    case R.id.pixeltriggers_delmodeend:
                        deleteMode = false;
                        setUIByMode();
                        break;

                    // The delete button must be a direct child of the row root, because the item
                    // is reached through its parent's tag. The item is only flagged and stays in
                    // list, so confirmChanges can still remove its buffer files.
                    case R.id.item_delete:
                        ((PixelTriggerItemEdit) ((View) v.getParent()).getTag()).isDeleted = true;
                        buttonsLayout.removeView((View) v.getParent());

                        boolean isNonDeletedValueExists = false;
                        for (PixelTriggerItemEdit item : list) {
                            if (!item.isDeleted) {
                                isNonDeletedValueExists = true;
                                break;
                            }
                        }
                        // Once no rows are left, delete mode ends before the hint is added. This
                        // order matters because setUIByMode expects every child of buttonsLayout
                        // to be an item row.
                        if (!isNonDeletedValueExists) {
                            deleteMode = false;
                            setUIByMode();
                            addEmptyListInformation();
                        }

                        break;

                    case R.id.item_settings:
                        // The dialog is hidden, not dismissed, so its edits and pause state
                        // survive while find-pixel mode works on item.trigger. onFinish returns to
                        // play mode and shows this same dialog again.
                        hide();
                        // The settings button's tag is the row view, and the row's tag is the
                        // item.
                        final PixelTriggerItemEdit item = (PixelTriggerItemEdit) ((View) v.getTag()).getTag();
                        ModeManager.startFindPixelMode(item.trigger, new ModeManager.OnFindPixelModeListener() {
                            @Override
                            public void onFinish() {
                                ModeManager.startPlayMode();
                                PixelTriggerSettings.this.show();
                            }

                            @Override
                            public void onTriggerSettings(PixelTrigger trigger) {
                                new PixelTriggerDetail(trigger).show();
                            }

                            @Override
                            public void onVideoBufferUpdate(PixelTrigger trigger) {
                                // Recorded so that confirmChanges promotes, and cancelChanges
                                // deletes, this trigger's underscore-prefixed buffer file.
                                item.isVideoBufferModified = true;
                            }
                        });
                        break;
                }
            }
        };
        return onClickEvent;
    }

    /**
     * Inflates one row and links it through tags: the row holds the item, while the title and
     * settings views hold the row, which the click handlers follow back to the item. The delete
     * button gets no tag and is resolved through its parent instead.
     */
    public View getButton(PixelTriggerItemEdit item) {
        View view = getLayoutInflater().inflate(R.layout.pixel_triggers_item, null);
        view.setTag(item);

        TextView text = (TextView) view.findViewById(R.id.item_title);
        text.setText(item.trigger.name);
        text.setTag(view);
        text.setOnClickListener(getClickEvent());

        ImageButton button = (ImageButton) view.findViewById(R.id.item_settings);
        button.setTag(view);
        button.setOnClickListener(getClickEvent());

        view.findViewById(R.id.item_delete).setOnClickListener(getClickEvent());

        // Conservative theme uses its own item icon
        if (AppTheme.type == ThemeType.conservative) {
            ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_c_font);
        }

        return view;
    }

    /**
     * Opens the title dialog with the trigger's name and code. A picked title is stored only in
     * the edit item and shown in the row; EmuManager receives it on confirm.
     */
    public void editPixelTriggerTitle(final View v) {
        final PixelTriggerItemEdit item = (PixelTriggerItemEdit) v.getTag();
        PixelTriggerTitleSettings settings = new PixelTriggerTitleSettings(item.trigger.name, item.trigger.code);
        settings.setOnPixelTriggerTitleSettingsEventListener(new PixelTriggerTitleSettings.PixelTriggerTitleSettingsEventListener() {
            @Override
            public void onPick(String title) {
                ((PixelTriggerItemEdit) v.getTag()).trigger.name = title;
                ((TextView) v.findViewById(R.id.item_title)).setText(title);
            }
        });
        settings.show();
    }

    /**
     * Every close through dismiss, the confirm path included, runs cancelChanges first.
     */
    @Override
    public void dismiss() {
        cancelChanges();
        super.dismiss();
    }

    /**
     * Discards pending buffers. For each item with a reported buffer update, deleted or not, it
     * deletes the file named "_" plus the trigger code in the game's triggers directory; for
     * example, code abc gives _abc. It then unpauses if this dialog did the pausing.
     */
    private void cancelChanges() {
        AndroidFile dir;
        dir = new AndroidFile(Global.currentGameTriggersPath);
        for (PixelTriggerItemEdit item : list) {
            if (!item.isVideoBufferModified)
                continue;
            File videoBufferFile = new AndroidFile(dir, "_" + item.trigger.code);
            if (videoBufferFile.exists()) {
                videoBufferFile.delete();
            }
        }
        if (!wasPaused)
            EmuManager.unPause();
    }

    /**
     * For deleted items, removes both the pending "_code" buffer and the committed "code" file.
     * For kept items with an updated buffer, the "_code" file replaces "code". Kept triggers go to
     * EmuManager in list order, and the checkbox sets triggersEnabled.
     */
    private void confirmChanges() {
        List<PixelTrigger> triggers = new ArrayList<>();
        AndroidFile dir;
        dir = new AndroidFile(Global.currentGameTriggersPath);
        for (PixelTriggerItemEdit item : list) {
            if (item.isDeleted) {
                if (item.isVideoBufferModified) {
                    File videoBufferFile = new AndroidFile(dir, "_" + item.trigger.code);
                    if (videoBufferFile.exists())
                        videoBufferFile.delete();
                }
                File videoBufferFile = new AndroidFile(dir, item.trigger.code);
                if (videoBufferFile.exists())
                    videoBufferFile.delete();
            } else {
                if (item.isVideoBufferModified) {
                    File videoBufferFileNew = new AndroidFile(dir, "_" + item.trigger.code);
                    File videoBufferFile = new AndroidFile(dir, item.trigger.code);
                    // The old file is deleted first, so the rename target is free.
                    if (videoBufferFile.exists())
                        videoBufferFile.delete();
                    videoBufferFileNew.renameTo(videoBufferFile);
                }
            }
            if (!item.isDeleted) {
                triggers.add(item.trigger);
            }
        }
        EmuManager.setPixelTriggers(triggers);
        EmuManager.current.triggersEnabled = enabled.isChecked();

        // SaveSettings.save only records the layout flag in its map.
        SaveSettings.save(SaveSettingsType.layout);

        if (!wasPaused)
            EmuManager.unPause();
    }
}
