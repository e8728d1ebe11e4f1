/*
 * Virtual numeric keypad built from six rows of keys whose widths are percentages of the row: one
 * system row followed by five key rows. Keys with a non-negative code are forwarded to
 * Keyboard.sendEvent on both press and release. Negative codes are function keys acted on at
 * release only, either hiding the system keyboard or switching to the main keyboard. onRowsLoad
 * allocates the rows only once but fills every row each time it runs.
 */
package ralrolia.magicbox;

import android.view.KeyEvent;

import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.keyboard.Keyboard;
import fentenix.keyboard.VirtualKeyboard;
import fentenix.keyboard.VirtualKeyboardKey;
import fentenix.keyboard.VirtualKeyboardRow;

public class NumpadKeyboard extends VirtualKeyboard
{
    // -------------------------------------------------------------
    // Konstanty funkčních kláves virtuální klávesnice (záporné)
    // -------------------------------------------------------------

    // Přechod ze systémové do hlavní klávesnice
    private static final int KEYBOARD_MAIN_SHOW = -12;

    // -------------------------------------------------------------

    private float keyWidth;

    /**
     * Negative codes are function keys and send nothing on press; their action happens in onKeyUp.
     */
    @Override
    protected void onKeyDown(int keyCode)
    {
        if (keyCode < 0)
            return;
        // KEY DOWN
        else
            Keyboard.sendEvent(keyCode, true, false, false, false);
    }

    @Override
    protected void onKeyUp(int keyCode)
    {
        // -10 is the code of the hide key in the system row.
        if (keyCode == -10)
        {
            EmuManager.hideSystemKeyboard();
        }
        else if (keyCode == KEYBOARD_MAIN_SHOW)
        {
            switchToMainKeyboard();
        }
        else
            Keyboard.sendEvent(keyCode, false, false, false, false);
    }

    @Override
    protected void onRowsLoad()
    {
        super.onRowsLoad();

        // Numpad má jen systémové + klávesové řádky
        if (rows == null)
        {
            // Rows are allocated only once, sized to match each row's keysCount: 3 for the system
            // row, 8 for rows one to four, 6 for the last row.
            rows = new VirtualKeyboardRow[6];
            int[] keys = new int[] { 3, 8, 8, 8, 8, 6 };
            for (int i = 0; i < rows.length; i++)
            {
                rows[i] = new VirtualKeyboardRow();
                rows[i].keys = new VirtualKeyboardKey[keys[i]];
            }
        }

        rowsCount = 6;

        // Both orientations use 100 / 8 = 12.5, so eight standard keys fill a row exactly; row
        // five also reaches 100, as 25 + 12.5 + 12.5 + 25 + 12.5 + 12.5.
        if (Screen.isEmuLandscape())
            keyWidth = (float)100 / 8;
        else
            keyWidth = (float)100 / 8;

        // Rows are filled in display order, index 0 being the system row.
        addSystemRow(rows[0]);
        addRow1(rows[1]);
        addRow2(rows[2]);
        addRow3(rows[3]);
        addRow4(rows[4]);
        addRow5(rows[5]);
    }

    private void addEmptySpace(VirtualKeyboardKey key)
    {
        addEmptySpace(key, keyWidth);
    }

    /**
     * Fills a slot with code 0 and a "-" label but neither draws nor shows it, so the slot only
     * takes up width.
     */
    private void addEmptySpace(VirtualKeyboardKey key, float width)
    {
        setRowKey(key, 0, "-", width);
        key.drawBackground = false;
        key.visible = false;
    }

    /**
     * System row: keyboard-switch key at the left, hide key at the right, and an invisible spacer
     * taking the rest, so the three widths add up to 100.
     */
    private void addSystemRow(VirtualKeyboardRow row)
    {
        row.proportional = false;
        row.keysCount = 3;
        initRow(row);

        // Landscape gives 100 / 12 ≈ 8.33 per icon key and leaves ≈ 83.33 for the spacer; portrait
        // gives 10 per key and leaves 80.
        float width = (Screen.isEmuLandscape() ? (float)100 / 12f : (float)100 / 10);

        VirtualKeyboardKey key;

        key = row.keys[0];
        setRowKey(key, KEYBOARD_MAIN_SHOW, R.drawable.keyb_keyboard, width);
        key.drawBackground = false;
        key.releaseTempModifier = false;

        // Mezera
        key = row.keys[1];
        setRowKey(key, 0, "-", 100.0f - (width * 2));
        key.drawBackground = false;
        key.visible = false;

        // Skrýt
        key = row.keys[2];
        setRowKey(key, -10, R.drawable.keyb_hide, width);
        key.drawBackground = false;
    }

    /**
     * Top row: slots 0, 3, 4 and 7 are empty spaces, and the keys sit at slots 1, 2, 5 and 6.
     */
    private void addRow1(VirtualKeyboardRow row)
    {
        row.proportional = false;
        row.keysCount = 8;
        initRow(row);

        addEmptySpace(row.keys[0]);
        setRowKey(row.keys[1], KeyEvent.KEYCODE_INSERT, "Ins", keyWidth);
        setRowKey(row.keys[2], KeyEvent.KEYCODE_NUM_LOCK, "Num", keyWidth);
        addEmptySpace(row.keys[3]);
        addEmptySpace(row.keys[4]);
        setRowKey(row.keys[5], KeyEvent.KEYCODE_NUMPAD_DIVIDE, "/", keyWidth);
        setRowKey(row.keys[6], KeyEvent.KEYCODE_PAGE_UP, "Pg ↑", keyWidth);
        addEmptySpace(row.keys[7]);
    }

    private void addRow2(VirtualKeyboardRow row)
    {
        row.proportional = false;
        row.keysCount = 8;
        initRow(row);

        addEmptySpace(row.keys[0]);
        setRowKey(row.keys[1], KeyEvent.KEYCODE_FORWARD_DEL, "Del", keyWidth);
        setRowKey(row.keys[2], KeyEvent.KEYCODE_NUMPAD_7, "7", keyWidth);
        setRowKey(row.keys[3], KeyEvent.KEYCODE_NUMPAD_8, "8", keyWidth);
        setRowKey(row.keys[4], KeyEvent.KEYCODE_NUMPAD_9, "9", keyWidth);
        setRowKey(row.keys[5], KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "*", keyWidth);
        setRowKey(row.keys[6], KeyEvent.KEYCODE_PAGE_DOWN, "Pg ↓", keyWidth);
        addEmptySpace(row.keys[7]);

        // The digit keys also receive symbol texts, assigned after setRowKey has set them up.
        row.keys[2].symbol = "Hm";
        row.keys[3].symbol = "↑";
        row.keys[4].symbol = "Pg↑";
    }

    private void addRow3(VirtualKeyboardRow row)
    {
        row.proportional = false;
        row.keysCount = 8;
        initRow(row);

        addEmptySpace(row.keys[0]);
        setRowKey(row.keys[1], KeyEvent.KEYCODE_MOVE_HOME, "Home", keyWidth);
        setRowKey(row.keys[2], KeyEvent.KEYCODE_NUMPAD_4, "4", keyWidth);
        setRowKey(row.keys[3], KeyEvent.KEYCODE_NUMPAD_5, "5", keyWidth);
        setRowKey(row.keys[4], KeyEvent.KEYCODE_NUMPAD_6, "6", keyWidth);
        setRowKey(row.keys[5], KeyEvent.KEYCODE_NUMPAD_ADD, "+", keyWidth);
        setRowKey(row.keys[6], KeyEvent.KEYCODE_SCROLL_LOCK, "Scroll", keyWidth);
        addEmptySpace(row.keys[7]);

        row.keys[2].symbol = "←";
        row.keys[4].symbol = "→";
    }

    private void addRow4(VirtualKeyboardRow row)
    {
        row.proportional = false;
        row.keysCount = 8;
        initRow(row);

        addEmptySpace(row.keys[0]);
        setRowKey(row.keys[1], KeyEvent.KEYCODE_MOVE_END, "End", keyWidth);
        setRowKey(row.keys[2], KeyEvent.KEYCODE_NUMPAD_1, "1", keyWidth);
        setRowKey(row.keys[3], KeyEvent.KEYCODE_NUMPAD_2, "2", keyWidth);
        setRowKey(row.keys[4], KeyEvent.KEYCODE_NUMPAD_3, "3", keyWidth);
        setRowKey(row.keys[5], KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "-", keyWidth);
        setRowKey(row.keys[6], KeyEvent.KEYCODE_BREAK, "Pause", keyWidth);
        addEmptySpace(row.keys[7]);

        row.keys[2].symbol = "End";
        row.keys[3].symbol = "↓";
        row.keys[4].symbol = "Pg↓";
    }

    private void addRow5(VirtualKeyboardRow row)
    {
        row.proportional = false;
        row.keysCount = 6;
        initRow(row);

        // The leading space is two keys wide (25) and so is Enter, so the six slots still total
        // 100.
        addEmptySpace(row.keys[0], keyWidth * 2);
        setRowKey(row.keys[1], KeyEvent.KEYCODE_NUMPAD_0, "0", keyWidth);
        setRowKey(row.keys[2], KeyEvent.KEYCODE_NUMPAD_DOT, ".", keyWidth);

        setRowKey(row.keys[3], KeyEvent.KEYCODE_NUMPAD_ENTER, R.drawable.keyb_enter, keyWidth * 2);
        setRowKey(row.keys[4], KeyEvent.KEYCODE_R, "r", keyWidth);
        addEmptySpace(row.keys[5]);

        row.keys[1].symbol = "Ins";
        row.keys[2].symbol = "Del";
    }

    /**
     * Hands control back to the main layout through the shared system keyboard, which is cast to
     * SystemKeyboard.
     */
    private void switchToMainKeyboard()
    {
        ((SystemKeyboard)EmuManager.systemKeyboard).setCurrentKeyboard(true);
    }

    /**
     * Releases temporary modifiers using the inherited globalModifiers.
     */
    @Override
    protected void releaseTemporaryModifiers()
    {
        releaseTemporaryModifiers(globalModifiers);
    }

    @Override
    protected void onModifierLoad(VirtualKeyboardKey key)
    {

    }
}
