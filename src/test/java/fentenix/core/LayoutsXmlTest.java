/*
 * Writes layouts.xml-style files into a fresh temporary folder and loads them with
 * EmuManager.convertLayout or Global.loadXml. It then inspects the static state left in EmuConfig.
 * widget() builds one uiWidget element, and write() wraps widgets in one layout with one layer and
 * a relative mouse type. loadedWidgets() reads that layer back from EmuConfig.layouts. Because the
 * loaded state and Global.isDonated are static, each test sets the flag it needs and checks right
 * after its own load.
 */
package fentenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.KeyComboAction;
import fentenix.layout.widgets.KeyWidget;
import fentenix.layout.widgets.TouchMouseAction;
import fentenix.layout.widgets.Widget;
import fentenix.mouse.MouseType;

/**
 * The game's layouts.xml: an old-format file (widget classes of the former package) is converted
 * in place with the original kept as backup_layouts.xml, by the rules of the edition; the
 * settings of one file never leak into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsXmlTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own new folder, so backups and leftovers from one test can't affect
        // another.
        dir = Files.createTempDirectory("game").toFile();
    }

    /**
     * The class attribute names the class to create; name repeats it and designIndex is always 1.
     */
    static String widget(String cls, String inner) {
        return "<uiWidget class=\"" + cls + "\"><name>" + cls + "</name><designIndex>1</designIndex>" + inner + "</uiWidget>";
    }

    /**
     * Every file also carries a relative mouse_type, which the conversion test checks survives.
     */
    private AndroidFile write(String name, String widgets) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("<config><layouts><layout><layers><layer><name>l</name><widgets>" + widgets
                + "</widgets></layer></layers></layout></layouts><mouse_type>relative</mouse_type></config>").getBytes(StandardCharsets.UTF_8));
        return new AndroidFile(f.getAbsolutePath());
    }

    /**
     * The only layout and layer that write() produces.
     */
    private static List<Widget> loadedWidgets() {
        return EmuConfig.layouts.get(0).getLayers().get(0).widgets;
    }

    @Test
    public void oldFormatIsConvertedAndTheOriginalKept() throws Exception {
        Global.isDonated = true;
        // Widgets, combo actions and folder children all use this package, so conversion has to
        // reach nested elements too.
        String old = "ralrolia.magicbox.";
        AndroidFile file = write("layouts.xml", widget(old + "uiKeyWidget", "")
                + widget(old + "uiCombo", "<actions><ComboAction class=\"" + old + "KeyComboAction\"/></actions>")
                + widget(old + "uiFolder", "<widgets><widget class=\"" + old + "uiKeyWidget\"><name>m</name><designIndex>1</designIndex></widget></widgets>"));
        String original = new String(Files.readAllBytes(file.toPath()));
        // A stale backup is placed first, to show the conversion overwrites it with the current
        // original.
        Files.write(new File(dir, "backup_layouts.xml").toPath(), "an earlier backup".getBytes());

        // The error text names the class that failed to load, and true means the file was
        // converted and loaded.
        assertTrue(EmuManager.convertLayout(dir.getAbsolutePath(), file, "ClassNotFoundException: ralrolia.magicbox.uiKeyWidget"));
        assertEquals(original, new String(Files.readAllBytes(new File(dir, "backup_layouts.xml").toPath())));
        // No layouts_new.xml remains afterwards.
        assertFalse(new File(dir, "layouts_new.xml").exists());
        List<Widget> widgets = loadedWidgets();
        // The old key widget, combo action and nested folder child each load as their current
        // classes.
        assertTrue(widgets.get(0) instanceof KeyWidget);
        assertTrue(((Combo) widgets.get(1)).actions.get(0) instanceof KeyComboAction);
        assertTrue(((Folder) widgets.get(2)).getWidgets().get(0) instanceof KeyWidget);
        assertEquals(MouseType.relative, EmuConfig.mouse_type);
    }

    /** Other editions renamed only key, special and touch widgets, from their own package. */
    @Test
    public void liteEditionConvertsItsOwnPackage() throws Exception {
        // With isDonated false the lite package is converted, and uiTouchAction becomes
        // TouchMouseAction.
        Global.isDonated = false;
        AndroidFile file = write("layouts.xml", widget("ralrolia.magicbox.lite.uiTouchAction", ""));
        assertTrue(EmuManager.convertLayout(dir.getAbsolutePath(), file, "ralrolia.magicbox.lite.uiTouchAction"));
        assertTrue(loadedWidgets().get(0) instanceof TouchMouseAction);
        // Sets the static flag back to true after this test.
        Global.isDonated = true;
    }

    @Test
    public void aFileOfNoOldPackageIsLeftAlone() throws Exception {
        Global.isDonated = true;
        AndroidFile file = write("layouts.xml", widget("fentenix.layout.widgets.Unknown", ""));
        String text = new String(Files.readAllBytes(file.toPath()));
        // A class already in the current package returns false, and neither the file nor a backup
        // is touched.
        assertFalse(EmuManager.convertLayout(dir.getAbsolutePath(), file, "ClassNotFoundException: fentenix.layout.widgets.Unknown"));
        assertEquals(text, new String(Files.readAllBytes(file.toPath())));
        assertFalse(new File(dir, "backup_layouts.xml").exists());
    }

    /** Each widget class EmuManager creates loads (a subclass element named like one of Widget's breaks the whole file). */
    @Test
    public void everyWidgetClassLoads() throws Exception {
        // Thirteen classes go into one file, and each must load as the class of the same simple
        // name in the same order.
        String[] classes = {"KeyWidget", "TouchMouseAction", "LooperWidget", "VirtualDpad", "MouseTypeAction", "Folder", "PointClick",
                "SpecialAction", "Combo", "Walkthrough", "Journal", "ZoomWidget", "DungeonWidget"};
        StringBuilder widgets = new StringBuilder();
        for (String c : classes)
            widgets.append(widget("fentenix.layout.widgets." + c, c.equals("Folder") ? "<widgets/>" : c.equals("Combo") ? "<actions/>" : ""));
        // Loads the file directly with no conversion step.
        Global.loadXml(EmuConfig.class, write("layouts.xml", widgets.toString()));
        for (int i = 0; i < classes.length; i++)
            assertEquals(classes[i], loadedWidgets().get(i).getClass().getSimpleName());
    }

    @Test
    public void settingsOfOneFileDoNotLeakIntoTheNext() throws Exception {
        // The first file sets a startup widget and a relative mouse.
        File first = new File(dir, "a.xml");
        Files.write(first.toPath(), ("<config><startupWidgetID>s</startupWidgetID><startupWidgetEnabled>true</startupWidgetEnabled>"
                + "<mouse_type>relative</mouse_type></config>").getBytes(StandardCharsets.UTF_8));
        Global.loadXml(EmuConfig.class, first);
        assertEquals("s", EmuConfig.startupWidgetID);
        File second = new File(dir, "b.xml");
        // The second file is empty, so every setting must fall back: no startup widget, disabled,
        // absolute mouse and no layouts.
        Files.write(second.toPath(), "<config/>".getBytes(StandardCharsets.UTF_8));
        Global.loadXml(EmuConfig.class, second);
        assertNull(EmuConfig.startupWidgetID);
        assertFalse(EmuConfig.startupWidgetEnabled);
        assertEquals(MouseType.absolute, EmuConfig.mouse_type);
        assertNull(EmuConfig.layouts);
    }
}
