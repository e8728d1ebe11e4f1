package fentenix.layout.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ralrolia.magicbox.DesignDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.R;
import fentenix.core.EmuManager;
import fentenix.layout.Layer;
import ralrolia.magicbox.AppDriver;

/**
 * Widgets dragged in design mode onto a folder's icon or its open panel, and out of the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderDropTest {

    /** A long press on a widget, a drag to the point and the finger lifted there. */
    private static void dragTo(AppDriver d, float fromX, float fromY, float toX, float toY) {
        down(fromX, fromY);
        hold(700);
        move(toX, toY);
        up(toX, toY);
        d.idle();
    }

    /** The folder chosen and opened with the toolbar's folder button. */
    private static void open(AppDriver d, float x, float y) {
        tap(d, x, y);
        level(d, 1);
        d.tap(R.id.mt_lvl1_button_03);
    }

    @Test
    public void droppedOnTheIconAWidgetGoesInAndIsDraggedOutOfThePanel() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        Folder folder = (Folder) addWidget(layer, WidgetType.folder, 200, 20, 100, 100);
        Widget key = addWidget(layer, WidgetType.key, 200, 300, 100, 100);

        dragTo(d, 250, 350, 250, 70);
        assertTrue(folder.getWidgets().contains(key));
        assertFalse(layer.widgets.contains(key));

        // in the open panel (top left), held and dragged out
        open(d, 250, 70);
        float x = key.getRawLeft() + 50, y = key.getRawTop() + 50;
        tap(d, x, y);
        dragTo(d, x, y, x + 100, y + 300);
        assertTrue(folder.getWidgets().isEmpty());
        assertTrue(layer.widgets.contains(key));
        assertEquals(x + 50, key.getLeft(), 0.5);
        d.endGame();
    }

    /** The icon's refusal is FolderTest's; this is the open panel's. */
    @Test
    public void aFullFolderPanelRefusesTheDropAndTheWidgetStaysOnItsLayer() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        Folder folder = (Folder) addWidget(layer, WidgetType.folder, 20, 20, 100, 100);
        for (int i = 0; i < Folder.maxWidgets; i++)
            folder.add(EmuManager.createWidgetByType(WidgetType.key, 0, 0));
        Widget key = addWidget(layer, WidgetType.key, 250, 430, 40, 40);

        open(d, 70, 70);
        dragTo(d, 270, 450, 160, 200);
        assertTrue(layer.widgets.contains(key));
        assertEquals(140, key.getLeft(), 0.5);
        assertEquals(Folder.maxWidgets, folder.getWidgets().size());
        d.endGame();
    }

    @Test
    public void aCustomPanelTakesTheWidgetIntoTheCellUnderTheFinger() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        Folder folder = (Folder) addWidget(layer, WidgetType.folder, 220, 20, 100, 100);
        folder.setFolderLayout(FolderLayout.custom_aligned);
        Widget key = addWidget(layer, WidgetType.key, 220, 360, 100, 100);
        open(d, 270, 70);

        // the panel at 0,0: 2 columns and 3 rows of 100 px cells inside 10 px of padding; the
        // drop 5 px before the end of the first cell
        dragTo(d, 270, 410, 105, 60);
        assertTrue(folder.getWidgets().contains(key));
        assertTrue(key.getRawLeft() <= 105 && 105 < key.getRawLeft() + key.getWidth());
        assertTrue(key.getRawTop() <= 60 && 60 < key.getRawTop() + key.getHeight());
        d.endGame();
    }
}
