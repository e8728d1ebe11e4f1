/*
 * Checks the design mode's layer menu by touching its list directly. A drag reorders the layers, a
 * tap chooses the current layer and the delete button removes one; each step is checked against
 * layout.layers and, after leaving design mode, against the saved XML. The menu shows layers
 * topmost first, so menu place 0 is the last real entry of layout.layers, and that list ends with
 * an entry whose title is empty. One test builds a ToolBar on its own to check how scroll padding
 * adds to the list height.
 */
package fentenix.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralrolia.magicbox.DesignDriver.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.R;
import fentenix.controls.ToolBar;
import fentenix.controls.ToolBarItem;
import fentenix.controls.ToolBarItemPosition;
import fentenix.core.Align;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.gui_modes.ModeManager;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import ralrolia.magicbox.AppDriver;

/**
 * The layer menu lists the layers topmost first: a drag to another place, the delete of the
 * chosen layer.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerMenuTest {

    private static List<String> titles(Layout layout) {
        List<String> titles = new ArrayList<String>();
        // Titles come in layers order, including the trailing empty title that every assertion
        // expects.
        for (Layer l : layout.layers)
            titles.add(l.title);
        return titles;
    }

    /** The menu's list; its items are 48 px high. */
    private static View list(AppDriver d) {
        // The list view sits three parents above Layer 1's text view, so this depends on how an
        // item view is nested.
        return (View) d.byText("Layer 1").getParent().getParent().getParent();
    }

    private static void drag(AppDriver d, int from, int to) {
        View list = list(d);
        // Rows are 48 px high, so place p is touched at its centre, p*48+24. For example, place 2
        // is touched at y 120.
        touchView(list, MotionEvent.ACTION_DOWN, 50, from * 48 + 24);
        // Holding 800 ms turns the press into a long press before the move, which the list needs
        // to drag the row.
        hold(800);
        touchView(list, MotionEvent.ACTION_MOVE, 50, to * 48 + 24);
        touchView(list, MotionEvent.ACTION_UP, 50, to * 48 + 24);
        // idle runs the queued main-thread work, so the reorder is applied before the caller reads
        // the layers.
        d.idle();
    }

    private static void choose(AppDriver d, int place) {
        // A short touch at the place's centre chooses that layer; it is not held, so nothing is
        // dragged.
        AppDriver.touch(list(d), 50, place * 48 + 24, 50);
        d.idle();
    }

    @Test
    public void dragToTheEndsOfTheListMovesTheLayerAndKeepsEveryOther() {
        AppDriver d = startGame();
        Layout layout = EmuManager.current;
        // With Layer 1, B and C in the layout, the menu lists C, B and Layer 1 from the top.
        layout.addLayer(1, new Layer("B"));
        layout.addLayer(2, new Layer("C"));
        toggleDesign(d);
        // A help page may open on entering design mode. back closes it so it does not cover the
        // menu.
        if (d.byId(R.id.help_html) != null)
            d.back();

        // Dragging place 0 (C, the topmost) to place 2 (the bottom) puts C first in layers: C,
        // Layer 1, B. Dragging it back up restores Layer 1, B, C.
        drag(d, 0, 2);
        assertEquals(Arrays.asList("C", "Layer 1", "B", ""), titles(layout));
        drag(d, 2, 0);
        assertEquals(Arrays.asList("Layer 1", "B", "C", ""), titles(layout));

        // the list still matches the layers: its last place is the bottom layer
        choose(d, 2);
        // With three layers, place 2 is layers index 0 and place 0 is index 2, so the mapping is
        // reversed.
        assertSame(layout.layers.get(0), ModeManager.getDesignMode().currentLayer);
        choose(d, 0);
        assertSame(layout.layers.get(2), ModeManager.getDesignMode().currentLayer);

        // After leaving design mode, the stored XML must list the titles in the layers' new order.
        toggleDesign(d);
        String xml = layoutsXml();
        assertTrue(xml.indexOf("<title>Layer 1</title>") < xml.indexOf("<title>B</title>"));
        assertTrue(xml.indexOf("<title>B</title>") < xml.indexOf("<title>C</title>"));
        d.endGame();
    }

    @Test
    public void scrollPaddingAtTopAndBottomAddsToTheListsHeight() {
        AppDriver d = startGame();
        ToolBar bar = new ToolBar(d.activity.getWindow().getDecorView(), Align.left);
        // Items are 48 high and two are visible, so the base height is 2*48 = 96. The top 10 and
        // bottom 6 of padding bring it to 112.
        bar.setScrollItemsSize(96, 48);
        bar.setScrollItemsVisibleCount(2);
        bar.setScrollViewPadding(0, 10, 0, 6);
        // Three items against two visible ones: the list keeps the height of two and scrolls
        // instead of growing.
        for (int i = 1; i <= 3; i++)
            bar.addItem(ToolBarItemPosition.scroll, new ToolBarItem(i, new RelativeLayout(d.activity)));
        bar.show();
        d.idle();
        // The list is the first child of the first child of the bar's main view.
        View list = ((ViewGroup) ((ViewGroup) bar.getMainView()).getChildAt(0)).getChildAt(0);
        assertEquals(2 * 48 + 10 + 6, list.getLayoutParams().height);
        bar.dispose();
        d.endGame();
    }

    @Test
    public void deleteDisposesTheLayerWithItsWidgetsButNotTheLastLayer() {
        AppDriver d = startGame();
        Layout layout = EmuManager.current;
        Layer b = new Layer("B");
        layout.addLayer(1, b);
        Widget w = addWidget(b, WidgetType.key, 20, 20, 100, 100);
        // The new key becomes the startup widget, so deleting its layer must also clear the
        // startup setting.
        EmuConfig.startupWidgetEnabled = true;
        EmuConfig.startupWidgetID = w.getName();
        toggleDesign(d);
        if (d.byId(R.id.help_html) != null)
            d.back();

        // Place 0 is B, the topmost layer, which is chosen before its delete button is tapped.
        choose(d, 0);
        // The delete button is looked up in the row that holds B's title, which is the parent of
        // that text view.
        d.tap(((View) d.byText("B").getParent()).findViewById(R.id.delete));
        assertEquals(Arrays.asList("Layer 1", ""), titles(layout));
        // With B gone, the only remaining layer becomes the current one.
        assertSame(layout.layers.get(0), ModeManager.getDesignMode().currentLayer);
        assertFalse(EmuConfig.startupWidgetEnabled);
        assertNull(EmuConfig.startupWidgetID);

        // Deleting the last remaining layer is refused, and the list stays the same.
        d.tap(((View) d.byText("Layer 1").getParent()).findViewById(R.id.delete));
        assertEquals(Arrays.asList("Layer 1", ""), titles(layout));

        toggleDesign(d);
        String xml = layoutsXml();
        // Neither the layer nor its widget's name may remain in the saved XML.
        assertFalse(xml.contains("<title>B</title>"));
        assertFalse(xml.contains(w.getName()));
        d.endGame();
    }
}
