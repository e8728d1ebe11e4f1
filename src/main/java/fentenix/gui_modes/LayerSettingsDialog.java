/*
 * Edits a layer's title, startup visibility and modal flag. The constructor fills the three
 * controls from the given values, and the confirm image reports their current values to the
 * listener and then dismisses the dialog. With no listener set, confirming just closes it. Labels
 * come from localization keys in onSetLocalizedLayout.
 */
package fentenix.gui_modes;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;

class LayerSettingsDialog extends Dialog {
    private EditText titleText;
    private CheckBox visibleAtStart, isModal;

    private LayerSettingsDialogEventListener event;

    public LayerSettingsDialog(String title, boolean visible, boolean isModal) {
        super(Global.context);

        int mainLayout = R.layout.layer_settings;
        setContentView(mainLayout);

        setCaption("common_title");

        titleText = (EditText) findViewById(R.id.titlevalue);
        titleText.setText(title);

        visibleAtStart = (CheckBox) findViewById(R.id.startup_visibility);
        visibleAtStart.setChecked(visible);

        // The field has the same name as the constructor parameter, hence this. here and
        // LayerSettingsDialog.this in the click handler.
        this.isModal = (CheckBox) findViewById(R.id.modal);
        this.isModal.setChecked(isModal);

        //-Confirm and dismiss
        ImageView confirmBtn = (ImageView) findViewById(R.id.confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null)
                    event.onPick(titleText.getText().toString(), visibleAtStart.isChecked(), LayerSettingsDialog.this.isModal.isChecked());

                dismiss();
            }
        });
    }

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.title, "common_title");
        localize(R.id.startup_visibility, "layer_startup_visibility");
        localize(R.id.modal, "common_modal");
    }

    public void setOnLayerSettingsDialogEventListener(LayerSettingsDialogEventListener listener) {
        event = listener;
    }

    public interface LayerSettingsDialogEventListener {
        void onPick(String title, boolean visibleAtStart, boolean isModal);
    }
}
