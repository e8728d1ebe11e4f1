/*
 * Tests Folder and its FolderDialog panel with a layout built by hand instead of through the app
 * driver. setUp fixes the emulated screen at 320 by 470, starts play mode with a new layout and
 * computes how many widgets the panel can show, so every test sees the same limit. folder() adds a
 * folder to the first layer and fills it with key widgets, asserting that each add succeeds. The
 * tests then check the member limit, drops on a full or unplaceable folder, the panel's position
 * and size, and copying.
 */
package fentenix.layout.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.Global;
import fentenix.core.ClientProject;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.gui_modes.ModeManager;
import fentenix.layout.Layer;
import fentenix.layout.Layout;

/** A folder's capacity: 40 members; the open panel shows as many as fit the screen. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
    /**
     * The first layer of the layout made in setUp; folders and keys are added here.
     */
    private Layer layer;

    @Before
    public void setUp() throws Exception {
        Global.context = RuntimeEnvironment.getApplication();
        // the app's drawables, as the launcher registers them
        Constructor<?> project = Class.forName("ralrolia.magicbox.ProjectSpecificData").getDeclaredConstructor();
        project.setAccessible(true);
        Global.clientProject = (ClientProject) project.newInstance();
        // Portrait, 320 wide and 470 high. The turn test swaps these values.
        Screen.emuWidth = 320;
        Screen.emuHeight = 470;
        Screen.emuOrientation = 1;
        ModeManager.init();
        ModeManager.startPlayMode();
        // Each test gets a fresh layout, so folders from an earlier test do not remain on its
        // first layer.
        EmuManager.current = new Layout();
        EmuManager.current.init();
        layer = EmuManager.current.layers.get(0);
        // This runs after the screen size is set because the count depends on it; it gives 12 for
        // these values.
        FolderDialog.calculateCountOfVisibleWidgets();
    }

    private Folder folder(int members) {
        // The folder is added to the layer before init and then filled. Every add must return
        // true, so members can be at most Folder.maxWidgets.
        Folder f = new Folder(0, 0, 100, 100, "f");
        EmuManager.addWidget(layer, f);
        f.init();
        for (int i = 0; i < members; i++)
            assertTrue(f.add(new KeyWidget()));
        return f;
    }

    @Test
    public void holdsAtMostFortyWidgets() {
        Folder f = folder(Folder.maxWidgets);
        // One more add on a full folder returns false and leaves the count unchanged.
        assertFalse(f.add(new KeyWidget()));
        assertEquals(Folder.maxWidgets, f.getWidgets().size());
    }

    @Test
    public void aWidgetDroppedOnAFullFolderStaysOnItsLayer() {
        Folder full = folder(Folder.maxWidgets);
        KeyWidget key = new KeyWidget();
        EmuManager.addWidget(layer, key);
        // The drop on the full folder is refused, so the key stays on the layer. The same key
        // dropped on a folder with one member moves in, making two.
        full.onDropAtMe(key, 0, 0, 1, 1);
        assertTrue(layer.widgets.contains(key));

        Folder roomy = folder(1);
        roomy.onDropAtMe(key, 0, 0, 1, 1);
        assertFalse(layer.widgets.contains(key));
        assertEquals(2, roomy.getWidgets().size());
    }

    @Test
    public void aWidgetTheOpenPanelCannotPlaceStaysOnItsLayer() {
        Folder loose = folder(0);
        loose.setFolderLayout(FolderLayout.unaligned);
        KeyWidget key = new KeyWidget();
        EmuManager.addWidget(layer, key);
        // With the unaligned arrangement the panel finds no place for the drop and leaves the key
        // where it was.
        loose.getDialog().onDropAtMe(key, 0, 0, 10, 10);
        assertTrue(layer.widgets.contains(key));
        assertTrue(loose.getWidgets().isEmpty());
        // the layer reports the add
        assertTrue(layer.addWidget(new KeyWidget()));
    }

    /** With 60 px widgets the empty panel is a 60 px box centred on the point. */
    @Test
    public void theEmptyPanelIsCentredOnItsPoint() {
        // widgetSize is global, so finally restores the 100 that the other tests use.
        Global.widgetSize = 60;
        try {
            FolderDialog panel = folder(0).getDialog();
            panel.showAroundPoint(200f, 200f);
            // The empty panel is one widget size, 60, so its left and top are 200 - 60/2 = 170.
            assertEquals(170, panel.getLeft(), 0.5);
            assertEquals(170, panel.getTop(), 0.5);
        } finally {
            Global.widgetSize = 100;
        }
    }

    @Test
    public void aCopyReplacesTheTargetsItemsAndTheirCells() {
        Folder from = folder(2);
        // The second member's column is set to 2 so its cell can be recognised in the copy.
        from.getWidgetsData().get(1).colIndex = 2;
        Folder to = folder(1);
        // The target had one member. After the copy it holds the source's two items with their
        // cells, not three.
        from.copyTo(to, true);
        assertEquals(2, to.getWidgets().size());
        assertEquals(2, to.getWidgetsData().size());
        assertEquals(2, to.getWidgetsData().get(1).colIndex);
    }

    /** The panel may be told of the turn before its folder (a folder brought to the front lies above it). */
    @Test
    public void anOpenCustomPanelIsLaidOutAgainWhenTheScreenTurns() {
        Folder f = folder(1);
        f.setFolderLayout(FolderLayout.custom_aligned);
        f.open();
        FolderDialog panel = f.getDialog();
        // In portrait the custom panel for one member is 220 by 320. After the turn its sides swap
        // to 320 by 220.
        assertEquals(220, panel.getWidth(), 0.5);
        assertEquals(320, panel.getHeight(), 0.5);

        Screen.emuWidth = 470;
        Screen.emuHeight = 320;
        Screen.emuOrientation = 2;
        // The panel is told first, and it must still lay itself out again from the new screen
        // size.
        panel.onOrientationChange(2);
        f.onOrientationChange(2);
        assertEquals(320, panel.getWidth(), 0.5);
        assertEquals(220, panel.getHeight(), 0.5);
    }

    /** 470x320 px with 100 px widgets and 10 px padding: 4 columns by 3 rows. */
    @Test
    public void openPanelShowsWhatFitsTheScreen() {
        // This value comes from setUp's calculateCountOfVisibleWidgets. 13 members is one more
        // than fits, so the panel shows 12 children.
        assertEquals(12, FolderDialog.maxVisibleWidgets);
        Folder f = folder(13);
        f.open();
        assertEquals(12, f.getDialog().getChildren().size());
    }
}
