/*
 * Dialog that asks how to copy a file onto a destination: overwrite it, or copy under a new name
 * in the same directory. The constructor wires both checkboxes to one shared listener that keeps
 * exactly one of them checked, and the name field is editable only while the rename box is
 * checked. Confirming builds the final destination and passes the choice to the registered
 * listener, whose answer decides whether the dialog closes. Without a listener, confirming does
 * nothing.
 */
package fentenix.IO;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;

import fentenix.R;
import fentenix.controls.Dialog;

public class FileBrowserCopyFile extends Dialog {

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.file_browser_copyfile_overwrite, "common_overwrite");
        localize(R.id.file_browser_copyfile_changename, "common_change_filename");
        localize(R.id.file_browser_copyfile_title, "msg_file_exists");
    }

    private AndroidFile sourceFile;
    private AndroidFile destinationFile;
    private CheckBox cbxOverwrite;
    private CheckBox cbxChangeName;
    private EditText fileName;
    private boolean inCheck = false;
    private OnCopyFileListener eventListener;

    public FileBrowserCopyFile(Context context, AndroidFile sourceFile, AndroidFile destinationFile) {
        super(context);
        this.sourceFile = sourceFile;
        this.destinationFile = destinationFile;

        setContentView(R.layout.file_browser_copyfile);
        setCaption("fb_caption_file_copy");
        cbxOverwrite = (CheckBox) getView().findViewById(R.id.file_browser_copyfile_overwrite);
        cbxChangeName = (CheckBox) getView().findViewById(R.id.file_browser_copyfile_changename);
        fileName = (EditText) getView().findViewById(R.id.file_browser_copyfile_newname);
        fileName.setText(destinationFile.getName());
        cbxOverwrite.setOnCheckedChangeListener(overwriteOrCopy());
        cbxChangeName.setOnCheckedChangeListener(overwriteOrCopy());
        // Checking overwrite fires the shared listener, which also disables the name field, so the
        // dialog opens in overwrite mode.
        cbxOverwrite.setChecked(true);
        ImageButton confirm = (ImageButton) getView().findViewById(R.id.file_browser_copyfile_confirm);
        confirm.setOnClickListener(confirmEvent());
    }

    private View.OnClickListener confirmEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    if (cbxChangeName.isChecked()) {
                        // keep the destination directory, replace only the file name
                        String path = destinationFile.getAbsolutePath();
                        // Cuts at the last separator, so "/sdcard/a/b.txt" gives "/sdcard/a"; a
                        // root file "/b.txt" gives "", which the next step turns into "/".
                        String dir = path.substring(0, path.lastIndexOf(File.separator));
                         if (!dir.endsWith("/"))
                             dir += "/";
                        String file = dir + fileName.getText().toString();
                        destinationFile = new AndroidFile(file);
                    }
                    // The overwrite flag is false whenever rename was chosen, because the boxes
                    // are mutually exclusive; if the listener returns false the dialog stays open.
                    if (eventListener.onCopy(cbxOverwrite.isChecked(),sourceFile, destinationFile)) {
                        dismiss();
                    }
                }
            }
        };
    }

    public void setOnCopyFileListener(OnCopyFileListener listener) {
        eventListener = listener;
    }

    // makes the two checkboxes behave like a radio group
    private CompoundButton.OnCheckedChangeListener overwriteOrCopy() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean activated) {
                // Setting the checkboxes below re-enters this listener, and the flag makes those
                // nested calls return at once so they cannot flip the state back.
                if (inCheck)  return;
                inCheck = true;
                // The clicked box is forced back on even when the user unchecks it, so clicking
                // the active option leaves it active.
                if (buttonView.getId() == R.id.file_browser_copyfile_overwrite) {
                    cbxOverwrite.setChecked(true);
                    cbxChangeName.setChecked(false);
                    fileName.setEnabled(false);
                } else {
                    cbxOverwrite.setChecked(false);
                    cbxChangeName.setChecked(true);
                    fileName.setEnabled(true);
                }
                inCheck = false;
            }
        };
    }

    /**
     * Receives the user's choice; returning true closes the dialog.
     */
    public interface OnCopyFileListener {
        boolean onCopy(boolean overwrite, AndroidFile sourceFile, AndroidFile destinationFile);
    }

}
