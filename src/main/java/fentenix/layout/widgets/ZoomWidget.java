package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.core.EmuManager;
import fentenix.graphics.controls.BasicElement;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Starts zoom mode (pan and pinch the picture). With duration 1 the zoom lasts while the finger
 * holds the widget; otherwise a tap starts it and the next tap on the widget ends it.
 */
@Root(name = "ZoomWidget", strict = false)
public class ZoomWidget extends Widget {
    @Element(name = "duration", required = false)
    public int duration = 0;

    public ZoomWidget() {
        super();
    }

    public ZoomWidget(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.zoom);
    }

    @Override
    public boolean onTouchDown(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchDown(pointerID, actionIndex, event);
        if (duration == 1 && EmuManager.mode == Mode.play)
            ModeManager.startZoomMode(this, pointerID);
        return true;
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        if (EmuManager.mode == Mode.zoom) {
            ModeManager.closeMode();
            ModeManager.startPlayMode();
        } else if (duration != 1 && EmuManager.mode == Mode.play) {
            ModeManager.startZoomMode(this, pointerID);
        }
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        ((ZoomWidget) to).duration = duration;
    }
}
