/*
 * Dialog that shows and flips one direction flag on the given MapperProfileItem, writing straight
 * into that object so each change applies even without confirm.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fentenix.controls.Dialog;
import fentenix.locales.Localization;
import fentenix.mapper.MapperProfileItem;

class LooperItemSettings extends Dialog {
    private TextView directionValue;
    /**
     * Edited in place; the caller's object sees each toggle as it happens.
     */
    private MapperProfileItem settings;
    private View.OnClickListener onClick;

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.direction_title, "common_direction");
    }

    public LooperItemSettings(Context context, MapperProfileItem settings) {
        super(context);
        setContentView(R.layout.mapper_looper_settings);
        setCaption("common_settings");

        this.settings = settings;

        findViewById(R.id.direction_minus).setOnClickListener(getOnClick());
        findViewById(R.id.direction_plus).setOnClickListener(getOnClick());
        directionValue = (TextView)findViewById(R.id.direction_value);
        setDirectionValue();

        findViewById(R.id.confirm).setOnClickListener(getOnClick());
    }

    private void setDirectionValue() {
        // A keyLooperIncrease of true is labelled right and false is labelled left, so the label
        // matches the flag after every toggle.
        if (settings.keyLooperIncrease) {
            directionValue.setText(Localization.getString("direction_right"));
        }
        else {
            directionValue.setText(Localization.getString("direction_left"));
        }
    }




    private View.OnClickListener getOnClick() {
        if (onClick != null) {
            return onClick;
        }

        onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // With only two directions, minus and plus both just flip the flag, e.g. left
                    // becomes right from either button.
                    case R.id.direction_minus:
                    case R.id.direction_plus:
                    {
                        settings.keyLooperIncrease = !settings.keyLooperIncrease;
                        setDirectionValue();
                        break;
                    }
                    // Confirm only closes; there is nothing to copy back because every toggle
                    // already went into settings.
                    case R.id.confirm:
                        dismiss();
                        break;
                }
            }
        };

        return onClick;
    }
}
