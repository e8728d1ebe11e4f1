/*
 * Edits widget settings in a dialog: the shared Widget settings through the fixed controls of the
 * widget_configuration layout, and, for a single widget, the @Element fields of its subclasses
 * through controls built by reflection. The constructor fills every control from the given widget
 * and wires the background color swatch and the confirm button. Confirm runs apply, which first
 * writes each own field from its control, then writes the shared settings to each target widget
 * and updates and invalidates it. Picked colors and keys stay in the dialog until confirm.
 */
package fentenix.gui_modes;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;

import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.controls.Spinner;
import fentenix.controls.SpinnerValue;
import fentenix.core.ColorPicker;
import fentenix.core.ColorPickerItem;
import fentenix.keyboard.Key;
import fentenix.keyboard.KeyCodeInfo;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.Widget;
import fentenix.locales.Localization;

/**
 * The widget options of design mode: the settings Widget's setters offer and, for one widget, the
 * settings of its own class (its key, mouse button, action...). It opens with the values of the
 * given widget; confirm sets them on that widget or, for a multi edit, the Widget settings on every
 * selected widget (the text then stays each widget's own).
 */
public class WidgetConfigurationDialog extends Dialog {
    /**
     * The widget whose values fill the controls. In a multi edit it supplies only the starting
     * values, and the targets are the design mode's selected widgets.
     */
    private final Widget widget;
    /**
     * True hides the text field and builds no own fields, so apply then has no own fields to write
     * and leaves each widget's text as it is.
     */
    private final boolean multiEdit;
    /**
     * The color the picker last chose. It starts as the widget's own and reaches the targets only
     * on confirm.
     */
    private int backgroundColor;

    private final EditText text;
    private final CheckBox textEnabled, bitmapEnabled, visible, passThrough, onlyTappable,
            undetectable, deactivateOnLeave, vibrate, bgrColorEnabled, bgrBitmapEnabled;
    private final SeekBar transparency, bgrBitmapTransparency;
    private final View bgrColor;
    /**
     * One entry per own-field control, in the order built; stays empty in a multi edit.
     */
    private final List<OwnField> ownFields = new ArrayList<OwnField>();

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

        // Text and own fields belong to one widget, so a multi edit hides the text and its title
        // and builds no own controls.
        if (multiEdit) {
            text.setVisibility(View.GONE);
            findViewById(R.id.wc_text_title).setVisibility(View.GONE);
        } else {
            text.setText(widget.getText());
            try {
                // Widget.class as base stops the walk before Widget's own fields, which the fixed
                // controls cover, so only fields declared by subclasses are shown.
                addOwnFields((ViewGroup) findViewById(R.id.wc_own), widget, Widget.class);
            } catch (IllegalAccessException e) {
                // The fields are made accessible before they are read, so an access failure here
                // is wrapped as an unchecked error.
                throw new IllegalStateException(e);
            }
        }

        // In a multi edit these start from the given widget's values, and confirm writes every one
        // of them to every selected widget, so a single changed box still rewrites the whole
        // selection's settings.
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
        // Tapping the swatch opens a picker that starts at the pending color; a pick changes only
        // the pending color and the swatch.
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
                // Only confirm applies. Closing the dialog any other way leaves widgets, keys and
                // colors unchanged.
                apply();
                dismiss();
            }
        });
    }

    @Override
    public void onSetLocalizedLayout() {
        // Each fixed control takes its text from its Localization key; own-field labels are looked
        // up when those controls are built.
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
        try {
            // Own fields go first and are written by reflection straight into the widget or into a
            // key copy.
            for (OwnField f : ownFields)
                f.apply();
        } catch (IllegalAccessException e) {
            // Fields were made accessible in addOwnFields, so an access failure is wrapped as an
            // unchecked error.
            throw new IllegalStateException(e);
        }
        // a folder lays out its panel again for a new layout, column or row count
        if (widget instanceof Folder)
            ((Folder) widget).setEdited(true);

        // In a multi edit the targets are the design mode's selection as it is at confirm time.
        List<Widget> targets = new ArrayList<Widget>();
        if (multiEdit)
            targets.addAll(ModeManager.getDesignMode().getSelectedList());
        else
            targets.add(widget);

        for (Widget w : targets) {
            // The text is read for each widget but set only for a single widget and only when it
            // differs, so an unchanged text is not set again.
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
            // The pending color is written even if the picker was never opened; it is then the
            // given widget's color, which a multi edit spreads to every target.
            w.setBackgroundColor(backgroundColor);
            w.setBackgroundBitmapEnabled(bgrBitmapEnabled.isChecked());
            w.setBackgroundBitmapTransparency(bgrBitmapTransparency.getProgress());
            // Each target gets update and then invalidate once all its setters have run.
            w.update();
            w.invalidate();
        }
    }

    /**
     * The fields that the owner's class, below base, keeps in layouts.xml. Lists (members, key
     * maps, combo actions) and the stored percentage positions (double) are not settings of this
     * dialog.
     */
    private void addOwnFields(ViewGroup box, Object owner, Class<?> base) throws IllegalAccessException {
        // Walks from owner's runtime class up the superclasses and stops on reaching base, so
        // base's own fields are left out and base must be a superclass of owner's class for the
        // walk to end. For a class C extending B extending Widget, the fields of C and then B are
        // added.
        for (Class<?> c = owner.getClass(); c != base; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(Element.class) && f.getType() != double.class) {
                    // Lets get and the later writes also reach private fields.
                    f.setAccessible(true);
                    addOwnField(box, owner, f);
                }
    }

    /**
     * A check box for a flag, a number or text field, a spinner of an enum's values ("-" for an
     * unset one) and, for a key, its code picked from the key list and its own flags. A key is
     * edited as a copy that confirm puts on the widget.
     */
    private void addOwnField(ViewGroup box, Object owner, Field f) throws IllegalAccessException {
        Class<?> type = f.getType();
        Object value = f.get(owner);
        // The label is the localized string keyed by wc_ plus the field name; a field named size
        // looks up wc_size.
        String label = Localization.getString("wc_" + f.getName());
        int color = getContext().getResources().getColor(R.color.b_text);
        // Booleans are handled first, so a boolean field of a Key also gets a check box rather
        // than the key picker.
        if (type == boolean.class) {
            CheckBox check = new CheckBox(getContext());
            check.setText(label);
            check.setTextColor(color);
            check.setChecked((Boolean) value);
            box.addView(check);
            ownFields.add(new OwnField(owner, f, check));
            return;
        }

        // Any other field of a Key becomes the code picker, with no title. The picker writes
        // keyCode itself, so no OwnField is recorded for it.
        if (owner instanceof Key) {
            addKeyPicker(box, (Key) owner, color);
            return;
        }

        TextView title = new TextView(getContext());
        title.setText(label);
        title.setTextColor(color);
        box.addView(title);
        // A Key field is edited through a new copy, which is also the OwnField's control that
        // apply stores in the field; the copy's own fields are added below, walking up to Object.
        // A null key starts from a fresh Key.
        if (type == Key.class) {
            Key key = new Key();
            if (value != null)
                ((Key) value).copyTo(key);
            ownFields.add(new OwnField(owner, f, key));
            addOwnFields(box, key, Object.class);
        } else if (type.isEnum()) {
            List<SpinnerValue> values = new ArrayList<SpinnerValue>();
            // The "-" entry, numbered -1, is offered only while the field is unset, so a field
            // that holds a constant cannot be cleared here.
            if (value == null)
                values.add(new SpinnerValue("-", -1));
            // Each entry's number is the constant's ordinal, which apply uses as an index into
            // getEnumConstants(). For constants A, B, C and a null value the entries are -, A, B,
            // C numbered -1, 0, 1, 2; picking B gives 1 and stores B.
            for (Object e : type.getEnumConstants())
                values.add(new SpinnerValue(((Enum<?>) e).name(), ((Enum<?>) e).ordinal()));
            Spinner spinner = new Spinner(getContext(), null);
            spinner.setValues(values, value == null ? -1 : ((Enum<?>) value).ordinal());
            box.addView(spinner);
            ownFields.add(new OwnField(owner, f, spinner));
        } else {
            EditText edit = new EditText(getContext());
            edit.setTextColor(color);
            edit.setSingleLine(true);
            // int and float get number input; any other type is plain text.
            if (type == int.class)
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            else if (type == float.class)
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // A null value shows as empty; applied to an int or float field, empty text fails to
            // parse and the old value stays.
            edit.setText(value == null ? "" : String.valueOf(value));
            box.addView(edit);
            ownFields.add(new OwnField(owner, f, edit));
        }
    }

    /**
     * The key's code, under the key's title: its name ("Choose" while it has none); a tap opens
     * the key list and the picked key becomes the code.
     */
    private void addKeyPicker(ViewGroup box, final Key key, int color) {
        final TextView name = new TextView(getContext());
        name.setTextColor(color);
        name.setTextSize(18);
        name.setPadding(0, 8, 0, 8);
        // A keyCode of -1 means the key has no code yet.
        name.setText(key.keyCode == -1 ? Localization.getString("common_choose") : KeyCodeInfo.getDosboxKeyInfo(key.keyCode, false));
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewer viewer = new ImageViewer(getContext());
                viewer.itemStyle = ImageViewer.ImageViewerItemStyle.style2;
                viewer.setCaption("common_key");
                List<ImageViewerItem> items = new ArrayList<ImageViewerItem>();
                // The list is rebuilt on every tap: one item per code in KeyCodeInfo.keyCodes,
                // tagged with that code.
                for (int code : KeyCodeInfo.keyCodes) {
                    ImageViewerItem item = new ImageViewerItem(null, String.valueOf(code), KeyCodeInfo.getDosboxKeyInfo(code, false));
                    item.setResourceID(R.drawable.keycode_button);
                    item.setTag(code);
                    items.add(item);
                }
                viewer.initAdapter(items);
                viewer.setOnImageViewerEventListener(new ImageViewer.ImageViewerEventListener() {
                    @Override
                    public boolean onPick(ImageViewerItem item) {
                        // The pick goes straight into the key being edited, which for a Key field
                        // is the dialog's copy; the widget's field gets the copy only when confirm
                        // runs apply.
                        key.keyCode = (Integer) item.getTag();
                        name.setText(KeyCodeInfo.getDosboxKeyInfo(key.keyCode, false));
                        return true;
                    }
                });
                viewer.show();
            }
        });
        box.addView(name);
    }

    /**
     * One own setting and its control; apply writes the control's value into the field (a number
     * that does not parse keeps the old value).
     */
    private static class OwnField {
        /**
         * The object whose field is written: the widget or a Key copy.
         */
        private final Object owner;
        private final Field field;
        /**
         * A CheckBox, Spinner or EditText, or for a Key field the key copy itself; apply picks the
         * write by its class.
         */
        private final Object control;

        OwnField(Object owner, Field field, Object control) {
            this.owner = owner;
            this.field = field;
            this.control = control;
        }

        /**
         * A check box is written as a boolean. A spinner's number picks an enum constant or null.
         * Edit text is parsed by the field's type.
         */
        void apply() throws IllegalAccessException {
            Class<?> type = field.getType();
            if (control instanceof CheckBox) {
                field.setBoolean(owner, ((CheckBox) control).isChecked());
            } else if (control instanceof Spinner) {
                int i = ((Spinner) control).getSelectedInt();
                // A negative number is the "-" entry and leaves the field null.
                field.set(owner, i < 0 ? null : type.getEnumConstants()[i]);
            } else if (control instanceof EditText) {
                // Surrounding spaces are trimmed, so " 12 " stores 12; a non-number field receives
                // the trimmed text.
                String s = ((EditText) control).getText().toString().trim();
                try {
                    if (type == int.class)
                        field.setInt(owner, Integer.parseInt(s));
                    else if (type == float.class)
                        field.setFloat(owner, Float.parseFloat(s));
                    else
                        field.set(owner, s);
                } catch (NumberFormatException e) {
                    // the old value stays
                }
            } else {
                // The Key copy built in addOwnField; storing it puts the edited key in place of
                // the old one.
                field.set(owner, control);
            }
        }
    }
}
