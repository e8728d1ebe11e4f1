/*
 * Small dialog that shows a title in a text box and, on confirm, passes the typed text to the
 * listener if one is set.
 */
package ralrolia.magicbox;

import android.view.View;
import android.widget.EditText;

import fentenix.controls.Dialog;

class LayoutScriptTitleSettings extends Dialog {

    private LayoutScriptTitleSettingsEventListener event;
    private EditText titleText;

    @Override
    public void onSetLocalizedLayout() {
        // Only the field's label is localized here; the caption is set in the constructor.
        localize(R.id.title, "common_title");
    }


    public LayoutScriptTitleSettings(String title) {
        super(AppGlobal.context);
        setContentView(R.layout.pixel_triggers_title);
        setCaption("common_title");
        titleText = (EditText) findViewById(R.id.value);

        titleText.setText(title);

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the typed title is dropped, but the dialog still closes.
                if (event != null) {
                    event.onPick(titleText.getText().toString());
                }
                LayoutScriptTitleSettings.this.dismiss();

            }
        });

    }

    public void setOnLayoutScriptTitleSettingsEventListener(LayoutScriptTitleSettingsEventListener event) {
        this.event = event;
    }


    interface LayoutScriptTitleSettingsEventListener {
         void onPick(String title);
    }
}
