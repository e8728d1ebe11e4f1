/*
 * Runs an interactive screen-layout session over the emulator video, with all state held in static
 * fields. start snapshots the EmuConfig scale factor, width, height, video-scale mode and
 * scene-shift percentages for both orientations. It then switches to aspect mode, shows a toolbar
 * popup, creates the border rectangle and pauses emulation. The session ends with commit, which
 * keeps whatever edits reached EmuConfig, or rollback, which restores the snapshot first. Both end
 * in stop, which loads the current orientation's EmuConfig values into EmuVideo, restores the
 * prior mode and notifies the listener. Calling start again before stop overwrites the snapshot.
 */
package fentenix.graphics;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import fentenix.Global;
import fentenix.R;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.opengl.GLRectangle;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;

public class ScreenDesign {

    /**
     * Snapshot fields. The unsuffixed ones hold the landscape set and the P-suffixed ones the
     * portrait set, matching how stop chooses between them.
     */
    private static int bkpScaleFactor;
    private static int bkpScaleFactorP;

    private static int bkpScaleWidth;
    private static int bkpScaleWidthP;

    private static int bkpScaleHeight;
    private static int bkpScaleHeightP;

    private static VideoScaleMode bkpVideoScaleMode;
    private static VideoScaleMode bkpVideoScaleModeP;

    private static double bkpPercSceneShiftX;
    private static double bkpPercScenePShiftX;
    private static double bkpPercSceneShiftY;
    private static double bkpPercScenePShiftY;

    /**
     * Mode active before the session. stop restores it and uses it to decide whether to resume
     * emulation.
     */
    private static Mode bkpMode;

    private static ScreenDesignToolbar toolbar = null;

    /**
     * Non-null only between start and stop, and draw uses that as its on/off switch.
     */
    private static GLRectangle border;

    private static ScreenDesignEventListener event;
    public interface ScreenDesignEventListener {
        void onClose();
    }

    public static ScreenDesignToolbar getToolBar()
    {
        return toolbar;
    }

    public static void start(ScreenDesignEventListener event) {
        ScreenDesign.event = event;

        // Captured before ModeManager.startAspectMode runs, so stop returns to the mode that was
        // active before the session.
        bkpMode = EmuManager.mode;

        bkpScaleFactor = EmuConfig.scaleFactor;
        bkpScaleFactorP = EmuConfig.scaleFactorP;

        bkpScaleWidth = EmuConfig.scaleWidth;
        bkpScaleWidthP = EmuConfig.scaleWidthP;

        bkpScaleHeight = EmuConfig.scaleHeight;
        bkpScaleHeightP = EmuConfig.scaleHeightP;

        bkpVideoScaleMode = EmuConfig.videoScale;
        bkpVideoScaleModeP = EmuConfig.videoScaleP;

        bkpPercSceneShiftX = EmuConfig.percVideoSceneShiftX;
        bkpPercScenePShiftX = EmuConfig.percVideoScenePShiftX;

        bkpPercSceneShiftY = EmuConfig.percVideoSceneShiftY;
        bkpPercScenePShiftY = EmuConfig.percVideoScenePShiftY;

        ModeManager.startAspectMode();

        LayoutInflater layoutInflater =
                ( LayoutInflater )Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = layoutInflater.inflate(R.layout.screen_design, null);

        toolbar = new ScreenDesignToolbar(popupView);

        // A lastX of -1 means no position has been stored, so the popup is measured and centred.
        // For example, an emuWidth of 1280 and a measured width of 400 give lastX = 640 - 200 =
        // 440. Otherwise the stored position is reused.
        if (ScreenDesignToolbar.lastX==-1) {
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            ScreenDesignToolbar.lastX = (Screen.emuWidth >> 1) - (popupView.getMeasuredWidth() >> 1);
            ScreenDesignToolbar.lastY = (Screen.emuHeight >> 1) - (popupView.getMeasuredHeight() >> 1);
        }

        toolbar.showAtLocation(EmuVideo.surface,Gravity.TOP|Gravity.LEFT, ScreenDesignToolbar.lastX ,ScreenDesignToolbar.lastY);

        border = new GLRectangle();

        // Emulation stays paused while editing. stop resumes it only if the earlier mode was play.
        EmuManager.pause();

        EmuVideo.resetZoom();
        EmuVideo.redraw(true);
    }

    public static void stop() {

        // Only the current orientation's values are pushed into EmuVideo. The other set stays in
        // EmuConfig and is not applied here.
        if (Screen.isEmuLandscape()) {
            EmuVideo.scaleFactor = EmuConfig.scaleFactor;
            EmuVideo.videoScale = EmuConfig.videoScale;

            EmuVideo.scaleWidth = EmuConfig.scaleWidth;
            EmuVideo.scaleHeight = EmuConfig.scaleHeight;

            EmuVideo.percVideoSceneShiftX = EmuConfig.percVideoSceneShiftX;
            EmuVideo.percVideoSceneShiftY = EmuConfig.percVideoSceneShiftY;
        } else {
            EmuVideo.scaleFactor = EmuConfig.scaleFactorP;
            EmuVideo.videoScale = EmuConfig.videoScaleP;

            EmuVideo.scaleWidth = EmuConfig.scaleWidthP;
            EmuVideo.scaleHeight = EmuConfig.scaleHeightP;

            EmuVideo.percVideoSceneShiftX = EmuConfig.percVideoScenePShiftX;
            EmuVideo.percVideoSceneShiftY = EmuConfig.percVideoScenePShiftY;
        }

        EmuVideo.recalculateSceneShift = true;

        // Clearing the border turns draw into a no-op from here on.
        border = null;

        ModeManager.setMode(bkpMode);

        // Any earlier mode other than play leaves emulation paused after the session.
        if (bkpMode==Mode.play)
            EmuManager.unPause();

        if (toolbar != null) {
            toolbar.dismiss();
            toolbar = null;
        }

        // The listener runs after the toolbar is dismissed. The event field is not cleared, so it
        // stays set after the session.
        if (event != null) {
            event.onClose();
        }

        EmuVideo.redraw(true);
    }

    public static void onConfigurationChanged (Configuration newConfig) {
        if (toolbar != null) {
            toolbar.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Restores all twelve snapshot values into EmuConfig and then lets stop apply them to
     * EmuVideo. start must have run first, otherwise the snapshot fields still hold their defaults
     * of zero and null.
     */
    public static void rollback() {

        EmuConfig.scaleFactor  = bkpScaleFactor;
        EmuConfig.scaleFactorP  = bkpScaleFactorP;

        EmuConfig.scaleWidth  = bkpScaleWidth;
        EmuConfig.scaleWidthP  = bkpScaleWidthP;

        EmuConfig.scaleHeight  = bkpScaleHeight;
        EmuConfig.scaleHeightP  = bkpScaleHeightP;

        EmuConfig.videoScale = bkpVideoScaleMode;
        EmuConfig.videoScaleP = bkpVideoScaleModeP;

        EmuConfig.percVideoSceneShiftX = bkpPercSceneShiftX;
        EmuConfig.percVideoScenePShiftX = bkpPercScenePShiftX;

        EmuConfig.percVideoSceneShiftY = bkpPercSceneShiftY;
        EmuConfig.percVideoScenePShiftY = bkpPercScenePShiftY;

        stop();

    }

    /**
     * The edited EmuConfig values are left as they are, so stop applies them directly.
     */
    public static void commit() {
        stop();
    }

    /**
     * Outlines EmuVideo's current screen rectangle in blue on every call, so the frame follows
     * layout edits as they happen.
     */
    public static void draw() {
        if (border == null)
            return;

        border.set(Color.BLUE, EmuVideo.getScreenRect().left,EmuVideo.getScreenRect().top, EmuVideo.getScreenRect().width(), EmuVideo.getScreenRect().height());
        border.draw();
    }

    public static View getToolBarView()
    {
        // Returns null when no session is open.
        return (toolbar != null) ? toolbar.getView() : null;
    }
}
