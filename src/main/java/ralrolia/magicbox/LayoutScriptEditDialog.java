/*
 * Dialog that edits a LayoutScript's text in place. The constructor loads the text into an
 * EditText and watches for edits. The confirm button copies the text back into the same script
 * object only when an edit happened, tells the listener whether it did, then closes.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import fentenix.controls.Dialog;
import fentenix.core.LayoutScript;

class LayoutScriptEditDialog extends Dialog {
    private LayoutScriptEditEventListener eventListener;
    private boolean isScriptChanged = false;
    private LayoutScript script;
    private EditText scriptEdit;

    /**
     * Inflate a dialog view and set its content
     *
     */
    public LayoutScriptEditDialog(Context context, LayoutScript script) {
        super(context);
        this.script = script;

        setContentView(R.layout.combo_script_edit);
        setCaption("common_script");

        scriptEdit = (EditText) findViewById(R.id.script);
        // setText runs before the watcher is attached, so loading the initial text does not mark
        // the script as changed.
        scriptEdit.setText(script.text);
        scriptEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit sets the flag, even one later undone, so confirming can report a change
                // for text identical to the original.
                isScriptChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        View confirm = findViewById(R.id.combo_folder_edit_confirm);
        confirm.setOnClickListener(getConfirmEvent());
    }

    /**
     * Confirm button event listener
     *
     * @return listener
     */
    private View.OnClickListener getConfirmEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, confirm just closes the dialog and the typed text is
                // dropped.
                if (eventListener != null) {
                    if (isScriptChanged) script.text = scriptEdit.getText().toString();
                    eventListener.onConfirm(isScriptChanged);
                }

                dismiss();
            }
        };
    }

    public void setOnLayoutScriptEditEventListener(LayoutScriptEditEventListener listener) {
        eventListener = listener;
    }

    interface LayoutScriptEditEventListener {
        void onConfirm(boolean isChanged);
    }
}
