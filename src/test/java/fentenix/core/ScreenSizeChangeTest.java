package fentenix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralrolia.magicbox.DesignDriver.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fentenix.Global;
import fentenix.R;
import fentenix.graphics.controls.TextControl;
import fentenix.gui_modes.ModeManager;
import fentenix.layout.Layer;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import ralrolia.magicbox.AppDriver;

/**
 * A new size of the game view (a rotation, another screen): widgets are placed from the
 * percentages kept for landscape and portrait; the boundary and find-point modes keep their
 * place in the view; a surface resize still pending when the screen is released is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSizeChangeTest {

    private static void assertBox(Widget w, float left, float top, float width, float height) {
        assertArrayEquals(new float[] {left, top, width, height},
                new float[] {w.getLeft(), w.getTop(), w.getWidth(), w.getHeight()}, 0.5f);
    }

    @Test
    public void widgetsTurnWithTheScreenAndOverlayModesKeepTheirPlace() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);
        Widget w = addWidget(layer, WidgetType.key, 181, 270, 100, 101);

        // portrait 320x470 to landscape 470x320: the box turned a quarter turn
        EmuManager.onGameScreenSizeChange(470, 320);
        assertBox(w, 270, 39, 101, 100);

        // moved down one pixel in landscape, then back to portrait
        tap(d, 300, 80);
        level(d, 1);
        d.tap(R.id.mt_lvl1_button_21);
        EmuManager.onGameScreenSizeChange(320, 470);
        assertBox(w, 180, 270, 100, 101);

        // a screen twice the size
        EmuManager.onGameScreenSizeChange(640, 940);
        assertBox(w, 360, 540, 200, 202);

        // a rectangle and a point picked on it keep their place in the view
        toggleDesign(d);
        final float[] result = new float[4];
        ModeManager.closeMode();
        ModeManager.startBoundaryMode(1, 64, 94, 128, 188, (l, t, r, b) -> {
            result[0] = l; result[1] = t; result[2] = r; result[3] = b;
        });
        EmuManager.onGameScreenSizeChange(320, 470);
        backOnGame(d);
        assertArrayEquals(new float[] {32, 47, 64, 94}, result, 0.01f);

        ModeManager.startFindPointMode(32, 47, (x, y) -> {
            result[0] = x; result[1] = y;
        });
        EmuManager.onGameScreenSizeChange(640, 940);
        backOnGame(d);
        assertEquals(64, result[0], 0.01);
        assertEquals(94, result[1], 0.01);
        d.endGame();
    }

    @Test
    public void surfaceResizePostedBeforeReleaseDoesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        SurfaceView video = new SurfaceView(activity);
        root.addView(video);
        activity.setContentView(root);
        SystemUiModes.isImmersiveMode = true;
        SystemUiModes.isImmersiveModeBlocked = false;
        SystemUiModes.avoidCutoutInImmersive = false;
        try {
            SystemUiModes.init(activity, root, video.getHolder());
            ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder().build());
            SystemUiModes.release();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            SystemUiModes.isImmersiveMode = false;
            SystemUiModes.avoidCutoutInImmersive = true;
        }
    }

    /** The rows (y) of a bitmap that hold ink: the first and the last. */
    private static int[] inkRows(Bitmap b) {
        int first = -1, last = -1;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    if (first < 0) first = y;
                    last = y;
                }
        return new int[] {first, last};
    }

    @Test
    public void anImageAndARightAlignedLabelMadeInPortraitTurnWithTheScreen() throws Exception {
        AppDriver d = startGame();
        File wide = new File(Global.currentGameImagesPath, "user_wide.png");
        wide.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(wide)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Widget w = addWidget(EmuManager.current.layers.get(0), WidgetType.key, 100, 100, 100, 100);
        w.setBitmap("user_wide.png");
        w.setText("ab");
        EmuManager.onGameScreenSizeChange(470, 320);

        // the wide image turned a quarter turn stands upright
        Bitmap image = w.getBitmap().generateBitmap(true);
        assertTrue(image.getWidth() + "x" + image.getHeight(), image.getHeight() > image.getWidth());

        // the label runs along the 100 px side, right-aligned: its ink reaches one end of it
        TextControl label = w.getTextData();
        label.setTextAlign(Align.right);
        label.setPosition(0, 0, 40, 100);
        label.update();
        int[] rows = inkRows(label.generateBitmap());
        assertTrue(rows[0] + ".." + rows[1], rows[0] >= 0 && (rows[0] < 5 || rows[1] > 94));
        d.endGame();
    }
}
