package fentenix.layout.widgets;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.core.EmuManager;

import org.simpleframework.xml.Root;

/**
 * A notebook: a tap opens its text for editing, confirm saves it to Journals/<name>.txt of the
 * game. An imported journal is temporary: its text waits in Journals/#<name>.txt until the layout
 * is saved (onFirstSave), and such files left over are deleted at the next start.
 */
@Root(name = "Journal", strict = false)
public class Journal extends Widget {
    private boolean temporary = false;

    public Journal() {
        super();
    }

    public Journal(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.journal);
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        show();
    }

    private AndroidFile getFile() {
        return new AndroidFile(Global.currentGameJournalsPath, (temporary ? "#" : "") + getName() + ".txt");
    }

    public void show() {
        String text = "";
        AndroidFile file = getFile();
        if (file.exists()) {
            try {
                text = Files.readTextFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Dialog dialog = new Dialog(Global.context);
        dialog.setContentView(R.layout.widget_journal);
        dialog.setCaptionEx(getText());
        final EditText edit = (EditText) dialog.findViewById(R.id.journal_text);
        edit.setText(text);
        dialog.findViewById(R.id.journal_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(edit.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void save(String text) {
        new AndroidFile(Global.currentGameJournalsPath).mkdirs();
        try {
            Files.writeTextFile(getFile(), text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the text as imported and not yet kept; the journal is registered as a new widget, so
     * the next save of the layout keeps its text.
     */
    public void setTemporary() {
        temporary = true;
        EmuManager.addNewWidget(this);
    }

    @Override
    public void onFirstSave() {
        super.onFirstSave();
        if (temporary) {
            AndroidFile file = getFile();
            temporary = false;
            if (file.exists())
                file.renameTo(getFile());
        }
    }

    @Override
    public void delete() {
        super.delete();
        AndroidFile file = getFile();
        if (file.exists())
            file.delete();
    }

    /**
     * Deletes the texts of imported journals whose layout was never saved.
     */
    public static void deleteTemporaryFiles() {
        AndroidFile[] files = new AndroidFile(Global.currentGameJournalsPath).listFiles();
        if (files == null)
            return;
        for (AndroidFile file : files) {
            if (file.getName().startsWith("#"))
                file.delete();
        }
    }
}
