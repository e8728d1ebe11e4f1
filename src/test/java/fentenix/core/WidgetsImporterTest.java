/*
 * Checks, through a launched app, that importing widgets from another game gives clashing widget
 * names, images and font files new names, rewrites the references to them and leaves the current
 * game's own files as they were. It also checks that text labels fall back to the default font,
 * keep their transparency when the colour changes, and end every line of a wrapped right-aligned
 * label at the same column. Each test launches the app, adds games and starts one. The @After hook
 * ends the game only while the driver still shows the emulation activity. Pixel helpers scan
 * generated bitmaps for alpha and for how far the ink reaches.
 */
package fentenix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ralrolia.magicbox.DesignDriver.addWidget;
import static ralrolia.magicbox.InGameToolsTest.layout;
import static ralrolia.magicbox.InGameToolsTest.png;
import static ralrolia.magicbox.InGameToolsTest.read;
import static ralrolia.magicbox.InGameToolsTest.widget;
import static ralrolia.magicbox.InGameToolsTest.write;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.Global;
import fentenix.R;
import fentenix.fonts.ExternalFontItem;
import fentenix.fonts.ExternalFonts;
import fentenix.graphics.controls.TextControl;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetExecComboAction;
import fentenix.layout.widgets.WidgetType;
import ralrolia.magicbox.AppDriver;

/** Importing widgets whose names, images and fonts clash with those of the current game. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsImporterTest {
    private AppDriver d;

    @After
    public void endGame() {
        if (d != null && d.activity instanceof ralrolia.magicbox.uiEmulationActivity)
            d.endGame();
    }

    /**
     * Raw bytes, for byte-exact comparison of copied images and fonts.
     */
    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void clashingNamesGetNewOnesAndReferencesFollow() throws Exception {
        // Both games declare one font, titled Mono, in mono.ttf.
        String fonts = "<ExternalFonts><fonts class=\"java.util.ArrayList\"><ExternalFontItem><title>Mono</title>"
                + "<fileName>mono.ttf</fileName></ExternalFontItem></fonts></ExternalFonts>";
        // Shared content of both fire widgets: image user_fire.png and key code 62.
        String fire = "<bitmap><name>b1</name><resourceName>user_fire.png</resourceName></bitmap><key><keyCode>62</keyCode></key>";
        d = AppDriver.launch().finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        // Taken while Doom's is the only game directory; Keen's is later found as the one that is
        // not Doom's.
        File doom = new File(Global.gamesDataPath).listFiles(File::isDirectory)[0];
        d.addGame("Keen", "KEEN/KEEN.EXE");
        File keen = Arrays.stream(new File(Global.gamesDataPath).listFiles(File::isDirectory)).filter(f -> !f.equals(doom)).findFirst().get();
        // Doom's own "fire" with its own picture and font of the same names
        write(new File(doom, "layouts.xml"), layout(widget("key", "KeyWidget", "fire", 10, fire)));
        png(new File(doom, "Images/user_fire.png"), Color.BLUE);
        png(new File(doom, "Images/user_same.png"), Color.GREEN);
        // Doom already owns mono.ttf and mono(1).ttf, so the imported font has to go to
        // mono(2).ttf.
        write(new File(doom, "Fonts/mono.ttf"), "doom font");
        write(new File(doom, "Fonts/mono(1).ttf"), "doom font 1");
        write(new File(doom, "fonts.xml"), fonts);
        // In Keen's layout, fire clashes by name, twin uses an image identical to Doom's, and the
        // combo magic runs fire plus a widget named gone that exists nowhere.
        write(new File(keen, "layouts.xml"), layout(
                widget("key", "KeyWidget", "fire", 10, "<text><name>t1</name><text>Fire</text><font>mono.ttf</font></text>" + fire)
                + widget("key", "KeyWidget", "twin", 40, "<text><name>t2</name><text>Twin</text></text><bitmap><name>b2</name><resourceName>user_same.png</resourceName></bitmap>")
                + widget("combo", "Combo", "magic", 70, "<text><name>t3</name><text>Magic</text></text><actions class=\"java.util.ArrayList\"><ComboAction class=\"fentenix.layout.widgets.WidgetExecComboAction\">"
                        + "<name>a1</name><widgetsID class=\"java.util.ArrayList\"><string>fire</string><string>gone</string></widgetsID></ComboAction></actions>")));
        // A different colour from Doom's blue, so the two user_fire.png files differ in bytes; the
        // green ones are identical.
        png(new File(keen, "Images/user_fire.png"), Color.RED);
        png(new File(keen, "Images/user_same.png"), Color.GREEN);
        write(new File(keen, "Fonts/mono.ttf"), "keen font");
        write(new File(keen, "fonts.xml"), fonts);
        d.startGame("Doom");

        d.key(KeyEvent.KEYCODE_MENU);
        d.pick("genset_menu_import_widgets");
        d.tap("Keen");
        d.tap(-1000);
        d.tap(R.id.image_viewer_take);
        // magic showing up in the current layout marks the end of the import.
        assertTrue(d.waitFor(() -> EmuManager.findWidgetByName("magic") != null));

        // The combo's first remaining target is whatever name the imported fire received.
        String newName = ((WidgetExecComboAction) ((Combo) EmuManager.findWidgetByName("magic")).actions.get(0)).widgetsID.get(0);
        assertEquals("the combo runs the imported fire, the missing one is dropped", 1,
                ((WidgetExecComboAction) ((Combo) EmuManager.findWidgetByName("magic")).actions.get(0)).widgetsID.size());
        assertNotEquals("fire", newName);
        Widget imported = EmuManager.findWidgetByName(newName);
        assertEquals("user_fire(1).png", imported.getBitmapName());
        assertEquals("user_fire.png", EmuManager.findWidgetByName("fire").getBitmapName());
        // The imported picture is copied byte for byte under the next free name, user_fire(1).png.
        assertArrayEquals(bytes(new File(keen, "Images/user_fire.png")), bytes(new File(doom, "Images/user_fire(1).png")));
        assertFalse("Doom's own picture stays", Arrays.equals(bytes(new File(keen, "Images/user_fire.png")), bytes(new File(doom, "Images/user_fire.png"))));
        // An identical picture is reused by name, and no numbered copy is written.
        assertEquals("an identical picture is shared", "user_same.png", EmuManager.findWidgetByName("twin").getBitmapName());
        assertFalse(new File(doom, "Images/user_same(1).png").exists());

        // mono.ttf and mono(1).ttf are both taken, so the font is numbered (2); the label's font
        // reference follows the new file name.
        assertEquals("mono(2).ttf", imported.getTextData().getFont());
        assertEquals("doom font", read(new File(doom, "Fonts/mono.ttf")));
        assertEquals("Doom's own mono(1).ttf stays", "doom font 1", read(new File(doom, "Fonts/mono(1).ttf")));
        assertEquals("keen font", read(new File(doom, "Fonts/mono(2).ttf")));
        assertTrue(ExternalFonts.hasFont("mono(2).ttf"));
    }

    /** The highest alpha of a bitmap's pixels. */
    private static int maxAlpha(Bitmap b) {
        // Stays 0 for a fully transparent bitmap.
        int max = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                max = Math.max(max, Color.alpha(b.getPixel(x, y)));
        return max;
    }

    @Test
    public void aLabelWithoutItsFontIsDrawnInTheDefaultOneAndANewColourKeepsItsTransparency() throws Exception {
        d = AppDriver.launch().finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        d.startGame("Doom");
        // The font is registered in memory with the monospace typeface; no file is written for it.
        ExternalFontItem mono = new ExternalFontItem("Mono");
        mono.fileName = "mono.ttf";
        mono.typeface = Typeface.MONOSPACE;
        ExternalFonts.addFont(mono);
        TextControl label = addWidget(EmuManager.current.layers.get(0), WidgetType.key, 20, 20, 200, 100).getTextData();
        label.setText("Wii");
        label.setPosition(0, 0, 200, 100);
        label.update();
        // Drawn in the default font; each later bitmap is compared against it.
        Bitmap plain = label.generateBitmap();

        label.setFont("mono.ttf");
        label.update();
        assertFalse(label.generateBitmap().sameAs(plain));
        label.setFont(null);
        label.update();
        assertTrue("font back to none", label.generateBitmap().sameAs(plain));
        label.setFont("mono.ttf");
        label.update();
        // Switching from a loaded font to an unknown file must give the default rendering again,
        // not keep mono.
        label.setFont("gone.ttf");
        label.update();
        assertTrue("a font that is not there", label.generateBitmap().sameAs(plain));

        // Transparency is set before the colour; the assertion requires the new colour to keep it,
        // so the alpha must stay between 1 and 100.
        label.setTransparency(100);
        label.setTextColor(Color.RED);
        label.update();
        int alpha = maxAlpha(label.generateBitmap());
        assertTrue("alpha " + alpha, alpha > 0 && alpha <= 100);

        // a larger font grows the label from its own top, not from the widget's place on screen
        label.setPosition(0, 0, 200, 10);
        label.setTextSize(40);
        label.setFont("mono.ttf");
        label.update();
        assertFalse("bottom " + label.getBottom(), label.containsPoint(1, label.getHeight() + 10));
    }

    /** The rightmost column holding ink in rows y0 to y1. */
    private static int inkEnd(Bitmap b, int y0, int y1) {
        // Stays -1 when the rows hold no ink.
        int end = -1;
        for (int y = y0; y <= y1; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) > 0) end = Math.max(end, x);
        return end;
    }

    @Test
    public void theLastLineOfAWrappedRightAlignedLabelEndsWhereTheOthersDo() {
        d = AppDriver.launch().finishWelcome();
        d.addGame("Doom", "DOOM/DOOM.EXE");
        d.startGame("Doom");
        TextControl label = addWidget(EmuManager.current.layers.get(0), WidgetType.key, 20, 20, 200, 100).getTextData();
        label.setText("ab ab");
        label.setTextAlign(Align.right);
        // A width of 24 px is expected to wrap "ab ab" onto two lines.
        label.setPosition(0, 0, 24, 100);
        label.update();
        Bitmap b = label.generateBitmap();
        // First and last rows with any ink, found by testing one row at a time.
        int first = -1, last = -1;
        for (int y = 0; y < b.getHeight(); y++)
            if (inkEnd(b, y, y) >= 0) { if (first < 0) first = y; last = y; }
        // Splits the inked rows into two halves, one per line. For example, rows 3 to 20 give mid
        // 11, so rows 3–11 are compared with rows 12–20 by their rightmost ink.
        int mid = (first + last) / 2;
        assertEquals(first + ".." + last, inkEnd(b, first, mid), inkEnd(b, mid + 1, last));
    }
}
