/*
 * Shifts the emulator picture by finger drags during a ScreenDesign session. Each move adds the
 * finger's travel to EmuVideo's pixel shift, turns that shift into a percentage of the emulation
 * view, stores it in the EmuConfig fields for the current orientation, and redraws. Releasing
 * Back, or closing the mode while the design toolbar is still up, calls ScreenDesign.rollback.
 * Each frame draws the picture, the current layout and the design overlay, in that order.
 */
package fentenix.gui_modes;

import android.view.KeyEvent;
import android.view.MotionEvent;

import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.ScreenDesign;
import fentenix.graphics.opengl.GLTexture;

/**
 * The mode of a ScreenDesign session: a finger shifts the picture, which is kept live in
 * EmuVideo and, as a percentage of the view, in EmuConfig for the current orientation. Back
 * cancels the session.
 */
public class AspectMode extends BaseMode {
    /**
     * Finger position at the previous event, so each move adds only its own travel to the shift
     * the picture already has.
     */
    private float lastX, lastY;

    @Override
    public boolean onTouch(MotionEvent event) {
        int i = getIndex(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(i);
                lastY = event.getY(i);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(i), y = event.getY(i);
                // Example: lastX 100, x 112 adds 12 px to the horizontal shift.
                EmuVideo.sceneShiftX += x - lastX;
                EmuVideo.sceneShiftY += y - lastY;
                lastX = x;
                lastY = y;

                // Example: a 48 px shift on a 960 px wide view gives 5.0 percent.
                EmuVideo.percVideoSceneShiftX = EmuVideo.sceneShiftX * 100.0 / Screen.emuWidth;
                EmuVideo.percVideoSceneShiftY = EmuVideo.sceneShiftY * 100.0 / Screen.emuHeight;
                // Landscape and portrait keep separate shifts, so only the current orientation's
                // pair is overwritten.
                if (Screen.isEmuLandscape()) {
                    EmuConfig.percVideoSceneShiftX = EmuVideo.percVideoSceneShiftX;
                    EmuConfig.percVideoSceneShiftY = EmuVideo.percVideoSceneShiftY;
                } else {
                    EmuConfig.percVideoScenePShiftX = EmuVideo.percVideoSceneShiftX;
                    EmuConfig.percVideoScenePShiftY = EmuVideo.percVideoSceneShiftY;
                }
                EmuVideo.redraw(true);
                break;
        }
        return true;
    }

    @Override
    public boolean onKey(int keyCode, boolean down, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        // Only the release acts, but the down is also reported as taken so neither half reaches
        // the activity.
        if (!down)
            ScreenDesign.rollback();
        return true;
    }

    /**
     * Closing the mode while a session is open cancels the session.
     */
    @Override
    public void close() {
        super.close();
        if (ScreenDesign.getToolBarView() != null)
            ScreenDesign.rollback();
    }

    @Override
    public void draw(GLTexture texture, boolean force) {
        // The design overlay is drawn last so it stays above the picture and the widgets.
        texture.draw();
        EmuManager.current.draw();
        ScreenDesign.draw();
    }

    @Override
    public Mode code() {
        return Mode.aspect;
    }
}
