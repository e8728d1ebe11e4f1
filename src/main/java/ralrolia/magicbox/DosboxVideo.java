/*
 * Extends EmuVideo only to change how the view talks to the soft keyboard: the constructor passes
 * its arguments straight to the parent.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import fentenix.dosbox.ImeInputConnection;
import fentenix.graphics.EmuVideo;

/**
 * EmuVideo custom implementation
 * providing an IME input connection
 */
public class DosboxVideo extends EmuVideo {
    public DosboxVideo(Context context, int w, int h) {
        super(context, w, h);
    }

    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        return new ImeInputConnection(this);
    }
}
