package fentenix.keyboard;

import fentenix.graphics.opengl.GLText;

/**
 * A modifier key (Ctrl, Alt, Shift) and its state: 0 released, 1 held until the next key, 2
 * locked. keys and texts hold the labels shown on other keys while the modifier is active.
 */
public class VirtualKeyboardModifier
{
    public int state;
    public int code;
    public VirtualKeyboardKey key;
    public VirtualKeyboardKey[] keys;
    public String[] texts;
    public int itemsCount;
    public GLText normalText;
    public GLText modifiedText;

    public void setItemsCount(int count)
    {
        if (keys == null || keys.length < count)
        {
            keys = new VirtualKeyboardKey[count];
            texts = new String[count];
        }
        itemsCount = count;
    }

    public void put(int index, String text, VirtualKeyboardKey key)
    {
        keys[index] = key;
        texts[index] = text;
    }

    /**
     * Returns the label shown on the key while the modifier is active, or null when the key is not
     * in the table.
     */
    public String getKeyText(VirtualKeyboardKey key)
    {
        for (int i = 0; i < itemsCount; ++i)
        {
            if (keys[i] == key)
            {
                return texts[i];
            }
        }
        return null;
    }
}
