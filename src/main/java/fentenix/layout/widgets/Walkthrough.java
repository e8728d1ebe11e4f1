/*
 * Reads a text file from the current game's root folder each time the widget is tapped and shows
 * it in a dialog captioned with the widget's own text. The file name is a serialized field that
 * copyTo carries over to copies. When reading fails, a localized toast appears instead and no
 * dialog opens.
 */
package fentenix.layout.widgets;

import android.view.MotionEvent;
import android.widget.TextView;

import java.io.IOException;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.graphics.controls.BasicElement;
import fentenix.logging.MessageInfo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Shows the game's walkthrough: a text file in the game's folder, read-only.
 */
@Root(name = "Walkthrough", strict = false)
public class Walkthrough extends Widget {
    /**
     * File name relative to the game's root folder.
     */
    @Element(name = "file", required = false)
    public String file = "walkthrough.txt";

    public Walkthrough() {
        super();
    }

    public Walkthrough(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        // The no-argument constructor leaves the type unset; only this one marks the widget as a
        // walkthrough.
        setType(WidgetType.walkthrough);
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        // The file is read again on every tap, so changes to it show without reloading the layout.
        show();
    }

    public void show() {
        String text;
        try {
            // The path is resolved against whichever game root is current at the moment of the
            // tap.
            text = Files.readTextFile(new AndroidFile(Global.currentGameRootPath, file));
        } catch (IOException e) {
            e.printStackTrace();
            MessageInfo.info("msg_walkthrough_missing");
            // Returning here keeps an empty dialog from opening.
            return;
        }

        Dialog dialog = new Dialog(Global.context);
        dialog.setContentView(R.layout.widget_walkthrough);
        dialog.setCaptionEx(getText());
        ((TextView) dialog.findViewById(R.id.walkthrough_text)).setText(text);
        dialog.show();
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        ((Walkthrough) to).file = file;
    }
}
