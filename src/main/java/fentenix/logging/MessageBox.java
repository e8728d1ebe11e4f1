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
 * make buttons visible, and button2 is never shown by this class.
 */
public class MessageBox extends Dialog {

	public static interface MessageBoxClickEventListener {
		void onClick();
	}
	
	boolean iUnderstand;
	View buttonsPanel; // One where the buttons are present
	View iunderstandPanel; // One where the checkbox is
	                                       // present

	TextView textView;
	TextView caption;
	ImageButton button1, button2, button3;

	public MessageBox() {
		super(Global.context);

		// Must precede setContentView, because Android throws if a window feature is requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.messagebox);

		buttonsPanel = findViewById(R.id.button_panel);
		iunderstandPanel = findViewById(R.id.iunderstand_panel);

		textView = (TextView) findViewById(R.id.messagebox_text);

		caption = (TextView) findViewById(R.id.messagebox_caption);
		caption.setText(Localization.getString("common_message"));

		button1 = (ImageButton) findViewById(R.id.messagebox_button1);
		button2 = (ImageButton) findViewById(R.id.messagebox_button2);
		button3 = (ImageButton) findViewById(R.id.messagebox_button3);

		ImageView imageView = (ImageView) findViewById(R.id.messagebox_image);

		button1.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		button3.setVisibility(View.GONE);

		imageView.setImageResource(Global.logo);

		iUnderstand = false;
	}
	
	public void setOKButton(final MessageBoxClickEventListener event) {
		button1.setVisibility(View.VISIBLE);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event != null)
					event.onClick();
				// Dismisses after the callback runs, and also when no callback was given.
				dismiss();
			}
		});
	}
	
	public void setCancelButton(final MessageBoxClickEventListener event) {
		button3.setVisibility(View.VISIBLE);
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (event != null)
					event.onClick();
				dismiss();
			}
		});
	}

	/**
	 * id is a localization key. If no text is loaded for it, the key itself is shown.
	 */
	public void setText(String id) {
		textView.setText(Localization.getString(id));
	}

	public void setHtml(String id) {
		textView.setText(Html.fromHtml("<html><head><meta charset=\"UTF-8\">" + Localization.getString(id) + "</head></html>"));
	}

	public void setCaption(String id) {
		caption.setText(Localization.getString(id));
	}

	/**
	 * True hides the buttons until the checkbox changes. Any change, checking or unchecking,
	 * brings the buttons back and hides the checkbox panel. Each call replaces the previous
	 * listener.
	 */
	public void setIUnderstand(boolean value) {
		iUnderstand = value;
		buttonsPanel.setVisibility(value ? View.GONE : View.VISIBLE);
		iunderstandPanel.setVisibility(iUnderstand ? View.VISIBLE : View.GONE);

		CheckBox iunderstandCheckbox = (CheckBox) iunderstandPanel.findViewById(R.id.iunderstand); // Checkbox
		                                                                                                        // for
		                                                                                                        // "I understand"
		                                                                                                        // statements
		iunderstandCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Panel visibility
				buttonsPanel.setVisibility(View.VISIBLE);
				iunderstandPanel.setVisibility(View.GONE);
			}
		});
	}
}
