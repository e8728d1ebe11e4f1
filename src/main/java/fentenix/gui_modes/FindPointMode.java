package fentenix.gui_modes;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.opengl.GLLines;
import fentenix.graphics.opengl.GLTexture;

/**
 * Picks a point of the emulation view, shown as a cross: a finger puts it, the toolbar arrows
 * move it by one pixel. Back ends the mode and hands the point to the listener, which chooses the
 * next mode.
 */
public class FindPointMode extends BaseMode {
    private static final short[] CROSS = {0, 1, 2, 3};

    private float x, y;
    private int viewWidth, viewHeight;
    private GLLines cross;
    private ModeManager.OnFindPointModeListener listener;

    public void start(float left, float top, ModeManager.OnFindPointModeListener listener) {
        x = left;
        y = top;
        this.listener = listener;
        viewWidth = Screen.emuWidth;
        viewHeight = Screen.emuHeight;
        if (cross == null)
            cross = new GLLines();

        ModeToolbar.show();
        ModeToolbar.setFindPointLayout();
        EmuVideo.redraw(true);
    }

    /**
     * A new view size (rotation) keeps the point over the same part of the view.
     */
    @Override
    public void onScreenSizeChange(int width, int height) {
        x = x * width / viewWidth;
        y = y * height / viewHeight;
        viewWidth = width;
        viewHeight = height;
        EmuVideo.redraw(true);
    }

    public void movePoint(Direction dir) {
        if (dir == Direction.left)
            x--;
        else if (dir == Direction.right)
            x++;
        else if (dir == Direction.up)
            y--;
        else if (dir == Direction.down)
            y++;
        EmuVideo.redraw(true);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int i = getIndex(event);
            x = (int) event.getX(i);
            y = (int) event.getY(i);
            EmuVideo.redraw(true);
        }
        return true;
    }

    @Override
    public boolean onKey(int keyCode, boolean down, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        if (!down) {
            close();
            if (listener != null)
                listener.onFinish(x, y);
        }
        return true;
    }

    @Override
    public void close() {
        super.close();
        if (ModeToolbar.isShown()) {
            ModeToolbar.rollbackFindPointLayout();
            ModeToolbar.hide();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (cross != null)
            EmuManager.addGraphicTrash(cross);
        cross = null;
        listener = null;
    }

    /**
     * The cross spans the whole view through the point.
     */
    @Override
    public void draw(GLTexture texture, boolean force) {
        texture.draw();
        EmuManager.current.draw();
        if (cross != null) {
            cross.set(Color.RED, new float[]{
                    0, y, 0, Screen.emuWidth, y, 0,
                    x, 0, 0, x, Screen.emuHeight, 0}, CROSS);
            cross.draw();
        }
    }

    @Override
    public Mode code() {
        return Mode.findPoint;
    }
}
