package fentenix.layout.widgets;

import android.view.MotionEvent;

import fentenix.core.EmuManager;
import fentenix.graphics.controls.BasicElement;
import fentenix.mouse.MouseType;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Switches the touch mouse on a tap: type 0 sets absolute, 2 swaps absolute and relative, any
 * other value sets relative (the values of MouseNavigationComboAction).
 */
@Root(name = "MouseTypeAction", strict = false)
public class MouseTypeAction extends Widget {
    // "type" is Widget's element (the widget type)
    @Element(name = "mouseType", required = false)
    public int type = 2;

    public MouseTypeAction() {
        super();
    }

    public MouseTypeAction(float x, float y, int width, int height, String text) {
        super(x, y, width, height, text);
        setType(WidgetType.mouse_type);
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        if (type == 2) {
            // other mouse types are left alone
            if (EmuManager.getMouseType() == MouseType.absolute)
                EmuManager.setMouseType(MouseType.relative);
            else if (EmuManager.getMouseType() == MouseType.relative)
                EmuManager.setMouseType(MouseType.absolute);
        } else if (type == 0) {
            EmuManager.setMouseType(MouseType.absolute);
        } else {
            EmuManager.setMouseType(MouseType.relative);
        }
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        ((MouseTypeAction) to).type = type;
    }
}
