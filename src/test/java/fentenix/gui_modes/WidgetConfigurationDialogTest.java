/*
 * Drives design mode through the magicbox driver: widgets are placed on the first layer, one is
 * chosen by a tap inside its area, the options dialog is opened from the toolbar, its controls are
 * set, the dialog is confirmed and the widgets' fields are checked. A separate Spinner test covers
 * how a list that lacks the current code falls back. The control helper finds a setting's editor
 * as the view placed right after its title inside the same parent, so every title and its control
 * must be siblings in that order.
 */
package fentenix.gui_modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ralrolia.magicbox.DesignDriver.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.R;
import fentenix.controls.Spinner;
import fentenix.controls.SpinnerValue;
import fentenix.core.EmuManager;
import fentenix.layout.Layer;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.FolderLayout;
import fentenix.layout.widgets.PointClick;
import fentenix.layout.widgets.PointClickAction;
import fentenix.layout.widgets.VirtualDpad;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import ralrolia.magicbox.AppDriver;

/**
 * The widget options: a widget's own settings with the control of their type, and the multi edit
 * that sets the Widget settings of every selected widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationDialogTest {

    /** The control shown under the title of this setting. */
    private static View control(AppDriver d, String key) {
        // The title is found by its text, which here is the setting key itself. byText returns
        // null when no view has that text, as the multi edit test relies on, and getParent would
        // then throw.
        View title = d.byText(key);
        ViewGroup box = (ViewGroup) title.getParent();
        // This picks the sibling right after the title. For a title placed last, getChildAt is out
        // of range and returns null.
        return box.getChildAt(box.indexOfChild(title) + 1);
    }

    @Test
    public void ownSettingsAreSetOnConfirmAndANumberThatDoesNotParseKeepsItsValue() {
        // The taps at 50,50 and 200,50 fall inside the point click and the folder. The pad's own
        // left and top are used to reach it.
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        PointClick target = (PointClick) addWidget(layer, WidgetType.point_click, 20, 20, 100, 100);
        Folder folder = (Folder) addWidget(layer, WidgetType.folder, 150, 20, 100, 100);
        VirtualDpad pad = (VirtualDpad) addWidget(layer, WidgetType.dpad, 20, 200, 100, 100);

        // The tap selects the point click. Toolbar level 1 holds the button that opens its
        // options.
        tap(d, 50, 50);
        level(d, 1);
        d.tap(R.id.mt_lvl1_button_02);
        // One tap on plus moves the action from the first value to the second, hence values()[1]
        // below.
        d.tap(control(d, "wc_action").findViewById(R.id._spinner_plus));
        ((EditText) control(d, "wc_x")).setText("250");
        ((EditText) control(d, "wc_y")).setText("abc");
        // x is set from its text. y's text does not parse, so the field keeps its old value, which
        // the assertion expects as 500.
        d.tap(R.id.confirm);
        assertEquals(PointClickAction.values()[1], target.action);
        assertEquals(250, target.x, 0.01);
        assertEquals(500, target.y, 0.01);

        // a folder's arrangement and columns; its panel is laid out again
        tap(d, 200, 50);
        d.tap(R.id.mt_lvl1_button_02);
        d.tap(control(d, "wc_folderLayout").findViewById(R.id._spinner_plus));
        ((EditText) control(d, "wc_colCount")).setText("4");
        // Clearing the flag first means a true read after confirm can only come from the confirm
        // itself.
        folder.setEdited(false);
        d.tap(R.id.confirm);
        // One plus step from the folder's starting arrangement gives custom_aligned.
        assertEquals(FolderLayout.custom_aligned, folder.getFolderLayout());
        assertEquals(4, folder.getColumnCount());
        assertTrue(folder.isEdited());

        // an unset mouse button stays unset
        tap(d, pad.getLeft() + 10, pad.getTop() + 10);
        d.tap(R.id.mt_lvl1_button_02);
        // Confirming without touching any control must write nothing into mouseButton, so a null
        // stays null.
        d.tap(R.id.confirm);
        assertNull(pad.mouseButton);
        d.endGame();
    }

    @Test
    public void aSpinnerGivenAShorterListWithoutItsCodeShowsTheFirstValue() {
        // The spinner is built on its own, outside any dialog. _spinner_text is the label that
        // shows the selection.
        Spinner spinner = new Spinner(RuntimeEnvironment.getApplication(), null);
        TextView shown = spinner.findViewById(R.id._spinner_text);
        SpinnerValue[] three = {new SpinnerValue("a", 1), new SpinnerValue("b", 2), new SpinnerValue("c", 3)};
        // Selecting code 3 first leaves a current choice that the next list does not contain.
        spinner.setValues(three, 3);
        // Code 5 is absent from the one-item list, so the spinner shows and returns its first
        // entry: d, with 4.
        spinner.setValues(new SpinnerValue[] {new SpinnerValue("d", 4)}, 5);
        assertEquals("d", shown.getText().toString());
        assertEquals(4, spinner.getSelectedInt());
        spinner.setValues(three, 3);
        // An empty list has no first entry, so the label is cleared to the empty string.
        spinner.setValues(new SpinnerValue[0], 5);
        assertEquals("", shown.getText().toString());

        // the same by string codes
        spinner.setValues(three, "3");
        spinner.setValues(new SpinnerValue[] {new SpinnerValue("d", 4)}, "5");
        assertEquals("d", shown.getText().toString());
        spinner.setValues(three, "3");
        spinner.setValues(new SpinnerValue[0], "5");
        assertEquals("", shown.getText().toString());
    }

    @Test
    public void multiEditSetsEverySelectedWidgetAndKeepsTheirTexts() {
        // Two keys with texts A and B are both selected. The multi edit may only change shared
        // settings and must leave each widget's own text alone.
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        Widget a = addWidget(layer, WidgetType.key, 20, 20, 100, 100);
        Widget b = addWidget(layer, WidgetType.key, 150, 20, 100, 100);
        a.setText("A");
        b.setText("B");

        tap(d, 50, 50);
        // The first level 2 button is tapped before the second key, and the tap at 200,50 after it
        // adds that key to the selection.
        level(d, 2);
        d.tap(R.id.mt_lvl2_button_01_disabled);
        tap(d, 200, 50);
        d.tap(R.id.mt_lvl2_button_02);
        // The key setting belongs to a single widget, so the multi edit does not show its title.
        assertNull(d.byText("wc_key"));
        d.tap(R.id.wc_pass_through);
        // The checkbox is read back to show the tap toggled it before confirm applies it.
        assertTrue(((CheckBox) d.byId(R.id.wc_pass_through)).isChecked());
        d.tap(R.id.confirm);
        // Confirm writes pass-through to both selected widgets.
        assertTrue(a.isPassThrough && b.isPassThrough);
        assertEquals("A", a.getText());
        assertEquals("B", b.getText());
        d.endGame();
    }
}
