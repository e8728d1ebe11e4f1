/*
 * Dialog that edits a list of keys for a looper. The constructor copies the given Looper and shows
 * one row per key, or a hint text when the list is empty; every later change acts on that copy. A
 * single lazily created click listener serves all buttons and rows and tells them apart by view
 * id. A row can be re-picked through the key-code dialog, or removed after entering a delete mode
 * that hides the add button and reveals each row's delete control. Confirming hands the current
 * title text and the copy's key list to the registered listener, then closes the dialog.
 */
package ralrolia.magicbox;

import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import fentenix.core.Theme;
import fentenix.keyboard.Key;
import fentenix.keyboard.KeyCodeInfo;
import fentenix.locales.Localization;
import fentenix.mapper.Looper;

class LooperSettings extends MapperDialog
{
    /**
     * Receives the result when the dialog is confirmed: the title text and the edited key list.
     */
    interface LooperEventListener
    {
        void onPick(String title, List<Key> keys);
    }

    /**
     * View id given to the empty-list hint so it can be found again; being negative, it can never
     * equal the id 1000 that every key row gets.
     */
    private final int INFORMATION_ID = -1000;

    /**
     * Copy made in the constructor; the key list this dialog adds to, changes and removes from is
     * the copy's list.
     */
    private Looper looper;
    private TextView looperTitle;
    private TextView information;
    private LinearLayout buttonsLayout;
    private View addButton;
    private View delModeStart;
    private View delModeEnd;

    private LooperEventListener event;

    /**
     * True while rows show their delete controls; row clicks are then ignored and the add button
     * is hidden.
     */
    private boolean deleteMode = false;

    public void onSetLocalizedLayout()
    {
        localize(R.id.section_title, "common_title");
        localize(R.id.section_keys, "common_keys");
    }

    public LooperSettings(Looper looper)
    {
        super(AppGlobal.context, null);

        setContentView(R.layout.mapper_looper);

        setCaption("common_loopers");

        // A fresh Looper is filled by copyTo, and the field keeps that copy rather than the
        // caller's object.
        looper.copyTo(this.looper = new Looper());

        buttonsLayout = (LinearLayout) findViewById(R.id.items);
        addButton = findViewById(R.id.mapper_addbutton);
        addButton.setOnClickListener(onClick());

        delModeStart = findViewById(R.id.mapper_delmodestart);
        delModeStart.setOnClickListener(onClick());
        delModeEnd = findViewById(R.id.mapper_delmodeend);
        delModeEnd.setOnClickListener(onClick());

        findViewById(R.id.confirm).setOnClickListener(onClick());

        looperTitle = (TextView) findViewById(R.id.title);
        // The title text comes from the looper argument, not from the copy.
        looperTitle.setText(looper.title);

        // An empty list shows the hint instead of rows; otherwise one row is inflated per key, in
        // list order.
        if (this.looper.keys.size() == 0)
        {
            addEmptyListInformation();
        }
        else
        {
            for (Key key : this.looper.keys)
            {
                buttonsLayout.addView(getButton(key));
            }
        }

        // Start in normal mode: the add and delete-mode buttons are shown and the button that ends
        // delete mode is hidden.
        deleteMode = false;
        delModeStart.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        delModeEnd.setVisibility(View.GONE);
    }

    /**
     * Creates the hint once and reuses it afterwards; if it is already attached (found by its id)
     * it returns, because adding a view that already has a parent throws.
     */
    private void addEmptyListInformation()
    {
        if (information == null)
        {
            information = new TextView(getContext());
            information.setId(INFORMATION_ID);
            information.setText(Html.fromHtml("<html><head><meta charset=\"UTF-8\"></head><body>" + Localization.getString("msg_press_plus_add_item") + "</body></html>"));
            information.setGravity(Gravity.CENTER);
        }
        else
        {
            if (findViewById(INFORMATION_ID) != null)
                return;
        }

        buttonsLayout.addView(information);
    }

    /**
     * Does nothing before the hint has ever been created; otherwise detaches it so key rows can
     * follow.
     */
    private void removeEmptyListInformation()
    {
        if (information == null)
            return;

        buttonsLayout.removeView(information);
    }

    /**
     * Inflates one row for a key. The Key object itself is kept as the view's tag so clicks can
     * find and change it, and the row text is the key's name from KeyCodeInfo.
     */
    private View getButton(final Key key)
    {
        View view = inflater.inflate(R.layout.mapper_looper_item, null);
        // Every row shares id 1000, which the shared click listener uses to recognize a row click.
        view.setId(1000);

        view.setTag(key);

        view.setOnClickListener(onClick());

        TextView title = (TextView) view.findViewById(R.id.item_title);
        title.setText(KeyCodeInfo.getDosboxKeyInfo(key.keyCode, false));

        View delete = view.findViewById(R.id.item_delete);
        delete.setOnClickListener(onClick());

        ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(Theme.get("mapper_key"));
        
        return view;
    }

    /**
     * Opens the key-code picker. On a pick it drops the hint if the list was still empty, then
     * appends a new row and the new Key to the copy in the same order, so rows and keys stay
     * aligned.
     */
    private void addNewKey()
    {
        uiKeyCodesDialog dialog = new uiKeyCodesDialog(getContext());
        dialog.setOnKeyCodeListener(new KeyCodeListener()
        {
            public void onPick(KeyCodeItem itemKey)
            {
                if (looper.keys.size() == 0)
                    removeEmptyListInformation();

                Key key = new Key();
                key.keyCode = itemKey.getKeyCode();

                buttonsLayout.addView(getButton(key));
                looper.addKey(key);
            }
        });
        dialog.show();
    }

    public void setOnLooperEventListener(LooperEventListener event)
    {
        this.event = event;
    }

    private View.OnClickListener onClick;
    /**
     * Returns the one listener shared by all buttons and rows, created on the first call; each
     * case is chosen by the clicked view's id.
     */
    private View.OnClickListener onClick()
    {
        if (onClick == null)
        {
            onClick = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (v.getId())
                    {
                        case R.id.mapper_addbutton:
                            addNewKey();
                            break;

                        case R.id.mapper_delmodestart:
                            // Delete mode is refused while there are no keys.
                            if (looper.keys.size() == 0)
                                return;

                            deleteMode = true;
                            setUIByMode();
                            break;

                        case R.id.mapper_delmodeend:
                            deleteMode = false;
                            setUIByMode();
                            break;

                        // Row click: picks a new key code for that row, unless delete mode is on.
                        // The tag is the same Key object held in the copy's list, so setting
                        // keyCode changes the list entry directly and only the row's text needs
                        // refreshing.
                        case 1000:
                            if (deleteMode)
                                return;

                            uiKeyCodesDialog dialog = new uiKeyCodesDialog(getContext());
                            dialog.setOnKeyCodeListener(new KeyCodeListener()
                            {
                                public void onPick(KeyCodeItem itemKey)
                                {
                                    Key key = (Key)v.getTag();
                                    key.keyCode = itemKey.getKeyCode();

                                    ((TextView)v.findViewById(R.id.item_title)).setText(KeyCodeInfo.getDosboxKeyInfo(key.keyCode, false));
                                }
                            });
                            dialog.show();

                            break;

                        case R.id.item_delete:
                            // The delete control sits inside the row, so the Key is read from its
                            // parent's tag, and the parent row is the view removed.
                            Key key = (Key)((View)v.getParent()).getTag();

                            looper.keys.remove(key);
                            buttonsLayout.removeView((View)v.getParent());

                            // After the last key is removed, delete mode ends before the hint is
                            // added: setUIByMode looks up a delete control in every child, and the
                            // hint text has none.
                            if (looper.keys.size() == 0)
                            {
                                deleteMode = false;
                                setUIByMode();
                                addEmptyListInformation();
                            }
                            break;

                        // The listener, when set, gets the shown title text and the copy's key
                        // list; the dialog closes either way.
                        case R.id.confirm:
                            if (event != null)
                                event.onPick(looperTitle.getText().toString(), looper.keys);

                            dismiss();
                            break;
                    }
                }
            };
        }

        return onClick;
    }

    /**
     * Switches the three mode buttons between the normal and delete layouts, then shows each row's
     * delete control only in delete mode; INVISIBLE keeps the control's space so the rows do not
     * shift.
     */
    private void setUIByMode()
    {
        if (deleteMode)
        {
            delModeStart.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            delModeEnd.setVisibility(View.VISIBLE);
        }
        else
        {
            delModeStart.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            delModeEnd.setVisibility(View.GONE);
        }

        int count = buttonsLayout.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View delete = buttonsLayout.getChildAt(i).findViewById(R.id.item_delete);
            delete.setVisibility(deleteMode ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
