/*
 * Floating, draggable popup that edits the emulator's video scaling while the screen is being
 * designed. Every control goes through private accessors that pick the landscape or portrait field
 * of EmuConfig from Screen.isEmuLandscape(). The setters also copy the value into EmuVideo, then
 * setScaleValue refreshes the label and seek bar and EmuVideo.redraw(true) repaints. In custom
 * mode the seek bar and buttons edit width or height, as chosen by customActiveWidth; in the other
 * modes they edit one scale factor from 0 to 100. Confirm and cancel hand off to ScreenDesign, and
 * dragging stores the window position in lastX/lastY.
 */
package fentenix.graphics;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import fentenix.CrossSettings;
import fentenix.R;
import fentenix.controls.HelpViewer;
import fentenix.core.EmuConfig;
import fentenix.core.Screen;
import fentenix.locales.Localization;

class ScreenDesignToolbar extends PopupWindow {

    /**
     * Screen position written on every drag move; they start at -1 and, being static, persist
     * across toolbar instances.
     */
    public static int lastX = -1;
    public static int lastY = -1;

    /**
     * Held so the touch listener can move the popup, because inside that anonymous class "this" is
     * the listener, not the window.
     */
    private PopupWindow window;

    /**
     * Upper bound in percent for custom width and height; it is both the seek bar maximum in
     * custom mode and the limit for the plus button.
     */
    final int CUSTOM_MAX = 400;

    /**
     * True while custom mode edits width, false for height; flipped by the dimension switch or a
     * tap on the scale label, and kept static so the choice persists across instances.
     */
    public static boolean customActiveWidth = true;

    private TextView aspectModeTitle;
    private ImageButton modeMinus;
    private TextView modeValue;
    private ImageButton modePlus;
    private SeekBar scaleSeek;
    private TextView scaleValue;
    private ImageButton scaleMinus;
    private ImageButton scalePlus;
    private ImageButton butConfirm;
    private ImageButton butCancel;
    private ImageButton butReset;
    private ImageView switchDimen;

    public ScreenDesignToolbar(View view) {

        // The popup sizes itself to the inflated toolbar layout.
        super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        window = this;

        aspectModeTitle = (TextView)view.findViewById(R.id.screen_design_mode_aspect_title);
        modeMinus = (ImageButton)view.findViewById(R.id.screen_design_mode_minus);
        modePlus = (ImageButton)view.findViewById(R.id.screen_design_mode_plus);
        scaleMinus = (ImageButton)view.findViewById(R.id.screen_design_scale_minus);
        scalePlus = (ImageButton)view.findViewById(R.id.screen_design_scale_plus);
        butConfirm = (ImageButton)view.findViewById(R.id.screen_design_confirm);
        butCancel = (ImageButton)view.findViewById(R.id.screen_design_cancel);
        butReset = (ImageButton)view.findViewById(R.id.screen_design_reset);
        switchDimen = (ImageView)view.findViewById(R.id.screen_design_dimen_switch);

        // initialize
        aspectModeTitle.setText(Localization.getString("aspect_aspect_mode_title"));

        // define click listener
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves every button, so the view id selects the action.
                int vid = v.getId();
                if (vid == R.id.screen_design_help) {
                    HelpViewer hv = new HelpViewer("common_help", null, "help/tips/ingame/general-settings/resize.html", CrossSettings.showInGameHelp, true, false);
                    hv.hideNavigationPanel();
                    hv.show();
                    return;
                } else if (vid == R.id.screen_design_mode_minus) {
                    minusMode();
                    return;
                } else if (vid == R.id.screen_design_mode_plus) {
                    plusMode();
                    return;
                } else if (vid == R.id.screen_design_scale_minus) {
                    // Custom mode decrements only while the value is above 0, so width and height
                    // never go negative; setScaleValue also moves the seek bar.
                    if (getVideoScaleMode() == VideoScaleMode.custom) {
                        if (customActiveWidth) {
                            if (getScaleWidth() > 0) {
                                decScaleWidth();
                                setScaleValue();
                                EmuVideo.redraw(true);
                            }
                        } else {
                            if (getScaleHeight() > 0) {
                                decScaleHeight();
                                setScaleValue();
                                EmuVideo.redraw(true);
                            }
                        }
                    } else {
                        // Same floor for the plain scale factor; the setProgress call has fromUser
                        // false, so onProgressChanged ignores it.
                        if (getScaleFactor()>0) {
                            decScaleFactor();
                            scaleSeek.setProgress(getScaleFactor());
                            setScaleValue();
                            EmuVideo.redraw(true);
                        }
                    }
                } else if (vid == R.id.screen_design_scale_plus) {
                    if (getVideoScaleMode() == VideoScaleMode.custom) {
                        if (customActiveWidth) {
                            // Stops at CUSTOM_MAX, so a width of 400 is not raised further and
                            // stays within the seek bar range.
                            if (getScaleWidth() < CUSTOM_MAX) {
                                incScaleWidth();
                                scaleSeek.setProgress(getScaleWidth());
                                setScaleValue();
                                EmuVideo.redraw(true);
                            }
                        } else {
                            if (getScaleHeight() < CUSTOM_MAX) {
                                incScaleHeight();
                                scaleSeek.setProgress(getScaleHeight());
                                setScaleValue();
                                EmuVideo.redraw(true);
                            }
                        }
                    } else {
                        // The ceiling of 100 matches the seek bar maximum set for the non-custom
                        // modes.
                        if (getScaleFactor()<100) {
                            incScaleFactor();
                            scaleSeek.setProgress(getScaleFactor());
                            setScaleValue();
                            EmuVideo.redraw(true);
                        }
                    }
                } else if (vid == R.id.screen_design_confirm) {
                    ScreenDesign.commit();
                } else if (vid == R.id.screen_design_cancel) {
                    ScreenDesign.rollback();
                } else if (vid == R.id.screen_design_reset) {
                    // Reset clears the pixel shift and the percent shift of the current
                    // orientation only; the other orientation's stored shift is left unchanged.
                    EmuVideo.sceneShiftX = 0;
                    EmuVideo.sceneShiftY = 0;
                    if (Screen.isEmuLandscape()) {
                        EmuConfig.percVideoSceneShiftX = 0;
                        EmuConfig.percVideoSceneShiftY = 0;
                    } else {
                        EmuConfig.percVideoScenePShiftX = 0;
                        EmuConfig.percVideoScenePShiftY = 0;
                    }
                    EmuVideo.redraw(true);
                } else if (vid == R.id.screen_design_dimen_switch || vid == R.id.screen_design_scale_value) {
                    if (getVideoScaleMode() == VideoScaleMode.custom) {
                        customActiveWidth = !customActiveWidth;
                        setScaleValue();
                    }
                }
            }
        };

        // set as listener
        view.findViewById(R.id.screen_design_help).setOnClickListener(clickListener);
        modeMinus.setOnClickListener(clickListener);
        modePlus.setOnClickListener(clickListener);
        scaleMinus.setOnClickListener(clickListener);
        scalePlus.setOnClickListener(clickListener);
        butConfirm.setOnClickListener(clickListener);
        butCancel.setOnClickListener(clickListener);
        butReset.setOnClickListener(clickListener);
        switchDimen.setOnClickListener(clickListener);

        // initialize values
        modeValue = (TextView)view.findViewById(R.id.screen_design_mode_value);
        scaleSeek = (SeekBar)view.findViewById(R.id.screen_design_scale_seekbar);
        // The seek bar maximum must be set before setScaleValue runs below, otherwise a custom
        // value above 100 would be clamped when the progress is set.
        switch (getVideoScaleMode()) {
            case fullscreen:
                modeValue.setText(Localization.getString("aspect_fullscreen"));
                scaleSeek.setMax(100);
                break;
            case fit_screen:
                modeValue.setText(Localization.getString("aspect_fitscreen"));
                scaleSeek.setMax(100);
                break;
            case original:
                modeValue.setText(Localization.getString("aspect_original"));
                scaleSeek.setMax(100);
                break;
            case custom:
                modeValue.setText(Localization.getString("aspect_custom"));
                scaleSeek.setMax(CUSTOM_MAX);
                break;
        }

        scaleValue = (TextView)view.findViewById(R.id.screen_design_scale_value);
        scaleValue.setOnClickListener(clickListener);
        // Needs both scaleValue and scaleSeek, so it runs only after both lookups.
        setScaleValue();

        scaleSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setScaleValue and the buttons call setProgress themselves; without this check
                // those updates would write the value back and redraw a second time.
                if (!fromUser) return;

                // The seek bar position is taken directly as the percent, e.g. progress 150 in
                // custom width mode sets width to 150.
                if (getVideoScaleMode() == VideoScaleMode.custom) {
                    if (customActiveWidth) {
                        setScaleWidth(progress);
                    } else
                        setScaleHeight(progress);
                } else
                    setScaleFactor(progress);

                setScaleValue();
                EmuVideo.redraw(true);
            }
        });

        // drag the toolbar and remember its position
        view.setOnTouchListener(new View.OnTouchListener() {
            // Offset of the finger inside the toolbar at ACTION_DOWN, so the grabbed point stays
            // under the finger while moving.
            private int dx = 0;
            private int dy = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        dx = (int) event.getX();
                        dy = (int) event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates minus the grab offset: grabbed at (30,10) with
                        // the finger at raw (500,300), the window moves to (470,290).
                        lastX = (int) event.getRawX() - dx;
                        lastY = (int) event.getRawY() - dy;
                        // Width and height of -1 keep the current size; true forces the update.
                        window.update(lastX, lastY, -1, -1, true);
                        break;

                }

                // Consuming every event keeps ACTION_MOVE events coming to this listener during
                // the drag.
                return true;
            }
        });

    }

    public View getView() {
        return getContentView();
    }

    /**
     * Reads the persisted custom width for the current orientation.
     */
    private int getScaleWidth() {
        return (Screen.isEmuLandscape() ? EmuConfig.scaleWidth : EmuConfig.scaleWidthP);
    }

    /**
     * Writes the live renderer value and the persisted value for the current orientation, keeping
     * both equal.
     */
    private void setScaleWidth(int value) {
        EmuVideo.scaleWidth = value;
        if (Screen.isEmuLandscape())
            EmuConfig.scaleWidth = value;
        else
            EmuConfig.scaleWidthP = value;
    }

    private void  setScaleHeight(int value) {
        EmuVideo.scaleHeight = value;
        if (Screen.isEmuLandscape())
            EmuConfig.scaleHeight = value;
        else
            EmuConfig.scaleHeightP = value;
    }

    /**
     * Pre-increments the config field, then copies the new value to EmuVideo; the decrement and
     * height variants below follow the same pattern.
     */
    private void incScaleWidth() {
        if (Screen.isEmuLandscape())
            EmuVideo.scaleWidth = ++EmuConfig.scaleWidth;
        else
            EmuVideo.scaleWidth = ++EmuConfig.scaleWidthP;
    }

    private void decScaleWidth() {
        if (Screen.isEmuLandscape())
            EmuVideo.scaleWidth = --EmuConfig.scaleWidth;
        else
            EmuVideo.scaleWidth = --EmuConfig.scaleWidthP;
    }

    private void incScaleHeight() {
        if (Screen.isEmuLandscape())
            EmuVideo.scaleHeight = ++EmuConfig.scaleHeight;
        else
            EmuVideo.scaleHeight = ++EmuConfig.scaleHeightP;
    }

    private void decScaleHeight() {
        if (Screen.isEmuLandscape())
            EmuVideo.scaleHeight = --EmuConfig.scaleHeight;
        else
            EmuVideo.scaleHeight = --EmuConfig.scaleHeightP;
    }

    private int getScaleHeight() {
        return (Screen.isEmuLandscape() ? EmuConfig.scaleHeight : EmuConfig.scaleHeightP);
    }

    /**
     * Mode comes from EmuConfig for the current orientation, not from EmuVideo, so a rotation
     * switches to that orientation's own mode.
     */
    private VideoScaleMode getVideoScaleMode() {
        return (Screen.isEmuLandscape() ? EmuConfig.videoScale : EmuConfig.videoScaleP);
    }

    private void setVideoScaleMode(VideoScaleMode videoScaleMode) {
        EmuVideo.videoScale = videoScaleMode;
        if (Screen.isEmuLandscape())
            EmuConfig.videoScale = videoScaleMode;
        else
            EmuConfig.videoScaleP = videoScaleMode;
    }

    /**
     * Returns the same fields as getScaleWidth and getScaleHeight.
     */
    private int getCustomScaleFactorWidth() {
        return (Screen.isEmuLandscape() ? EmuConfig.scaleWidth : EmuConfig.scaleWidthP);
    }

    private int getCustomScaleFactorHeight() {
        return (Screen.isEmuLandscape() ? EmuConfig.scaleHeight : EmuConfig.scaleHeightP);
    }

    private int getScaleFactor() {
        return (Screen.isEmuLandscape() ? EmuConfig.scaleFactor : EmuConfig.scaleFactorP);
    }

    /**
     * Like setScaleWidth, it keeps EmuVideo and the orientation's config field in step.
     */
    private void setScaleFactor(int scaleFactor) {
        EmuVideo.scaleFactor = scaleFactor;
        if (Screen.isEmuLandscape())
            EmuConfig.scaleFactor = scaleFactor;
        else
            EmuConfig.scaleFactorP = scaleFactor;
    }

    private void incScaleFactor() {
        if (Screen.isEmuLandscape())
            EmuVideo.scaleFactor = ++EmuConfig.scaleFactor;
        else
            EmuVideo.scaleFactor = ++EmuConfig.scaleFactorP;
    }

    private void decScaleFactor() {
        if (Screen.isEmuLandscape())
            EmuVideo.scaleFactor = --EmuConfig.scaleFactor;
        else
            EmuVideo.scaleFactor = --EmuConfig.scaleFactorP;
    }

    /**
     * Shows the edited quantity as "<localized label> <value>%", e.g. width 150 gives the width
     * label followed by "150%", and moves the seek bar to the same value.
     */
    private void setScaleValue() {
        if (getVideoScaleMode() == VideoScaleMode.custom) {
            if (customActiveWidth) {
                int val = getCustomScaleFactorWidth();
                scaleValue.setText(Localization.getString("common_width")+" "+val+"%");
                scaleSeek.setProgress(val);
            } else {
                int val = getCustomScaleFactorHeight();
                scaleValue.setText(Localization.getString("common_height")+" "+val+"%");
                scaleSeek.setProgress(val);
            }
        } else {
            scaleValue.setText(Localization.getString("common_scale")+" "+getScaleFactor()+"%");
            scaleSeek.setProgress(getScaleFactor());
        }
    }

    /**
     * Steps down custom → fullscreen → original → fit_screen; fit_screen has no case, so it stays
     * as it is at the bottom.
     */
    private void minusMode() {
        switch (getVideoScaleMode()) {
            case original:
                setVideoScaleMode(VideoScaleMode.fit_screen);
                break;
            case fullscreen:
                setVideoScaleMode(VideoScaleMode.original);
                break;
            case custom:
                setVideoScaleMode(VideoScaleMode.fullscreen);
                break;
        }
        setVideoScaleValue();
        EmuVideo.redraw(true);
    }

    /**
     * Steps up fit_screen → original → fullscreen → custom; custom has no case, so it stays as it
     * is at the top.
     */
    private void plusMode() {
        switch (getVideoScaleMode()) {
            case fit_screen:
                setVideoScaleMode(VideoScaleMode.original);
                break;
            case original:
                setVideoScaleMode(VideoScaleMode.fullscreen);
                break;
            case fullscreen:
                setVideoScaleMode(VideoScaleMode.custom);
                break;
        }
        setVideoScaleValue();
        EmuVideo.redraw(true);
    }

    /**
     * Updates the mode label, seek bar range and dimension switch for the new mode; only
     * fullscreen and custom also refresh the scale label and seek position here.
     */
    private void setVideoScaleValue() {
        switch (getVideoScaleMode()) {
            case fullscreen:
                modeValue.setText(Localization.getString("aspect_fullscreen"));
                scaleSeek.setMax(100);
                setScaleValue();
                switchDimen.setVisibility(View.GONE);
                break;
            case fit_screen:
                modeValue.setText(Localization.getString("aspect_fitscreen"));
                scaleSeek.setMax(100);
                switchDimen.setVisibility(View.GONE);
                break;
            case original:
                modeValue.setText(Localization.getString("aspect_original"));
                scaleSeek.setMax(100);
                switchDimen.setVisibility(View.GONE);
                break;
            case custom:
                modeValue.setText(Localization.getString("aspect_custom"));
                // The maximum is raised before setScaleValue so that custom values between 101 and
                // 400 are not clamped.
                scaleSeek.setMax(CUSTOM_MAX);
                setScaleValue();
                switchDimen.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Rereads the orientation-specific values; setVideoScaleValue then sets the right seek bar
     * maximum and, for fullscreen and custom, repeats setScaleValue, so a value clamped by the old
     * maximum in the first call is put back.
     */
    public void onConfigurationChanged(Configuration config) {

        setScaleValue();

        setVideoScaleValue();
    }

}
