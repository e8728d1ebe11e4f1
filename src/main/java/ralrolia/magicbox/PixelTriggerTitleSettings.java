/*
 * Dialog for renaming one pixel trigger. It shows the current title in an edit field, and its
 * confirm button passes the edited text to the registered listener before closing. Tapping the
 * dialog's icon copies the trigger's code to the clipboard and shows a short notice.
 */
package ralrolia.magicbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import fentenix.Global;
import fentenix.controls.Dialog;
import fentenix.logging.MessageInfo;

class PixelTriggerTitleSettings extends Dialog {
    private PixelTriggerTitleSettingsEventListener event;
    private EditText titleText;
    /**
     * Trigger code given by the caller; it is used only for the clipboard copy.
     */
    private String itemID;

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.title, "common_title");
    }

    public PixelTriggerTitleSettings(String titleValue, String id) {
        super(AppGlobal.context);
        itemID = id;

        setContentView(R.layout.pixel_triggers_title);
        setCaption("common_title");

        titleText = (EditText) findViewById(R.id.value);
        titleText.setText(titleValue);

        ImageView confirm = (ImageView) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the edit is dropped, but the dialog still closes.
                if (event != null)
                    event.onPick(titleText.getText().toString());
                dismiss();
            }
        });
    }

    public void setOnPixelTriggerTitleSettingsEventListener(PixelTriggerTitleSettingsEventListener listener) {
        event = listener;
    }

    interface PixelTriggerTitleSettingsEventListener {
        void onPick(String value);
    }

    /**
     * Puts itemID on the primary clip as plain text labelled ID.
     */
    @Override
    public void onIconClick() {
        ClipboardManager clipboard = (ClipboardManager) Global.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("ID", itemID);
        clipboard.setPrimaryClip(clipData);
        MessageInfo.shortInfo("ID copied to clipboard");
    }
}
