/*
 * Describes one key of the on-screen keyboard: its key code, label, optional corner symbol or
 * image resource, width rule and modifier link. It also holds the bitmap size and screen rectangle
 * that the keyboard's layout pass writes into it. Every constructor starts a key visible, with a
 * background drawn, and set to release one-key modifiers when pressed. In all of them, an image
 * resource or modifier index that is not passed is set to -1, meaning none.
 */
package fentenix.keyboard;

public class VirtualKeyboardKey
{
    public int keyCode;
    public String text;
    public String symbol;
    /**
     * width and height are in bitmap pixels; drawX, drawY, drawWidth and drawHeight are screen
     * coordinates. The layout pass overwrites all six on each rebuild.
     */
    public float width;
    public float height;
    public float drawX;
    public float drawY;
    public float drawWidth;
    public float drawHeight;
    public int imageResource;
    public float percentageWidth;
    /**
     * -1 marks an ordinary key; any other value is an index into the keyboard's modifier list, and
     * the key then cycles that modifier instead of sending a plain press.
     */
    public int modifier;
    /**
     * When true, releasing this key also releases modifiers held for a single key; locked
     * modifiers are unaffected.
     */
    public boolean releaseTempModifier;
    public boolean drawBackground;
    public boolean visible;
    
    public VirtualKeyboardKey()
    {
        imageResource = -1;
        // A zero percentage gives a key no width in a row that is not proportional, unless it is
        // the last key, which takes the rest of the row on screen.
        percentageWidth = 0.0f;
        modifier = -1;
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;
    }
    
    public VirtualKeyboardKey(final int keyCode, final String text)
    {
        imageResource = -1;
        percentageWidth = 0.0f;
        modifier = -1;
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;

        this.keyCode = keyCode;
        this.text = text;
    }
    
    /**
     * percentageWidth is a percentage of the row width and is used only in rows that are not
     * proportional. modifier is an index into the keyboard's modifier list.
     */
    public VirtualKeyboardKey(final int keyCode, final String text, final float percentageWidth, final int modifier)
    {
        imageResource = -1;
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;

        this.keyCode = keyCode;
        this.text = text;
        this.percentageWidth = percentageWidth;
        this.modifier = modifier;
    }

    public VirtualKeyboardKey(final int keyCode, final String text, final float percentageWidth)
    {
        imageResource = -1;
        modifier = -1;
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;

        this.keyCode = keyCode;
        this.text = text;
        this.percentageWidth = percentageWidth;
    }
    
    public VirtualKeyboardKey(final int keyCode, final int imageResource)
    {
        percentageWidth = 0.0f;
        modifier = -1;
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;

        this.keyCode = keyCode;
        this.imageResource = imageResource;
    }

    public VirtualKeyboardKey(final int keyCode, final int imageResource, final float percentageWidth, final int modifier)
    {
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;

        this.keyCode = keyCode;
        this.imageResource = imageResource;
        this.percentageWidth = percentageWidth;
        this.modifier = modifier;
    }

    public VirtualKeyboardKey(final int keyCode, final int imageResource, final float percentageWidth)
    {
        modifier = -1;
        releaseTempModifier = true;
        drawBackground = true;
        visible = true;

        this.keyCode = keyCode;
        this.imageResource = imageResource;
        this.percentageWidth = percentageWidth;
    }
}
