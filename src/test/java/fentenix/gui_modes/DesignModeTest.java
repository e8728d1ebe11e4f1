/*
 * Drives design mode through the app driver to check which widget a touch hits, multi-selection
 * with align and distribute, duplicate mode, and delete behind a confirm. Each test starts a game
 * in design mode, adds key widgets to layers by position and size, and taps the game view. Results
 * are read back from the widgets, from ModeManager's design mode, from EmuManager's lookups in
 * play, and from the saved layouts XML. Each test ends the game at its end.
 */
package fentenix.gui_modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static ralrolia.magicbox.DesignDriver.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.R;
import fentenix.core.EmuManager;
import fentenix.graphics.EmuVideo;
import fentenix.layout.Layer;
import fentenix.layout.Layout;
import fentenix.layout.widgets.KeyWidget;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import ralrolia.magicbox.AppDriver;

/**
 * The rules of design mode's touches and toolbar: which widget a finger hits, align and
 * distribute, duplicate and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignModeTest {

    @Test
    public void aFingerHitsTheTopmostWidgetOfTheEditedLayerAndInPlayOfTheTopmostVisibleLayer() {
        AppDriver d = startInDesign();
        Layout layout = EmuManager.current;
        Layer bottom = layout.layers.get(0);
        Layer top = new Layer("Top");
        // Inserted at index 1, above the first layer.
        layout.addLayer(1, top);
        // b overlaps a from 150 to 200 on both axes, and c sits on the top layer exactly over b.
        Widget a = addWidget(bottom, WidgetType.key, 100, 100, 100, 100);
        Widget b = addWidget(bottom, WidgetType.key, 150, 150, 100, 100);
        Widget c = addWidget(top, WidgetType.key, 150, 150, 100, 100);
        DesignMode dm = ModeManager.getDesignMode();

        // design: only the edited layer counts, its last widget is on top; a tapped one comes to the top
        tap(d, 175, 175);
        // b was added after a, so it is later in the list and counts as on top.
        assertSame(b, dm.getSelected());
        // 120,120 hits only a; the tap moves a to the end of the list, so it now wins at 175,175.
        tap(d, 120, 120);
        tap(d, 175, 175);
        assertSame(a, dm.getSelected());
        assertSame(a, bottom.widgets.get(1));

        // play: layers from the top; hidden layers and hidden widgets are passed over
        toggleDesign(d);
        assertSame(c, EmuManager.findWidget(175, 175));
        top.setVisibility(false);
        // With the top layer hidden, a is found, since the tap above moved it to the end of the
        // list.
        assertSame(a, EmuManager.findWidget(175, 175));
        a.isHidden = true;
        assertSame(b, EmuManager.findWidget(175, 175));
        d.endGame();
    }

    @Test
    public void aFingerWithPointerIdFourSelectsTheWidgetItHits() {
        AppDriver d = startInDesign();
        Widget a = addWidget(EmuManager.current.layers.get(0), WidgetType.key, 100, 100, 100, 100);
        // A single finger with pointer id 4 instead of 0, built by hand since the driver's taps
        // are not used here.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties()};
        pp[0].id = 4;
        pp[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords()};
        pc[0].x = 150;
        pc[0].y = 150;
        long t = SystemClock.uptimeMillis();
        EmuVideo.surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        EmuVideo.surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        d.idle();
        assertSame(a, ModeManager.getDesignMode().getSelected());
        // After ACTION_UP, no widget may still hold pointer 4.
        assertNull("the finger is let go", EmuManager.findWidgetByPointerID(4));
        d.endGame();
    }

    @Test
    public void alignCopiesTheFirstSelectedAndDistributeSpacesUntilTheScreenEdge() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        Widget a = addWidget(layer, WidgetType.key, 20, 20, 60, 60);
        Widget b = addWidget(layer, WidgetType.key, 100, 120, 80, 40);
        Widget c = addWidget(layer, WidgetType.key, 200, 300, 50, 50);
        Widget e = addWidget(layer, WidgetType.key, 250, 260, 50, 200);

        // a is selected first, and the three taps after the toolbar press add b, c and e: four in
        // all.
        tap(d, 50, 50);
        level(d, 2);
        d.tap(R.id.mt_lvl2_button_01_disabled);
        tap(d, 140, 140);
        tap(d, 225, 325);
        tap(d, 275, 300);
        assertEquals(4, ModeManager.getDesignMode().getSelectedList().size());

        // left edge and width of the first one
        d.tap(R.id.mt_lvl2_button_10);
        d.tap(R.id.mt_lvl2_button_11);
        for (Widget w : new Widget[] {b, c, e}) {
            assertEquals(20, w.getLeft(), 0.01);
            assertEquals(60, w.getWidth(), 0.01);
        }

        // vertically: the first gap (40) for all; the last would leave the screen and stays
        d.tap(R.id.mt_lvl2_button_22);
        assertEquals(120, b.getTop(), 0.01);
        assertEquals(200, c.getTop(), 0.01);
        assertEquals(260, e.getTop(), 0.01);

        // horizontally from overlapping widgets: a gap of one pixel
        d.tap(R.id.mt_lvl2_button_12);
        assertEquals(81, b.getLeft(), 0.01);
        assertEquals(142, c.getLeft(), 0.01);
        assertEquals(203, e.getLeft(), 0.01);
        d.endGame();
    }

    @Test
    public void duplicateCopiesAtEachTouchAndDeleteWaitsForTheConfirm() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        KeyWidget a = (KeyWidget) addWidget(layer, WidgetType.key, 20, 20, 100, 100);
        // A key code on the original, to show it is carried to the copy.
        a.key.keyCode = 62;

        // duplicate mode: a copy centred on the touch, with the key, until the back button
        tap(d, 50, 50);
        level(d, 1);
        d.tap(R.id.mt_lvl1_button_13);
        // The copy is 100x100 and centred on 200,300, so its left is 150 and its top is 250.
        tap(d, 200, 300);
        d.tap(R.id.mt_lvl1_button_00_back);
        // After back, duplicate mode is over, so this tap adds nothing.
        tap(d, 100, 420);
        assertEquals(2, layer.widgets.size());
        KeyWidget copy = (KeyWidget) layer.widgets.get(1);
        assertEquals(150, copy.getLeft(), 0.01);
        assertEquals(250, copy.getTop(), 0.01);
        assertEquals(62, copy.key.keyCode);

        // delete: close keeps it, confirm deletes it and hides the toolbar
        tap(d, 200, 300);
        d.tap(R.id.mt_lvl1_button_22);
        d.tap(R.id.close);
        assertEquals(2, layer.widgets.size());
        d.tap(R.id.mt_lvl1_button_22);
        d.tap(R.id.confirm);
        assertEquals(1, layer.widgets.size());
        assertSame(a, layer.widgets.get(0));
        assertNull(d.byId(R.id.mt_lvl1_button_22));

        toggleDesign(d);
        // Leaving design mode saves the layout, and it must hold one widget.
        assertEquals(1, layoutsXml().split("<uiWidget ").length - 1);
        d.endGame();
    }
}
