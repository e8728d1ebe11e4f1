/*
 * Lets the user add, rename, edit and delete layout scripts on working copies, and writes back
 * only when confirm is pressed. The constructor copies each script from LayoutScripts.items() into
 * a LayoutScriptItemEdit and inflates one row per copy. One shared click listener then routes
 * every button by view id and finds the copy through view tags. A delete only flags its copy, so
 * confirmChanges can later tell which script files to remove, which to write, and which list to
 * hand back to LayoutScripts.
 */
package ralrolia.magicbox;

import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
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
import fentenix.core.LayoutScript;
import fentenix.core.LayoutScripts;
import fentenix.locales.Localization;

class LayoutScriptSettings extends Dialog {

    /**
     * Id given to the empty-list hint so addEmptyListInformation can check whether the hint is
     * already among the dialog's views.
     */
    private final int INFORMATION_ID = -1000;
    /**
     * When true, rows show delete buttons instead of settings buttons, the add button is hidden,
     * and title clicks are ignored.
     */
    private boolean deleteMode;

    private View.OnClickListener onClickEvent;
    private View addButton;
    private View delModeStart;
    private View delModeEnd;
    private LinearLayout buttonsLayout;
    private TextView information;

    /**
     * Working copies in display order, including ones flagged deleted; confirmChanges walks this
     * list once to sync files and the script registry.
     */
    List<LayoutScriptItemEdit> list;

    public LayoutScriptSettings() {
        super(AppGlobal.context);
        setContentView(R.layout.layout_scripts);
        setCaption("common_scripts");

        buttonsLayout = (LinearLayout)findViewById(R.id.items);

        addButton = findViewById(R.id.addbutton);
        addButton.setOnClickListener(getClickEvent());
        delModeStart = findViewById(R.id.delmodestart);
        delModeStart.setOnClickListener(getClickEvent());
        delModeEnd = findViewById(R.id.delmodeend);
        delModeEnd.setOnClickListener(getClickEvent());
        findViewById(R.id.help).setOnClickListener(getClickEvent());
        findViewById(R.id.confirm).setOnClickListener(getClickEvent());

        list = new ArrayList<LayoutScriptItemEdit>();
        for (LayoutScript script: LayoutScripts.items()) {
            // isNew is cleared because the script came from LayoutScripts; confirmChanges treats
            // non-new copies as having a file to delete and rewrites them only when edited.
            LayoutScriptItemEdit edit = new LayoutScriptItemEdit(script.name);
            edit.isNew = false;
            script.copyTo(edit.script);
            list.add(edit);
            buttonsLayout.addView(getButton(edit));
        }
        // When the registry is empty, the hint is shown in place of rows.
        if (list.size() == 0) {
            addEmptyListInformation();
        }

        deleteMode = false;
        delModeStart.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        delModeEnd.setVisibility(View.GONE);
    }

    private void addEmptyListInformation() {
        // The hint view is built once and reused; if it is already attached, returning avoids
        // adding a view that already has a parent, which Android rejects with an exception.
        if (information == null) {
            information = new TextView(getContext());
            information.setId(INFORMATION_ID);
            information.setTextColor(Color.WHITE);
            information.setText(Html.fromHtml("<html><head><meta charset=\"UTF-8\"></head><body>" + Localization.getString("msg_press_plus_add_item")+"</body></html>"));
            information.setGravity(Gravity.CENTER);

        }
        else if (findViewById(INFORMATION_ID) != null) {
            return;
        }
        buttonsLayout.addView(information);
    }

    private void removeEmptyListInformation() {
        // There is nothing to remove if the hint was never created.
        if (information == null) {
            return;
        }
        buttonsLayout.removeView(information);
    }


    private void addNewScript() {
        // deleted items stay in the list, so the hint may be shown while the list is not empty
        removeEmptyListInformation();
        // New copies keep isNew true from LayoutScriptItemEdit, so confirmChanges writes this
        // starter text to a file even if the user never opens the editor.
        LayoutScriptItemEdit item = new LayoutScriptItemEdit(Localization.getString("layoutscript_new"));
        item.script.text = "//Example script, check docs\n" +
                "function main() {\n" +
                "   thiz.showToast('Pressed'); \n" +
                "   return 0;\n" +
                "}\n";
        list.add(item);
        buttonsLayout.addView(getButton(item));
    }

    /**
     * Switches the header buttons and every row between normal and delete mode; INVISIBLE rather
     * than GONE keeps the hidden button's space, so row contents do not shift.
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
        // Every child is treated as an item row; in this class the hint is only re-added after
        // this call, so the loop does not meet it.
        for (int i = 0; i < count; i++) {
            View item = buttonsLayout.getChildAt(i);
            item.findViewById(R.id.item_settings).setVisibility(deleteMode? View.INVISIBLE : View.VISIBLE);
            item.findViewById(R.id.item_delete).setVisibility(deleteMode ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Builds one listener on first use and hands the same instance to every button, so all clicks
     * are dispatched by the id switch below.
     */
    private View.OnClickListener getClickEvent() {
        if (onClickEvent != null) {
            return onClickEvent;
        }

        onClickEvent = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                switch (view.getId()) {
                    case R.id.item_settings:
                    {
                        // The settings button's tag is its row and the row's tag is the copy; the
                        // edit dialog is handed item.script itself.
                        final LayoutScriptItemEdit item = (LayoutScriptItemEdit)((View)view.getTag()).getTag();
                        LayoutScriptEditDialog dialog = new LayoutScriptEditDialog(getContext(), item.script);
                        dialog.setOnLayoutScriptEditEventListener(new LayoutScriptEditDialog.LayoutScriptEditEventListener() {
                            @Override
                            public void onConfirm(boolean isEdited) {
                                // The OR keeps an earlier edit flagged when a later confirm
                                // reports no change, e.g. true then false stays true.
                                item.isEdited = item.isEdited || isEdited;
                            }
                        });
                        dialog.show();
                        break;
                    }

                    case R.id.item_title:
                    {
                        // Title clicks are ignored in delete mode, so a rename cannot open while
                        // rows are being removed.
                        if (deleteMode) {
                            return;
                        }
                        // The title's tag is its row, which editScriptTitle needs to find the copy
                        // and update the label.
                        editScriptTitle((View)view.getTag());
                        break;
                    }

                    case R.id.confirm:
                    {
                        // confirmChanges is called only here, so other ways of closing the dialog
                        // write nothing back.
                        confirmChanges();
                        LayoutScriptSettings.this.dismiss();
                        break;
                    }
                    case R.id.addbutton:
                    {
                        addNewScript();
                        break;
                    }
                    case R.id.delmodestart:
                    {
                        // list still holds entries flagged as deleted, so only entries not
                        // flagged count.
                        boolean isAnyListed = false;
                        for (LayoutScriptItemEdit item: list) {
                            isAnyListed |= !item.isDeleted;
                        }
                        if (!isAnyListed) {
                            return;
                        }

                        deleteMode = true;
                        setUIByMode();
                        break;
                    }
                    case R.id.delmodeend:
                    {
                        deleteMode = false;
                        setUIByMode();
                        break;
                    }
                    case R.id.item_delete:
                    {
                        // The delete button's parent is the row, whose tag is the copy; flagging
                        // instead of removing keeps the copy in list so confirmChanges can delete
                        // its file.
                        LayoutScriptItemEdit deletedItem = (LayoutScriptItemEdit)((View)view.getParent()).getTag();
                        deletedItem.isDeleted = true;
                        buttonsLayout.removeView((View)view.getParent());

                        // Example: with copies A (flagged) and B (not flagged), isAll ends false;
                        // once B is flagged too, delete mode ends and the hint returns.
                        boolean isAll = true;
                        for (LayoutScriptItemEdit item: list) {
                            if (!item.isDeleted) {
                                isAll = false;
                                break;
                            }
                        }
                        if (isAll) {
                            // setUIByMode runs before the hint is added, so its loop over children
                            // sees only item rows.
                            deleteMode = false;
                            setUIByMode();
                            addEmptyListInformation();
                        }
                        break;
                    }

                    case R.id.help:
                    {
                        HelpViewer viewer = new HelpViewer("common_help", null, "help/tips/ingame/general-settings/scripts.html", CrossSettings.showInGameHelp, true, false);
                        viewer.hideNavigationPanel();
                        viewer.show();
                    }
                }
            }
        };

        return onClickEvent;
    }


    /**
     * Inflates one row for a copy and wires its tags: the row's tag is the copy, and the title and
     * settings button point to the row, which the click handler follows back.
     */
    public View getButton(LayoutScriptItemEdit item) {
        View row = getLayoutInflater().inflate(R.layout.layout_script_item, null);
        row.setTag(item);

        TextView title = (TextView)row.findViewById(R.id.item_title);
        title.setText(item.script.name);
        title.setTag(row);
        title.setOnClickListener(getClickEvent());

        ImageButton settings = (ImageButton)row.findViewById(R.id.item_settings);
        settings.setTag(row);
        settings.setOnClickListener(getClickEvent());
        // The delete button gets no tag; the handler reaches the copy through its parent, so the
        // button must stay a direct child of the row.
        row.findViewById(R.id.item_delete).setOnClickListener(getClickEvent());

        // The conservative theme swaps in a different item icon.
        if (AppTheme.type == ThemeType.conservative) {
            ((ImageView)row.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_c_font);
        }
        return row;
    }



    /**
     * Working copy of one script, plus the flags confirmChanges uses to decide whether to write,
     * delete or skip its file.
     */
    class LayoutScriptItemEdit {
        /**
         * True for copies made in this dialog; the constructor clears it for loaded scripts.
         */
        public boolean isNew = true;
        public boolean isDeleted = false;
        public boolean isEdited = false;
        public LayoutScript script;
        public LayoutScriptItemEdit(String name) {
            script = new LayoutScript(name);
        }
    }


    /**
     * v is the row. The picked title goes into the copy's name and the row's label but does not
     * set isEdited, since the .js file is named by code and holds only text; the new name is saved
     * through LayoutScripts at confirm.
     */
    public void editScriptTitle(final View v) {

        LayoutScriptItemEdit item = (LayoutScriptItemEdit)v.getTag();

        PixelTriggerTitleSettings titleSettings = new PixelTriggerTitleSettings(item.script.name, item.script.code);
        titleSettings.setOnPixelTriggerTitleSettingsEventListener(new PixelTriggerTitleSettings.PixelTriggerTitleSettingsEventListener() {
            @Override
            public void onPick(String title) {
                ((LayoutScriptItemEdit)v.getTag()).script.name = title;
                ((TextView)v.findViewById(R.id.item_title)).setText(title);
            }
        });
        titleSettings.show();
    }


    /**
     * Example: loaded A and C plus new B give list [A, C, B]; with A flagged, A's file is removed,
     * C is left as is, B's file is written, and LayoutScripts gets [C, B].
     */
    private void confirmChanges() {

        List<LayoutScript> scripts = new ArrayList<LayoutScript>();


        // The scripts folder is created first so the writes below have a place to go.
        File path = new AndroidFile(Global.currentGameScriptsPath);
        if (!path.exists()) {
            path.mkdirs();
        }


        for (LayoutScriptItemEdit item: list) {
            LayoutScript script = item.script;

            // A copy made in this dialog has not been written yet, so only loaded scripts have
            // their file deleted.
            if (item.isDeleted) {
                if (!item.isNew) {
                    File file = new AndroidFile(path, item.script.code + ".js");
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            else {
                // Unchanged loaded scripts keep their existing file untouched.
                if (item.isNew || item.isEdited) {
                    File file = new AndroidFile(path, item.script.code + ".js");
                    Global.saveTextFile(file, script.text);
                }
            }


            if (!item.isDeleted) {
                scripts.add(item.script);
            }
        }


        // The registry is replaced and saved first, fixAllReferences then runs against the new
        // list, and layout settings are saved last.
        LayoutScripts.setScripts(scripts);
        LayoutScripts.save();
        LayoutScripts.fixAllReferences();

        SaveSettings.save(SaveSettingsType.layout);

    }

}
