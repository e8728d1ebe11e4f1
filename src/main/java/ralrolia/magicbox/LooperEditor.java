/*
 * Dialog for editing a list of loopers on a private copy: each input Looper is copied and shown as
 * one row, and the copy list reaches the listener only on confirm. Rows and buttons share one
 * click listener that dispatches by view id, and every row gets the id 1000 so row clicks can be
 * told apart. A delete removes a looper from the copy at once. When the dialog stops, it re-shows
 * the parent dialog it was opened from.
 */
package ralrolia.magicbox;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import fentenix.controls.Dialog;
import fentenix.core.Theme;
import fentenix.keyboard.Key;
import fentenix.locales.Localization;
import fentenix.mapper.Looper;

class LooperEditor extends Dialog {

    /**
     * Id of the empty-list hint; the hint is in the layout exactly when loopers is empty.
     */
    private final int INFORMATION_ID = -1000;
    private LoopersEventListener event;

    private LinearLayout buttonsLayout;
    private TextView information;
    private View addButton;
    private View delModeStart;
    private View delModeEnd;
    private boolean deleteMode = false;
    /**
     * Copies of the input loopers in display order, edited in place by row settings.
     */
    private List<Looper> loopers;
    /**
     * Dialog re-shown when this one stops; may be null.
     */
    private Dialog parent;

    public LooperEditor(Dialog parent, List<Looper> data) {
        super(AppGlobal.context);
        setContentView(R.layout.mapper_loopers);
        setCaption("common_loopers");
        this.parent = parent;

        loopers = new LinkedList<Looper>();
        // A null input list is treated as empty.
        if (data != null) {
            for (Looper item : data) {
                Looper newItem = new Looper();
                item.copyTo(newItem);
                loopers.add(newItem);
            }
        }

        addButton = findViewById(R.id.mapper_addbutton);
        addButton.setOnClickListener(onClick());
        delModeStart = findViewById(R.id.mapper_delmodestart);
        delModeStart.setOnClickListener(onClick());
        delModeEnd = findViewById(R.id.mapper_delmodeend);
        delModeEnd.setOnClickListener(onClick());
        buttonsLayout = (LinearLayout)findViewById(R.id.items);


        findViewById(R.id.mapper_addbutton).setOnClickListener(onClick());
        findViewById(R.id.confirm).setOnClickListener(onClick());

        if (loopers.size() == 0) {
            addEmptyListInformation();
        }
        else {
            for (Looper item : loopers) {
                buttonsLayout.addView(getButton(item));
            }
        }


        deleteMode = false;
        delModeStart.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        delModeEnd.setVisibility(View.GONE);

    }


    /**
     * Re-showing the parent here covers every way this dialog closes, not just confirm.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (parent != null) {
            parent.show();
        }
    }

    private void addEmptyListInformation() {
        // The hint is built once; if it is already attached it is not added again, since Android
        // rejects adding a view that has a parent.
        if (information == null) {
            information = new TextView(getContext());
            information.setId(INFORMATION_ID);
            information.setText(Html.fromHtml("<html><head><meta charset=\"UTF-8\"></head><body>" + Localization.getString("msg_press_plus_add_item") + "</body></html>"));
            information.setGravity(Gravity.CENTER);

        }
        else if (findViewById(INFORMATION_ID) != null) {
            return;
        }
        buttonsLayout.addView(information);
    }

    private void removeEmptyListInformation() {
        if (information == null) {
            return;
        }
        buttonsLayout.removeView(information);
    }


    /**
     * Every row gets the id 1000 and its looper as tag; the listener's case 1000 opens that
     * looper's settings, and the delete button finds the looper through its parent row.
     */
    private View getButton(final Looper item) {
        View row = getLayoutInflater().inflate(R.layout.mapper_loopers_item, null);
        row.setId(1000);
        row.setTag(item);
        row.setOnClickListener(onClick());

        ((TextView)row.findViewById(R.id.item_title)).setText(item.title);
        row.findViewById(R.id.item_delete).setOnClickListener(onClick());
        ((ImageView)row.findViewById(R.id.item_icon)).setImageResource(Theme.get("mapper_looper"));

        return row;
    }

    private View.OnClickListener onClick;
    private View.OnClickListener onClick() {

        if (onClick != null) {
            return onClick;
        }

        onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.confirm: {
                        if (event != null) {
                            // The listener gets the working list itself; dismiss then triggers
                            // onStop, which shows the parent.
                            event.onPick(loopers);
                        }
                        dismiss();
                        break;
                    }

                    case R.id.mapper_delmodeend: {
                        deleteMode = false;
                        setUIByMode();
                        break;
                    }
                    case R.id.mapper_delmodestart: {
                        // Delete mode is refused when there is nothing to delete.
                        if (loopers.size() == 0) {
                            return;
                        }

                        deleteMode = true;
                        setUIByMode();
                        break;
                    }
                    case R.id.item_delete: {
                        Looper looper = (Looper) ((View) v.getParent()).getTag();
                        // Removes the first entry equal to the row's looper, as
                        // List.remove(Object) does, then removes its row.
                        loopers.remove(looper);
                        buttonsLayout.removeView((View) v.getParent());
                        // On the last delete the mode ends before the hint is added, so
                        // setUIByMode's loop meets only rows, which have an item_delete view.
                        if (loopers.size() == 0) {
                            deleteMode = false;
                            setUIByMode();
                            addEmptyListInformation();
                        }

                        break;
                    }
                    case R.id.mapper_addbutton: {
                        // The hint is present only while the list is empty, so it is removed just
                        // before the first looper is added.
                        if (loopers.size() == 0) {
                            removeEmptyListInformation();
                        }

                        final Looper item = new Looper(Localization.getString("common_new_looper"));

                        loopers.add(item);
                        buttonsLayout.addView(getButton(item));
                        break;
                    }
                    case 1000: {
                        // In delete mode a row tap does nothing; only its delete button acts.
                        if (deleteMode) {
                            return;
                        }


                        final Looper item = (Looper) v.getTag();
                        LooperSettings dialog = new LooperSettings(item);
                        dialog.setOnLooperEventListener(new LooperSettings.LooperEventListener() {
                            @Override
                            public void onPick(String title, List<Key> keys) {


                                // Keys are replaced with the dialog's list; v is the row itself,
                                // so its label is found inside it and redrawn only when the title
                                // changed.
                                item.keys = keys;

                                if (!item.title.equals(title)) {
                                    item.title = title;
                                    ((TextView) v.findViewById(R.id.item_title)).setText(item.title);
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            }
        };
        return onClick;
    }

    public void setOnLoopersEventListener(LoopersEventListener event) {
        this.event = event;
    }

    interface LoopersEventListener {
        void onPick(List<Looper> data);
    }


    /**
     * Rows only toggle their delete button; INVISIBLE keeps the button's space so titles stay put.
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
            item.findViewById(R.id.item_delete).setVisibility(deleteMode ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
