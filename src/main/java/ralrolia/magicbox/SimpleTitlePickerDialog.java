/*
 * Shows a dialog whose text field starts with the given title; tapping the confirm image hands the
 * field's current text to the listener, if set, then closes the dialog. The listener is read only
 * at click time, so it may be set after construction.
 */
package ralrolia.magicbox;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

class SimpleTitlePickerDialog extends fentenix.controls.Dialog
{
    private SimpleTitlePickerEventListener event;
    private EditText titleText;

    @Override
    public void onSetLocalizedLayout()
    {
        localize(R.id.fonts_title_title, "common_title");
    }

    public SimpleTitlePickerDialog(String title)
    {
        super(AppGlobal.context);

        setContentView(R.layout.title_picker);
        setCaption("common_title");

        titleText = (EditText)findViewById(R.id.title_titlevalue);
        titleText.setText(title);

        ImageView confirm = (ImageView)findViewById(R.id.title_confirm);
        confirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener the dialog still closes, discarding the text.
                if (event != null) event.onPick(titleText.getText().toString());
                SimpleTitlePickerDialog.this.dismiss();
            }
        });
    }

    public void setOnSimpleTitlePickerEventListener(SimpleTitlePickerEventListener event)
    {
        // Replaces any earlier listener.
        this.event = event;
    }

    interface SimpleTitlePickerEventListener
    {
        void onPick(String title);
    }
}
