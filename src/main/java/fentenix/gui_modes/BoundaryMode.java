/*
 * Lets the user place a rectangle over the emulation view, starting from the edges given to start.
 * Every change to the edges goes through update, which rebuilds the red GLRectangle and asks for a
 * redraw. Touch drags and move shift all four edges together, resize changes only the right or
 * bottom edge, and a new view size scales the edges by the ratio of the new size to the one
 * recorded last. On Back's release the mode closes first and then passes the final edges to the
 * listener. dispose sends the rectangle to EmuManager's graphic trash and drops the listener.
 */
package fentenix.gui_modes;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.opengl.GLRectangle;
import fentenix.graphics.opengl.GLTexture;

/**
 * Places a rectangle on the emulation view: a finger drags it, the toolbar arrows move it or
 * resize it by one pixel. Back ends the mode and hands the rectangle to the listener, which
 * chooses the next mode.
 */
public class BoundaryMode extends BaseMode {
    /**
     * Edges in view pixels; width and height are always taken as right minus left and bottom minus
     * top.
     */
    private float left, top, right, bottom;
    private float lastX, lastY;
    /**
     * View size the edges currently belong to, used as the base for the next rescale.
     */
    private int viewWidth, viewHeight;
    private GLRectangle rect;
    private ModeManager.OnBoundaryModeListener listener;

    public void start(int id, float left, float top, float right, float bottom, ModeManager.OnBoundaryModeListener listener) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.listener = listener;
        viewWidth = Screen.emuWidth;
        viewHeight = Screen.emuHeight;
        if (rect == null)
            rect = new GLRectangle();
        // The rectangle is built before the toolbar appears, so the first frame already shows it.
        update();

        ModeToolbar.show();
        ModeToolbar.setBoundaryModeLayout();
    }

    private void update() {
        rect.set(Color.RED, left, top, right - left, bottom - top);
        EmuVideo.redraw(true);
    }

    /**
     * A new view size (rotation) keeps the rectangle over the same part of the view.
     */
    @Override
    public void onScreenSizeChange(int width, int height) {
        // Example: width 1280 to 720 gives sx 0.5625, so left 200 becomes 112.5.
        float sx = (float) width / viewWidth, sy = (float) height / viewHeight;
        left *= sx;
        right *= sx;
        top *= sy;
        bottom *= sy;
        viewWidth = width;
        viewHeight = height;
        update();
    }

    public void move(Direction dir) {
        // Direction.up or down gives dx 0 and only dy changes, so each call moves by exactly one
        // pixel on one axis.
        float dx = dir == Direction.left ? -1 : dir == Direction.right ? 1 : 0;
        float dy = dir == Direction.up ? -1 : dir == Direction.down ? 1 : 0;
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
        update();
    }

    /**
     * Right and down grow the rectangle, left and up shrink it; it keeps at least one pixel.
     */
    public void resize(Direction dir) {
        // Example: left 10, right 11 is one pixel wide, so Direction.left does nothing. The left
        // and top edges never change here.
        if (dir == Direction.right)
            right++;
        else if (dir == Direction.left && right - left > 1)
            right--;
        else if (dir == Direction.down)
            bottom++;
        else if (dir == Direction.up && bottom - top > 1)
            bottom--;
        update();
    }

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
                // All edges move by the same delta, so a drag never changes the rectangle's size.
                left += x - lastX;
                right += x - lastX;
                top += y - lastY;
                bottom += y - lastY;
                lastX = x;
                lastY = y;
                update();
                break;
        }
        return true;
    }

    @Override
    public boolean onKey(int keyCode, boolean down, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        // close runs before onFinish, so the toolbar is already reset and hidden when the listener
        // picks the next mode.
        if (!down) {
            close();
            if (listener != null)
                listener.onFinish(left, top, right, bottom);
        }
        return true;
    }

    @Override
    public void close() {
        super.close();
        // The layout is restored and the toolbar hidden only while it is shown, so a repeated
        // close leaves the toolbar alone.
        if (ModeToolbar.isShown()) {
            ModeToolbar.rollbackBoundaryModeLayout();
            ModeToolbar.hide();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The rectangle goes to the graphic trash, which EmuManager handles on the GL thread; the
        // next start builds a new one.
        if (rect != null)
            EmuManager.addGraphicTrash(rect);
        rect = null;
        listener = null;
    }

    @Override
    public void draw(GLTexture texture, boolean force) {
        // The red rectangle is drawn last, above the picture and the widgets.
        texture.draw();
        EmuManager.current.draw();
        if (rect != null)
            rect.draw();
    }

    @Override
    public Mode code() {
        return Mode.boundary;
    }
}
