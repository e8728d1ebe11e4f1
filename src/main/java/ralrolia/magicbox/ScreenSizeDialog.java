/*
 * Dialog offering two choices, default and hide, in one spinner. Its confirm button passes the
 * chosen value to the registered listener and closes the dialog.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import fentenix.controls.Dialog;
import fentenix.controls.Spinner;
import fentenix.controls.SpinnerValue;
import fentenix.locales.Localization;

class ScreenSizeDialog extends Dialog {
    private Spinner screenSize;

    private OnScreenSettingsListener event;

    public ScreenSizeDialog(Context context, int sizeValue) {
        super(context);

        setContentView(R.layout.navigation_bar);
        setCaption("genset_menu_navbar");

        screenSize = (Spinner) findViewById(R.id.screen_size);

        // Only the values 0 for default and 2 for hide are offered; sizeValue picks the initially
        // selected entry.
        List<SpinnerValue> list = new LinkedList<SpinnerValue>();
        list.add(new SpinnerValue(Localization.getString("common_default"), 0));
        list.add(new SpinnerValue(Localization.getString("common_hide"), 2));
        screenSize.setValues(list, sizeValue);


        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the choice is discarded and the dialog still closes.
                if (event != null)
                    event.onPick(screenSize.getSelectedInt());
                dismiss();
            }
        });
    }

    public void setOnScreenSettingsListener(OnScreenSettingsListener listener) {
        event = listener;
    }

    public interface OnScreenSettingsListener {
        void onPick(int value);
    }
}
