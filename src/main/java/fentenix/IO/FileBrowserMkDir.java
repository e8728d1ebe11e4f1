/*
 * A dialog that returns a trimmed, non-empty folder name to the registered listener. It does not
 * create the folder itself.
 */
package fentenix.IO;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import fentenix.R;
import fentenix.controls.Dialog;

/**
 * Asks for the name of a new folder.
 */
public class FileBrowserMkDir extends Dialog {

    public interface OnMkDirClickListener {
        void onResult(String name);
    }

    private OnMkDirClickListener event;
    private final EditText name;

    public FileBrowserMkDir(Context context) {
        super(context);
        setContentView(R.layout.file_browser_mkdir);
        // The dialog is 320 wide and only as tall as its content needs.
        setSize(320, ViewGroup.LayoutParams.WRAP_CONTENT);

        name = (EditText) findViewById(R.id.file_browser_mkdir_name);
        findViewById(R.id.file_browser_mkdir_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                // A blank name leaves the dialog open and calls no listener.
                if (text.isEmpty()) return;
                // The dialog is dismissed before the callback, so a listener that opens another
                // dialog shows it on top of nothing.
                dismiss();
                if (event != null) event.onResult(text);
            }
        });
    }

    public void setOnMkDirClickListener(OnMkDirClickListener event) {
        this.event = event;
    }
}
