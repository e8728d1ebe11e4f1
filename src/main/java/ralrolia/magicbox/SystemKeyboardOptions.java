/*
 * A settings dialog for three keyboard background values: a style that is either fill or outline,
 * an opacity from 0 to 255, and a colour. The constructor copies the starting values into fields
 * and builds the views. One shared click listener, the seek bar and a colour picker then change
 * those fields and refresh the matching view. Pressing confirm sends the current values to the
 * registered listener, if there is one, and closes the dialog.
 */
package ralrolia.magicbox;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import fentenix.Global;
import fentenix.controls.Dialog;
import fentenix.core.ColorPicker;
import fentenix.core.ColorPickerItem;
import fentenix.keyboard.VirtualKeyboard;

class SystemKeyboardOptions extends Dialog {

    /**
     * The style buttons only ever set fill or outline; any other starting value is shown as
     * "OUTLINE".
     */
    private VirtualKeyboard.BackgroundType style;
    private TextView styleTextValue;
    /**
     * Working copy of the opacity; the plus and minus buttons stop at 0 and 255, the seek bar's
     * limits.
     */
    private int opacityValue;
    private int backgroundColor;
    private OnKeyboardOptionsEvent event;
    private TextView opacityTextValue;
    private SeekBar seekBar;
    private Button backgroundColorPicker;
    /**
     * Cached so that every button gets the same listener instance; onClick() creates it on first
     * use.
     */
    private View.OnClickListener onClick;

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.bgrstyle, "common_background");
        localize(R.id.opacity, "common_opacity");
        localize(R.id.color, "common_color");
    }

    public SystemKeyboardOptions(int opacityValue, int backgroundColor, VirtualKeyboard.BackgroundType style) {
        super(Global.context);
        this.opacityValue = opacityValue;
        this.backgroundColor = backgroundColor;
        this.style = style;
        setContentView(R.layout.pckeyboard_options);
        setCaption("common_settings");
        findViewById(R.id.style_minus).setOnClickListener(onClick());
        findViewById(R.id.style_plus).setOnClickListener(onClick());
        findViewById(R.id.opacity_minus).setOnClickListener(onClick());
        findViewById(R.id.opacity_plus).setOnClickListener(onClick());
        styleTextValue = (TextView) findViewById(R.id.style_value);
        // Must come after styleTextValue is assigned, because setStyleValue writes to that view.
        setStyleValue();
        opacityTextValue = (TextView) findViewById(R.id.opacity_value);
        opacityTextValue.setText(this.opacityValue + "");
        seekBar = (SeekBar) findViewById(R.id.opacityseek);
        seekBar.setMax(255);
        // This is set before the change listener is attached, so the initial value does not
        // trigger the callback.
        seekBar.setProgress(this.opacityValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Android also calls this for programmatic setProgress calls, so minusOpacity and
                // plusOpacity have their value written back here.
                SystemKeyboardOptions.this.opacityValue = progress;
                opacityTextValue.setText(SystemKeyboardOptions.this.opacityValue + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        backgroundColorPicker = (Button) findViewById(R.id.colorpick);
        backgroundColorPicker.setOnClickListener(onClick());
        // The button itself shows the current colour as a swatch.
        backgroundColorPicker.setBackgroundColor(backgroundColor);
        findViewById(R.id.confirm).setOnClickListener(onClick());
    }

    private void setStyleValue() {
        styleTextValue.setText((style == VirtualKeyboard.BackgroundType.fill) ? "FILL" : "OUTLINE");
    }

    private View.OnClickListener onClick() {
        if (onClick == null) {
            onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One listener serves every button, so each click is routed by the view's id.
                    if (view.getId() == R.id.style_minus)
                        minusStyle();
                    else if (view.getId() == R.id.style_plus)
                        plusStyle();
                    else if (view.getId() == R.id.opacity_minus)
                        minusOpacity();
                    else if (view.getId() == R.id.opacity_plus)
                        plusOpacity();
                    else if (view.getId() == R.id.confirm) {
                        // Values go out only here; closing the dialog any other way reports
                        // nothing.
                        if (event != null) event.onConfirm(opacityValue, backgroundColor, style);
                        dismiss();
                    } else if (view.getId() == R.id.colorpick) {
                        // The picker opens on the current colour. A pick updates the field and
                        // swatch, but the caller sees it only after confirm.
                        ColorPicker colorDialog = new ColorPicker(getContext(), backgroundColor);
                        colorDialog.setCaption("common_bckcolor");
                        colorDialog.setOnColorPickListener(new ColorPicker.ColorPickListener() {
                            @Override
                            public void onPick(ColorPickerItem colorPickerItem) {
                                backgroundColor = colorPickerItem.getColor();
                                backgroundColorPicker.setBackgroundColor(backgroundColor);
                            }
                        });
                        colorDialog.show();
                    }
                }
            };
        }
        return onClick;
    }

    private void minusOpacity() {
        // At the lower bound a press does nothing; from 1, one press gives 0, and further presses
        // stop there.
        if (opacityValue <= 0) return;
        opacityValue--;
        // The seek bar and the label are both updated so they match the field.
        seekBar.setProgress(opacityValue);
        opacityTextValue.setText(opacityValue + "");
    }

    private void plusOpacity() {
        // For example, 254 becomes 255, and the next press returns without changes.
        if (opacityValue >= 255) return;
        opacityValue++;
        seekBar.setProgress(opacityValue);
        opacityTextValue.setText(opacityValue + "");
    }

    private void minusStyle() {
        // Minus always selects fill and plus always selects outline, so pressing the same button
        // again does nothing.
        if (style == VirtualKeyboard.BackgroundType.fill) return;
        style = VirtualKeyboard.BackgroundType.fill;
        setStyleValue();
    }

    private void plusStyle() {
        if (style == VirtualKeyboard.BackgroundType.outline) return;
        style = VirtualKeyboard.BackgroundType.outline;
        setStyleValue();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null turns reporting
     * off.
     */
    public void setOnKeyboardOptionsEvent(OnKeyboardOptionsEvent listener){
        this.event = listener;
    }

    public interface OnKeyboardOptionsEvent{
        void onConfirm(int opacity, int backgroundColor, VirtualKeyboard.BackgroundType style);
    }

}
