package fentenix.gui_modes;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.core.ColorPicker;
import fentenix.core.ColorPickerItem;
import fentenix.layout.widgets.Widget;

/**
 * The widget options of design mode: the settings Widget's own setters offer. It opens with the
 * values of the given widget; confirm sets them on that widget or, for a multi edit, on every
 * selected widget (the text then stays each widget's own).
 */
public class WidgetConfigurationDialog extends Dialog {
    private final Widget widget;
    private final boolean multiEdit;
    private int backgroundColor;

    private final EditText text;
    private final CheckBox textEnabled, bitmapEnabled, visible, passThrough, onlyTappable,
            undetectable, deactivateOnLeave, vibrate, bgrColorEnabled, bgrBitmapEnabled;
    private final SeekBar transparency, bgrBitmapTransparency;
    private final View bgrColor;

    public WidgetConfigurationDialog(Context context, Widget widget, boolean multiEdit) {
        super(context);
        this.widget = widget;
        this.multiEdit = multiEdit;

        setContentView(R.layout.widget_configuration);
        setCaption(multiEdit ? "wc_multi_title" : "wc_title");

        text = (EditText) findViewById(R.id.wc_text);
        textEnabled = (CheckBox) findViewById(R.id.wc_text_enabled);
        bitmapEnabled = (CheckBox) findViewById(R.id.wc_bitmap_enabled);
        visible = (CheckBox) findViewById(R.id.wc_visible);
        passThrough = (CheckBox) findViewById(R.id.wc_pass_through);
        onlyTappable = (CheckBox) findViewById(R.id.wc_only_tappable);
        undetectable = (CheckBox) findViewById(R.id.wc_undetectable);
        deactivateOnLeave = (CheckBox) findViewById(R.id.wc_deactivate_on_leave);
        vibrate = (CheckBox) findViewById(R.id.wc_vibrate);
        transparency = (SeekBar) findViewById(R.id.wc_transparency);
        bgrColorEnabled = (CheckBox) findViewById(R.id.wc_bgr_color_enabled);
        bgrColor = findViewById(R.id.wc_bgr_color);
        bgrBitmapEnabled = (CheckBox) findViewById(R.id.wc_bgr_bitmap_enabled);
        bgrBitmapTransparency = (SeekBar) findViewById(R.id.wc_bgr_bitmap_transparency);

        if (multiEdit) {
            text.setVisibility(View.GONE);
            findViewById(R.id.wc_text_title).setVisibility(View.GONE);
        } else
            text.setText(widget.getText());

        textEnabled.setChecked(widget.isTextEnabled());
        bitmapEnabled.setChecked(widget.isBitmapEnabled());
        visible.setChecked(widget.isVisible());
        passThrough.setChecked(widget.isPassThrough);
        onlyTappable.setChecked(widget.isOnlyTappable());
        undetectable.setChecked(widget.isUndetectable());
        deactivateOnLeave.setChecked(widget.isDeactivatedOnLeave);
        vibrate.setChecked(widget.doSynapticFeedback());
        transparency.setProgress(widget.getTransparency());
        bgrColorEnabled.setChecked(widget.isBackgroundColorEnabled());
        bgrBitmapEnabled.setChecked(widget.isBackgroundBitmapEnabled());
        bgrBitmapTransparency.setProgress(widget.getBackgroundBitmapTransparency());

        backgroundColor = widget.backgroundColor;
        bgrColor.setBackgroundColor(backgroundColor);
        bgrColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPicker picker = new ColorPicker(getContext(), backgroundColor);
                picker.setOnColorPickListener(new ColorPicker.ColorPickListener() {
                    @Override
                    public void onPick(ColorPickerItem item) {
                        backgroundColor = item.getColor();
                        bgrColor.setBackgroundColor(backgroundColor);
                    }
                });
                picker.show();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
                dismiss();
            }
        });
    }

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.wc_text_title, "wc_text");
        localize(R.id.wc_text_enabled, "wc_text_enabled");
        localize(R.id.wc_bitmap_enabled, "wc_bitmap_enabled");
        localize(R.id.wc_visible, "wc_visible");
        localize(R.id.wc_pass_through, "wc_pass_through");
        localize(R.id.wc_only_tappable, "wc_only_tappable");
        localize(R.id.wc_undetectable, "wc_undetectable");
        localize(R.id.wc_deactivate_on_leave, "wc_deactivate_on_leave");
        localize(R.id.wc_vibrate, "wc_vibrate");
        localize(R.id.wc_transparency_title, "wc_transparency");
        localize(R.id.wc_bgr_color_enabled, "wc_bgr_color_enabled");
        localize(R.id.wc_bgr_bitmap_enabled, "wc_bgr_bitmap_enabled");
        localize(R.id.wc_bgr_bitmap_transparency_title, "wc_bgr_bitmap_transparency");
    }

    private void apply() {
        List<Widget> targets = new ArrayList<Widget>();
        if (multiEdit)
            targets.addAll(ModeManager.getDesignMode().getSelectedList());
        else
            targets.add(widget);

        for (Widget w : targets) {
            String value = text.getText().toString();
            if (!multiEdit && !value.equals(w.getText()))
                w.setText(value);
            w.setTextEnabled(textEnabled.isChecked());
            w.setBitmapEnabled(bitmapEnabled.isChecked());
            w.setVisible(visible.isChecked());
            w.setPassThrough(passThrough.isChecked());
            w.setOnlyTappable(onlyTappable.isChecked());
            w.setUndetectable(undetectable.isChecked());
            w.setDeativateOnLeave(deactivateOnLeave.isChecked());
            w.setSynapticFeedback(vibrate.isChecked());
            w.setTransparency(transparency.getProgress());
            w.setBgrColorEnabled(bgrColorEnabled.isChecked());
            w.setBackgroundColor(backgroundColor);
            w.setBackgroundBitmapEnabled(bgrBitmapEnabled.isChecked());
            w.setBackgroundBitmapTransparency(bgrBitmapTransparency.getProgress());
            w.update();
            w.invalidate();
        }
    }
}
