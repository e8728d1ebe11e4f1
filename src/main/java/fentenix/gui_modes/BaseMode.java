package fentenix.gui_modes;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import fentenix.Global;
import fentenix.core.Theme;
import fentenix.graphics.opengl.GLTexture;

/**
 * A GUI mode: ModeManager keeps one of each and EmuManager hands the current one every touch, key
 * and frame. Subclasses may use the long-press timer and the resize slider kept here.
 */
public abstract class BaseMode {

    /**
     * Resize handle drawn on a widget's bottom-right corner. It is made by getSliderSize() and its
     * image is loaded on the GL thread by drawSlider().
     */
    protected GLTexture slider;
    protected boolean isSliderPressed;
    protected float sliderPressShiftX, sliderPressShiftY;
    protected float sliderHalf;
    protected float sliderLeft, sliderTop;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean longPressPending;
    private int longPressX, longPressY;
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longPressPending)
                onLongPress(longPressX, longPressY);
        }
    };

    public void init() {
        isSliderPressed = false;
        longPressPending = false;
    }

    public abstract Mode code();

    public abstract boolean onTouch(MotionEvent event);

    public abstract void draw(GLTexture texture, boolean force);

    public void close() {
        cancelLongPress();
    }

    public void dispose() {
        cancelLongPress();
    }

    /**
     * Keys the mode does not take are left to the activity.
     */
    public boolean onKey(int keyCode, boolean down, KeyEvent event) {
        return false;
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public boolean onCapturedPointerEvent(MotionEvent event) {
        return false;
    }

    /**
     * Only play mode uses pointer capture.
     */
    public void onPointerCaptureChange(boolean hasCapture) {
    }

    /**
     * null keeps the default pointer icon.
     */
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return null;
    }

    /**
     * Nothing to do by default: the widgets follow the new size by themselves (EmuManager); the
     * modes that keep their own view coordinates (boundary, find point) move them.
     */
    public void onScreenSizeChange(int width, int height) {
    }

    /**
     * ModeManager has already put the toolbar position to 0,0; a shown toolbar moves there.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        PopupWindow w = ModeToolbar.getWindow();
        if (w != null)
            w.update(0, 0, -1, -1, true);
    }

    public boolean equals(Mode mode) {
        return code() == mode;
    }

    public boolean isPressedSlider(float x, float y) {
        return false;
    }

    /**
     * The pointer index of the event's action (0 for moves).
     */
    public int getIndex(MotionEvent event) {
        return event.getActionIndex();
    }

    /**
     * Starts the long-press timer at the action's pointer; onLongPress follows unless
     * cancelLongPress comes first.
     */
    public void onLongPressStart(MotionEvent event) {
        int i = getIndex(event);
        longPressX = (int) event.getX(i);
        longPressY = (int) event.getY(i);
        longPressPending = true;
        handler.removeCallbacks(longPressRunnable);
        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    public void cancelLongPress() {
        longPressPending = false;
        handler.removeCallbacks(longPressRunnable);
    }

    public void onLongPress(int x, int y) {
        longPressPending = false;
    }

    /**
     * Sizes the slider (32 dp) and returns its size.
     */
    public float getSliderSize() {
        float size = Global.DensityToPixels(32);
        sliderHalf = size / 2f;
        if (slider == null)
            slider = new GLTexture();
        slider.set(sliderLeft, sliderTop, size, size);
        return size;
    }

    /**
     * Runs on the GL thread: the slider image is uploaded on its first draw.
     */
    public void drawSlider() {
        if (slider == null)
            return;
        if (slider.isEmpty()) {
            Bitmap b = BitmapFactory.decodeResource(Global.context.getResources(), Theme.get("mt_widget_resize"));
            if (b == null)
                return;
            slider.loadGLTexture(b);
            b.recycle();
        }
        slider.draw();
    }
}
