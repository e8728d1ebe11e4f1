package fentenix.gui_modes;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.PixelPoint;
import fentenix.core.PixelTrigger;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.opengl.GLRectangle;
import fentenix.graphics.opengl.GLTexture;

/**
 * Places the pixels of a pixel trigger on the emulator picture. A tap puts the current pixel
 * there, a long press adds a new one, the toolbar arrows move the current one by one frame pixel.
 * The toolbar also captures the reference frame and opens the trigger's settings. Pixels are in
 * frame pixels of the emulator picture.
 */
public class FindPixelMode extends BaseMode {
    private PixelTrigger trigger;
    private ModeManager.OnFindPixelModeListener listener;
    private int current;
    private boolean longPressed;
    private final List<GLRectangle> markers = new ArrayList<GLRectangle>();

    public void start(PixelTrigger pt, ModeManager.OnFindPixelModeListener listener) {
        trigger = pt;
        this.listener = listener;
        if (trigger.pixels.size() == 0)
            trigger.pixels.add(new PixelPoint());
        current = trigger.pixels.size() - 1;

        ModeToolbar.show();
        ModeToolbar.setFindPixelLayout();
        EmuVideo.redraw(true);
    }

    /**
     * The frame the pixels belong to: the captured reference frame, or else the current one.
     */
    private int frameWidth() {
        return trigger.bitmapWidth > 0 ? trigger.bitmapWidth : EmuVideo.surface.renderer.frameWidth;
    }

    private int frameHeight() {
        return trigger.bitmapHeight > 0 ? trigger.bitmapHeight : EmuVideo.surface.renderer.frameHeight;
    }

    public void movePoint(Direction dir) {
        PixelPoint p = trigger.pixels.get(current);
        if (dir == Direction.left && p.x > 0)
            p.x--;
        else if (dir == Direction.right && p.x < frameWidth() - 1)
            p.x++;
        else if (dir == Direction.up && p.y > 0)
            p.y--;
        else if (dir == Direction.down && p.y < frameHeight() - 1)
            p.y++;
        EmuVideo.redraw(true);
    }

    /**
     * Puts p on the frame pixel under the view point x, y; false when that is outside the picture.
     */
    private boolean toFramePixel(PixelPoint p, float x, float y) {
        Rect r = EmuVideo.getScreenRect();
        if (r == null || !r.contains((int) x, (int) y))
            return false;
        p.x = (int) ((x - r.left) * frameWidth() / r.width());
        p.y = (int) ((y - r.top) * frameHeight() / r.height());
        return true;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                onLongPressStart(event);
                break;
            case MotionEvent.ACTION_UP:
                cancelLongPress();
                int i = getIndex(event);
                if (!longPressed && toFramePixel(trigger.pixels.get(current), event.getX(i), event.getY(i)))
                    EmuVideo.redraw(true);
                break;
        }
        return true;
    }

    @Override
    public void onLongPress(int x, int y) {
        super.onLongPress(x, y);
        longPressed = true;
        PixelPoint p = new PixelPoint();
        if (toFramePixel(p, x, y)) {
            trigger.pixels.add(p);
            current = trigger.pixels.size() - 1;
            EmuVideo.redraw(true);
        }
    }

    /**
     * Captures the current frame as the trigger's new reference.
     */
    public void refreshVideoBuffer() {
        trigger.saveVideoBuffer(EmuVideo.surface.renderer.frameWidth, EmuVideo.surface.renderer.frameHeight);
        if (listener != null)
            listener.onVideoBufferUpdate(trigger);
    }

    public void showTriggerSettings() {
        if (listener != null)
            listener.onTriggerSettings(trigger);
    }

    /**
     * Ends the mode; the listener chooses the next one.
     */
    @Override
    public void close() {
        super.close();
        ModeToolbar.hide();
        if (listener != null)
            listener.onFinish();
    }

    @Override
    public boolean onKey(int keyCode, boolean down, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        if (!down)
            close();
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        for (GLRectangle m : markers)
            EmuManager.addGraphicTrash(m);
        markers.clear();
        listener = null;
    }

    /**
     * Each pixel is framed (at least 8 dp), the current one in red, the others in yellow.
     */
    @Override
    public void draw(GLTexture texture, boolean force) {
        texture.draw();

        Rect r = EmuVideo.getScreenRect();
        if (r == null || trigger == null)
            return;
        float sx = (float) r.width() / frameWidth();
        float sy = (float) r.height() / frameHeight();
        float size = Math.max(Math.max(sx, sy), Global.DensityToPixels(8));
        for (int i = 0; i < trigger.pixels.size(); i++) {
            if (markers.size() <= i)
                markers.add(new GLRectangle());
            PixelPoint p = trigger.pixels.get(i);
            GLRectangle m = markers.get(i);
            m.set(i == current ? Color.RED : Color.YELLOW,
                    r.left + (p.x + 0.5f) * sx - size / 2, r.top + (p.y + 0.5f) * sy - size / 2, size, size);
            m.draw();
        }
    }

    @Override
    public Mode code() {
        return Mode.findPixel;
    }
}
