package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.graphics.controls.BasicElement;
import fentenix.mapper.Looper;
import fentenix.mapper.Loopers;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Runs a looper: each tap sends the looper's current key and moves it on to the next one.
 */
@Root(name = "LooperWidget", strict = false)
public class LooperWidget extends Widget {
    /**
     * Name of the looper, looked up on every run, so a deleted looper does nothing.
     */
    @Element(name = "looperID", required = false)
    public String looperID;

    public LooperWidget() {
        super();
    }

    public LooperWidget(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.looper);
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        start();
    }

    public void start() {
        Looper looper = Loopers.getLooperByName(looperID);
        if (looper != null)
            looper.next(true);
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        ((LooperWidget) to).looperID = looperID;
    }
}
