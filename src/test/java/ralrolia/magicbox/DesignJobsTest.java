package ralrolia.magicbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ralrolia.magicbox.DesignDriver.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentenix.core.Align;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.VideoScaleMode;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;
import fentenix.layout.Layer;
import fentenix.layout.LayerMenu;
import fentenix.layout.Layout;
import fentenix.layout.widgets.KeyWidget;
import fentenix.layout.widgets.Widget;

/**
 * The design jobs D1-D5 as a user runs them in a started game.
 */
@RunWith(RobolectricTestRunner.class)
public class DesignJobsTest {

    @Test
    public void d1DesignedKeyWidgetIsSavedAndPlaysInTheNextStart() {
        AppDriver d = startInDesign();
        Layer layer = EmuManager.current.layers.get(0);

        // a long press on empty space offers the widget types; a key widget appears 50 px up-left
        longPress(d, 200, 300);
        d.tap("widget_name_key");
        KeyWidget key = (KeyWidget) layer.widgets.get(0);
        assertEquals(150, key.getLeft(), 0.5);

        // a tap selects it and shows the mode toolbar; held, it is dragged 30,20
        tap(d, 200, 300);
        level(d, 1);
        assertNotNull(d.byId(R.id.mt_lvl1_button_12));
        down(200, 300);
        hold(700);
        move(230, 320);
        up(230, 320);
        d.idle();
        assertEquals(180, key.getLeft(), 0.5);
        assertEquals(270, key.getTop(), 0.5);

        // the arrows move by one pixel, or resize after the move/resize switch
        d.tap(R.id.mt_lvl1_button_12);
        d.tap(R.id.mt_lvl1_button_11_move);
        d.tap(R.id.mt_lvl1_button_21);
        assertEquals(181, key.getLeft(), 0.5);
        assertEquals(101, key.getHeight(), 0.5);

        // the handle on its bottom-right corner (281,371) resizes it
        frame();
        down(285, 375);
        move(305, 395);
        up(305, 395);
        assertEquals(120, key.getWidth(), 0.5);
        assertEquals(121, key.getHeight(), 0.5);

        // a double tap opens the options: its key is picked from the key list
        tap(d, 230, 320);
        tap(d, 230, 320);
        d.tap("common_choose");
        d.tap("Esc");
        d.tap(R.id.confirm);
        assertEquals(KeyEvent.KEYCODE_ESCAPE, key.key.keyCode);

        // leaving design mode saves layouts.xml
        toggleDesign(d);
        assertTrue(layoutsXml().contains("<keyCode>111</keyCode>"));

        // the next start shows it where it was left, and a tap on it sends Esc
        restartGame(d);
        Widget again = EmuManager.current.layers.get(0).widgets.get(0);
        assertEquals(181, again.getLeft(), 0.5);
        assertEquals(121, again.getHeight(), 0.5);
        long mark = AppDriver.coreLogMark();
        tap(d, 231, 321);
        assertTrue(d.waitFor(() -> AppDriver.coreLogSince(mark).size() >= 2));
        assertEquals(Arrays.asList("sendNativeKey 1 111 1 0 0 0", "sendNativeKey 1 111 0 0 0 0"), AppDriver.coreLogSince(mark));
        d.endGame();
    }

    @Test
    public void d2LayerMenuEditsTheLayersSavedWithTheLayout() {
        AppDriver d = startInDesign();
        Layout layout = EmuManager.current;
        LayerMenu menu = ModeManager.getDesignMode().layersMenu;

        // add: a new layer above the chosen one becomes the one edited
        d.tap(R.id.add);
        Layer added = layout.layers.get(1);
        assertEquals(added, ModeManager.getDesignMode().currentLayer);

        // its settings: title and modal; the icon copies its ID
        d.tap(item(d, "common_new_layer").findViewById(R.id.edit));
        d.type(R.id.titlevalue, "Top");
        d.tap(R.id.modal);
        d.tap(R.id.dialog_theme_image);
        d.tap(R.id.confirm);
        ClipboardManager clip = (ClipboardManager) d.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(added.name, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Top", added.title);
        assertTrue(added.isModal);

        // the eye hides "Layer 1" while the menu is open
        Layer first = layout.layers.get(0);
        d.tap(item(d, "Layer 1").findViewById(R.id.visible));
        assertFalse(first.isVisible);

        // dragged from the first place (topmost layer) to the second, "Top" goes below "Layer 1"
        View list = (View) item(d, "Top").getParent().getParent();
        touchView(list, MotionEvent.ACTION_DOWN, 50, 20);
        hold(800);
        touchView(list, MotionEvent.ACTION_MOVE, 50, 70);
        touchView(list, MotionEvent.ACTION_UP, 50, 70);
        d.idle();
        assertEquals(Arrays.asList("Top", "Layer 1", ""), titles(layout));

        // another new layer, deleted again: the layer below it is the one edited
        d.tap(R.id.add);
        d.tap(item(d, "common_new_layer").findViewById(R.id.delete));
        assertEquals(Arrays.asList("Top", "Layer 1", ""), titles(layout));
        assertEquals(added, ModeManager.getDesignMode().currentLayer);

        // to the other side, then minimised
        d.tap(R.id.toLeft);
        d.tap(R.id.slideLeft);
        assertEquals(Align.left, menu.getAlign());
        assertTrue(menu.isMinimized());

        // leaving saves the layers; the eye's change ends with the menu
        toggleDesign(d);
        assertTrue(first.isVisible);
        String xml = layoutsXml();
        assertTrue(xml.indexOf("<title>Top</title>") < xml.indexOf("<title>Layer 1</title>"));
        assertTrue(xml.contains("<modal>true</modal>"));

        // the menu comes back minimised on the left
        toggleDesign(d);
        assertTrue(ModeManager.getDesignMode().layersMenu.isMinimized());
        assertEquals(Align.left, ModeManager.getDesignMode().layersMenu.getAlign());
        d.endGame();
    }

    @Test
    public void d3ScreenAdjustConfirmKeepsAndCancelRollsBack() {
        AppDriver d = startGame();

        // custom size: width and height one step up each; a finger shifts the picture, reset puts it back
        backOnGame(d);
        d.tap("genset_menu_screen_adjust");
        assertEquals(Mode.aspect, EmuManager.mode);
        for (int i = 0; i < 3; i++)
            d.tap(R.id.screen_design_mode_plus);
        d.tap(R.id.screen_design_scale_plus);
        d.tap(R.id.screen_design_dimen_switch);
        d.tap(R.id.screen_design_scale_plus);
        down(100, 100);
        move(132, 147);
        up(132, 147);
        assertEquals(10, EmuConfig.percVideoScenePShiftX, 0.01);
        assertEquals(10, EmuConfig.percVideoScenePShiftY, 0.01);
        d.tap(R.id.screen_design_reset);
        assertEquals(0, EmuConfig.percVideoScenePShiftX, 0.01);

        // confirm: back to play, kept in the game's config
        d.tap(R.id.screen_design_confirm);
        assertEquals(Mode.play, EmuManager.mode);
        String xml = layoutsXml();
        assertTrue(xml.contains("<videoScaleP>custom</videoScaleP>"));
        assertTrue(xml.contains("<scaleWidthP>101</scaleWidthP>"));
        assertTrue(xml.contains("<scaleHeightP>101</scaleHeightP>"));
        assertTrue(xml.contains("<percVideoScenePShiftX>0.0</percVideoScenePShiftX>"));

        // a second session: full screen and a smaller scale, cancelled
        backOnGame(d);
        d.tap("genset_menu_screen_adjust");
        d.tap(R.id.screen_design_mode_minus);
        d.tap(R.id.screen_design_scale_minus);
        assertEquals(VideoScaleMode.fullscreen, EmuVideo.videoScale);
        d.tap(R.id.screen_design_cancel);
        assertEquals(VideoScaleMode.custom, EmuConfig.videoScaleP);
        assertEquals(VideoScaleMode.custom, EmuVideo.videoScale);
        assertEquals(100, EmuConfig.scaleFactorP);
        assertEquals(101, EmuVideo.scaleWidth);
        assertEquals(xml, layoutsXml());
        d.endGame();
    }

    @Test
    public void d4ZoomWidgetPansAndZoomsUntilTappedAgain() {
        AppDriver d = startInDesign();
        longPress(d, 200, 300);
        pick(d, "widget_name_zoom");
        toggleDesign(d);

        // a tap on the zoom widget starts zoom mode
        tap(d, 200, 300);
        assertEquals(Mode.zoom, EmuManager.mode);

        // one finger pans the picture
        float x = EmuVideo.sceneShiftX, y = EmuVideo.sceneShiftY;
        down(50, 50);
        long t = System.currentTimeMillis();
        d.waitFor(() -> System.currentTimeMillis() - t > 60);
        move(80, 90);
        assertEquals(x + 30, EmuVideo.sceneShiftX, 0.01);
        assertEquals(y + 40, EmuVideo.sceneShiftY, 0.01);

        // a second finger spreading away zooms in one step
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 80, 90, 200, 150);
        touch(MotionEvent.ACTION_MOVE, 0, 60, 70, 220, 190);
        assertEquals(1.05, EmuVideo.getSceneZoomValue(), 0.001);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 60, 70, 220, 190);
        up(60, 70);

        // a cancel with both fingers down ends both: the next finger pans alone
        down(60, 70);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 60, 70, 220, 190);
        touch(MotionEvent.ACTION_CANCEL, 0, 60, 70, 220, 190);
        down(50, 50);
        long t2 = System.currentTimeMillis();
        d.waitFor(() -> System.currentTimeMillis() - t2 > 160);
        x = EmuVideo.sceneShiftX;
        move(80, 90);
        assertEquals(x + 30, EmuVideo.sceneShiftX, 0.01);
        up(80, 90);

        // a third finger takes over from the second: the second's lift leaves the pinch to the others
        down(50, 50);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 50, 100, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN, 2, 50, 50, 100, 100, 150, 150);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 50, 50, 100, 100, 150, 150);
        long t3 = System.currentTimeMillis();
        d.waitFor(() -> System.currentTimeMillis() - t3 > 60);
        float zoom = EmuVideo.getSceneZoomValue();
        touch(MotionEvent.ACTION_MOVE, 0, new int[]{0, 2}, 30, 30, 170, 170);
        assertEquals(zoom + 0.05, EmuVideo.getSceneZoomValue(), 0.001);
        touch(MotionEvent.ACTION_POINTER_UP, 1, new int[]{0, 2}, 30, 30, 170, 170);
        up(30, 30);

        // the release of the next tap on the widget ends it
        tap(d, 200, 300);
        assertEquals(Mode.play, EmuManager.mode);
        d.endGame();
    }

    @Test
    public void d5BoundaryAndFindPointModesHandTheirResultToTheListener() {
        AppDriver d = startGame();
        final float[] result = new float[4];

        // boundary: the arrows move, after the switch they resize; a finger drags; Back finishes
        ModeManager.closeMode();
        ModeManager.startBoundaryMode(3, 10, 20, 110, 70, new ModeManager.OnBoundaryModeListener() {
            @Override
            public void onFinish(float l, float t, float r, float b) {
                result[0] = l; result[1] = t; result[2] = r; result[3] = b;
                ModeManager.startPlayMode();
            }
        });
        d.idle();
        d.tap(R.id.mt_lvl1_button_12);
        d.tap(R.id.mt_lvl1_button_11_move);
        d.tap(R.id.mt_lvl1_button_21);
        d.tap(R.id.mt_lvl1_button_10);
        down(50, 50);
        move(60, 45);
        up(60, 45);
        backOnGame(d);
        assertArrayEquals(new float[] {21, 15, 120, 66}, result, 0.01f);
        assertEquals(Mode.play, EmuManager.mode);
        assertNull(d.byId(R.id.mt_lvl1_button_12));

        // find point: a finger puts the point, an arrow moves it
        ModeManager.closeMode();
        ModeManager.startFindPointMode(40, 50, new ModeManager.OnFindPointModeListener() {
            @Override
            public void onFinish(float x, float y) {
                result[0] = x; result[1] = y;
                ModeManager.startPlayMode();
            }
        });
        d.idle();
        tap(d, 100, 120);
        d.tap(R.id.mt_lvl1_button_01);
        backOnGame(d);
        assertEquals(100, result[0], 0.01);
        assertEquals(119, result[1], 0.01);
        assertEquals(Mode.play, EmuManager.mode);
        d.endGame();
    }

    /** The layer menu's item that shows this title. */
    private static View item(AppDriver d, String title) {
        return (View) d.byText(title).getParent();
    }

    private static List<String> titles(Layout layout) {
        List<String> titles = new ArrayList<String>();
        for (Layer l : layout.layers)
            titles.add(l.title);
        return titles;
    }
}
