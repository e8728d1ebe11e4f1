/*
 * Shows a full-screen, untitled dialog whose caption and body come from Localization.getString, so
 * a key with no loaded text is shown as the key itself. Callers construct it, then set text or
 * HTML and a caption by key, then attach OK and cancel listeners. Each button runs its listener,
 * if any, and then dismisses the dialog. setIUnderstand can swap the button panel for a checkbox
 * panel, and any change to the checkbox swaps them back.
 */
package fentenix.logging;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import fentenix.Global;
import fentenix.R;
import fentenix.locales.Localization;

/**
 * Dialog built on Global.context with all buttons hidden. Only setOKButton and setCancelButton
 * make buttons visible, and helpButton is never shown by this class.
 */
public class MessageBox extends Dialog {

	/**
	 * Callback that setOKButton and setCancelButton run just before the dialog dismisses.
	 */
	public static interface MessageBoxClickEventListener {
		void onClick();
	}
	
	/**
	 * Holds the last value passed to setIUnderstand.
	 */
	boolean iUnderstand;
	View buttonsPanel; // One where the buttons are present
	View iUnderstandPanel; // One where the checkbox is
	                                       // present

	TextView textView;
	TextView caption;
	ImageButton okButton, helpButton, cancelButton;

	public MessageBox() {
		super(Global.context);

		// Window features must be requested before setContentView, because Android throws if a
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.messagebox);

		buttonsPanel = findViewById(R.id.button_panel);
		iUnderstandPanel = findViewById(R.id.iunderstand_panel);

		textView = (TextView) findViewById(R.id.messagebox_text);

		caption = (TextView) findViewById(R.id.messagebox_caption);
		// Default caption until setCaption replaces it.
		caption.setText(Localization.getString("common_message"));

		okButton = (ImageButton) findViewById(R.id.messagebox_button1);
		helpButton = (ImageButton) findViewById(R.id.messagebox_button2);
		cancelButton = (ImageButton) findViewById(R.id.messagebox_button3);

		ImageView imageView = (ImageView) findViewById(R.id.messagebox_image);

		okButton.setVisibility(View.GONE);
		helpButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);

		imageView.setImageResource(Global.logo);

		iUnderstand = false;
	}
	
	public void setOKButton(final MessageBoxClickEventListener event) {
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is accepted, so the button then only closes the dialog.
				if (event != null)
					event.onClick();
				dismiss();
			}
		});
	}
	
	public void setCancelButton(final MessageBoxClickEventListener event) {
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event != null)
					event.onClick();
				dismiss();
			}
		});
	}

	public void setText(String id) {
		textView.setText(Localization.getString(id));
	}

	public void setHtml(String id) {
		// Wraps the localized string in a minimal HTML document and parses it, so markup inside a
		// translation renders as styled text instead of literal tags.
		textView.setText(Html.fromHtml("<html><head><meta charset=\"UTF-8\">" + Localization.getString(id) + "</head></html>"));
	}

	public void setCaption(String id) {
		caption.setText(Localization.getString(id));
	}

	public void setIUnderstand(boolean value) {
		iUnderstand = value;
		// True shows only the checkbox panel and false shows only the buttons, so the two panels
		// are never visible together.
		buttonsPanel.setVisibility(value ? View.GONE : View.VISIBLE);
		iUnderstandPanel.setVisibility(iUnderstand ? View.VISIBLE : View.GONE);

		// The listener fires on both checking and unchecking, so any toggle brings the buttons
		// back. Calling this method again replaces the listener rather than adding a second one.
		CheckBox iUnderstandCheckbox = (CheckBox) iUnderstandPanel.findViewById(R.id.iunderstand); // Checkbox
		                                                                                                        // for
		                                                                                                        // "I understand"
		                                                                                                        // statements
		iUnderstandCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Panel visibility
				buttonsPanel.setVisibility(View.VISIBLE);
				iUnderstandPanel.setVisibility(View.GONE);
			}
		});
	}
}
