package fentenix.core;

/**
 * One colour of the ColorPicker palette.
 */
public class ColorPickerItem {
    private int color;

    public ColorPickerItem(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
