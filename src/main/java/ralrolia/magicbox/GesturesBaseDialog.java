package ralrolia.magicbox;

import android.content.Context;
import android.view.LayoutInflater;

import fentenix.controls.Dialog;

/**
 * Dialog base that keeps a LayoutInflater in a protected field for subclasses to build their
 * views.
 */
class GesturesBaseDialog extends Dialog {
    protected LayoutInflater inflater = getLayoutInflater();

    public GesturesBaseDialog(Context context) {
        super(context);
    }
}
