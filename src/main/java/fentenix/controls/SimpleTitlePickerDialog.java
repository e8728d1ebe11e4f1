/*
 * Shows a dialog with a text field filled with the given title. Its confirm button passes the
 * edited text to the listener, if one is set, and then closes the dialog.
 */
package fentenix.controls;

import android.view.View;
import android.widget.EditText;

import fentenix.Global;
import fentenix.R;

public class SimpleTitlePickerDialog extends Dialog {

	private EditText titleText;
    private SimpleTitlePickerEventListener event;

	public SimpleTitlePickerDialog(String title) {
		super(Global.context);
		
        setContentView(R.layout.title_picker);
        
        this.setCaption("common_title");
		
		titleText = (EditText)findViewById(R.id.title_titlevalue);
        titleText.setText(title);
        final android.widget.ImageView confirm = (android.widget.ImageView)findViewById(R.id.title_confirm);
        
        confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read when confirm is clicked, so it may be set after
				// construction. Without one, the edited text is dropped, but the dialog still
				// closes.
				if (event!=null)
					event.onPick(titleText.getText().toString());
				
				SimpleTitlePickerDialog.this.dismiss();
			}
		});
        
	}
    
    @Override
    public void onSetLocalizedLayout() {
        this.localize(R.id.title_title, "common_title");
    }

	public interface SimpleTitlePickerEventListener{
		void onPick(String title);
	}
	
	public void setOnSimpleTitlePickerEventListener(SimpleTitlePickerEventListener event) {
		this.event = event;
	
	}
	
}
