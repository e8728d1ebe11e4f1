/*
 * Dialog for a program's free-space size and parameter string. Its confirm button hands both to
 * the registered listener and then closes the dialog.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import fentenix.controls.Dialog;
import fentenix.controls.Spinner;
import fentenix.controls.SpinnerValue;

class ProgramSettings extends Dialog {
    private EditText paramEdit;
    private Spinner freeSize;
    private OnProgramSettingsListener event;

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.params_title, "common_parameters");
        localize(R.id.freesize_title, "common_freespace");
    }

    public ProgramSettings(Context context, int freeSizeValue, String params) {
        super(context);

        setContentView(R.layout.program_settings);
        setCaption("common_settings");

        freeSize = (Spinner) findViewById(R.id.free_size);
        // Fixed sizes in MB. freeSizeValue selects the initial entry, and getSelectedInt returns
        // the stored number, for example 500 for the "500 MB" entry.
        SpinnerValue[] values = new SpinnerValue[]{
                new SpinnerValue("250 MB", 250),
                new SpinnerValue("500 MB", 500),
                new SpinnerValue("750 MB", 750),
                new SpinnerValue("1000 MB", 1000)};
        freeSize.setValues(values, freeSizeValue);

        // A null parameter string is shown as an empty field, and the listener receives the
        // field's text as a string.
        if (params == null) params = "";
        paramEdit = (EditText) findViewById(R.id.params);
        paramEdit.setText(params);

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the choice is discarded and the dialog still closes.
                if (event != null)
                    event.onPick(freeSize.getSelectedInt(), paramEdit.getText().toString());
                dismiss();
            }
        });
    }

    public void setOnProgramSettingsListener(OnProgramSettingsListener listener) {
        event = listener;
    }

    public interface OnProgramSettingsListener {
        void onPick(int freeSize, String params);
    }
}
