package ralrolia.magicbox;

import android.content.Context;
import android.view.LayoutInflater;

import fentenix.controls.Dialog;

/**
 * Base of the mapper dialogs: gives them an inflater and shows the dialog that opened them again
 * when they close.
 */
class MapperDialog extends Dialog {
    protected LayoutInflater inflater = getLayoutInflater();
    private Dialog parent;

    public MapperDialog(Context context, Dialog parent) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (parent != null) {
            parent.show();
        }
    }
}
