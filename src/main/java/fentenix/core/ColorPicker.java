/*
 * Fills a grid with a fixed list of twenty opaque colours and draws each cell itself: a swatch
 * inside a frame whose padding shows as a white border only for the colour given at construction.
 * A tap reports that colour item to the listener, if one is set, and dismisses the dialog whether
 * or not a listener exists.
 */
package fentenix.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;

/**
 * Palette of colours in a grid. The colour the dialog opens with is framed; a tap passes the
 * colour to the listener and closes the dialog.
 */
public class ColorPicker extends Dialog {

    public interface ColorPickListener {
        void onPick(ColorPickerItem colorPickerItem);
    }

    /**
     * The hex entries are ARGB with full alpha, like the Color constants beside them.
     */
    private static final int[] palette = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE,
            0xFF800000, Color.RED, 0xFFFF8000, Color.YELLOW, 0xFF808000,
            0xFF008000, Color.GREEN, 0xFF008080, Color.CYAN, 0xFF000080,
            Color.BLUE, 0xFF800080, Color.MAGENTA, 0xFF804000, 0xFFFFC0CB
    };

    private ColorPickListener event;
    private int selectedColor;

    public ColorPicker(Context context, int color) {
        super(context);
        selectedColor = color;
        setContentView(R.layout.color_picker);

        final List<ColorPickerItem> items = new ArrayList<ColorPickerItem>();
        for (int c : palette) items.add(new ColorPickerItem(c));

        GridView grid = (GridView) findViewById(R.id.color_picker_grid);
        grid.setAdapter(new ArrayAdapter<ColorPickerItem>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are always frames built below, so the swatch is child 0. The
                // simple_list_item_1 layout given to the adapter is never inflated because getView
                // is overridden.
                FrameLayout frame = (FrameLayout) convertView;
                View swatch;
                if (frame == null) {
                    // A 40 dp cell with 3 dp padding; e.g. if 1 dp maps to 2 px, an 80 px cell
                    // with a 6 px border leaves a 68 px swatch.
                    int size = Global.DensityToPixels(40);
                    int border = Global.DensityToPixels(3);
                    frame = new FrameLayout(getContext());
                    frame.setLayoutParams(new GridView.LayoutParams(size, size));
                    frame.setPadding(border, border, border, border);
                    swatch = new View(getContext());
                    frame.addView(swatch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else
                    swatch = frame.getChildAt(0);
                int c = items.get(position).getColor();
                swatch.setBackgroundColor(c);
                // An exact int match, so a colour outside the palette, or one with a different
                // alpha, frames no cell.
                frame.setBackgroundColor(c == selectedColor ? Color.WHITE : Color.TRANSPARENT);
                return frame;
            }
        });

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (event != null) event.onPick(items.get(position));
                dismiss();
            }
        });
    }

    public void setOnColorPickListener(ColorPickListener listener) {
        this.event = listener;
    }
}
