/*
 * Shows a dialog for editing a layer's title, start visibility and modal flag, reporting the
 * confirmed values through one listener. The layer's ID is kept only so the header icon can copy
 * it to the clipboard.
 */
package fentenix.layout;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.logging.MessageInfo;

class LayerSettingsDialog extends Dialog {

	private EditText titleText;
	private CheckBox visibleAtStart;
	private CheckBox isModal;

	public interface LayerSettingsDialogEventListener {
		void onPick(String layerTitle, boolean visibleAtStart, boolean isModal);
	}

	/**
	 * With no listener set, confirming only closes the dialog.
	 */
	private LayerSettingsDialogEventListener event;

	public LayerSettingsDialog(String layerTitle, boolean layerVisible, boolean layerModal, String id) {
		super(Global.context);

		setContentView(R.layout.layer_settings);
		setCaption("common_title");

		this.layerID = id;

		titleText = (EditText)findViewById(R.id.titlevalue);
		titleText.setText(layerTitle);

		visibleAtStart = (CheckBox)findViewById(R.id.startup_visibility);
		visibleAtStart.setChecked(layerVisible);

		isModal = (CheckBox)findViewById(R.id.modal);
		isModal.setChecked(layerModal);

		ImageView btn = (ImageView)findViewById(R.id.confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Values are read from the views at confirm time, and the dialog closes whether or
				// not a listener is set.
				if (event != null) {
					event.onPick(titleText.getText().toString(), visibleAtStart.isChecked(), isModal.isChecked());
				}

				dismiss();
			}
		});
	}

	public void setOnLayerSettingsDialogEventListener(LayerSettingsDialogEventListener listener) {
		this.event = listener;
	}

	private String layerID;

	@Override
	public void onSetLocalizedLayout() {
		// Maps each labelled view to its localization key.
		localize(R.id.title, "common_title");
		localize(R.id.startup_visibility, "layer_startup_visibility");
		localize(R.id.modal, "common_modal");
	}

	@Override
	public void onIconClick() {
		// Place ID to clipboard
		ClipboardManager manager = (ClipboardManager)Global.context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is "ID" and its text is the id passed to the constructor.
		manager.setPrimaryClip(ClipData.newPlainText("ID", layerID));

		MessageInfo.shortInfo("ID copied to clipboard");
	}

}
