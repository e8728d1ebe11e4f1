package fentenix.layout.widgets;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import fentenix.core.Screen;
import fentenix.graphics.controls.BasicElement;
import fentenix.keyboard.Key;
import fentenix.mouse.MouseButton;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The dpad widget: a square holding a DpadControl, the pad with its moving crosshair. The pad's
 * size is dpadSizeCoef times the shorter side of the game screen; it sends arrow keys (map), the
 * native dpad or joystick, or absolute mouse positions, as dpadType says.
 */
@Root(name = "VirtualDpad", strict = false)
public class VirtualDpad extends Widget {
    @Element(name = "dpadSizeCoef", required = false)
    public float dpadSizeCoef = 0.4f;

    @Element(name = "dpadType", required = false)
    public DpadType dpadType = DpadType.eight_way;

    @Element(name = "joinDirections", required = false)
    public boolean joinDirections = false;

    @Element(name = "crosshair", required = false)
    private String crosshair = "img_cross_02";

    @Element(name = "crosshairOpacity", required = false)
    public int crosshairOpacity = 255;

    @Element(name = "recenterMouse", required = false)
    public boolean recenterMouse = false;

    @Element(name = "activeOutside", required = false)
    public boolean activeOutside = false;

    @Element(name = "mouseButton", required = false)
    public MouseButton mouseButton;

    @Element(name = "twoAxisFullRange", required = false)
    public boolean twoAxisFullRange = false;

    /**
     * With customMouseBoundary, mouse_abs moves inside minX..maxX, minY..maxY (mouse units, 0 to
     * 1000) instead of the whole picture.
     */
    @Element(name = "customMouseBoundary", required = false)
    public boolean customMouseBoundary = false;
    @Element(name = "boundaryMinX", required = false)
    public float boundaryMinX = 0;
    @Element(name = "boundaryMinY", required = false)
    public float boundaryMinY = 0;
    @Element(name = "boundaryMaxX", required = false)
    public float boundaryMaxX = 1000;
    @Element(name = "boundaryMaxY", required = false)
    public float boundaryMaxY = 1000;

    /**
     * Keys of the eight directions, by Direction index. Filled with arrows and diagonal numpad
     * keys on init when empty.
     */
    @ElementList(name = "map", required = false)
    public List<Key> map = new ArrayList<Key>();

    /**
     * Position of the pad inside the widget, as percentages of the widget's size.
     */
    @Element(name = "dpadLeftL", required = false)
    public double dpadLeftL;
    @Element(name = "dpadTopL", required = false)
    public double dpadTopL;
    @Element(name = "dpadLeftP", required = false)
    public double dpadLeftP;
    @Element(name = "dpadTopP", required = false)
    public double dpadTopP;

    private DpadControl dpad;

    public VirtualDpad() {
        super();
    }

    public VirtualDpad(float x, float y, String text) {
        super(x, y, getDpadSize(0.4f), getDpadSize(0.4f), text);
        setType(WidgetType.dpad);
    }

    private static int getDpadSize(float coef) {
        return (int) (Math.min(Screen.emuWidth, Screen.emuHeight) * coef);
    }

    @Override
    public void init(boolean usePercentages) {
        if (map.size() == 0) {
            // left_up, up, right_up, right, right_down, down, left_down, left
            int[] codes = {KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_NUMPAD_9,
                    KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_DPAD_LEFT};
            for (int code : codes)
                map.add(new Key(code));
        }
        if (dpad == null)
            dpad = new DpadControl(this);
        // sized by dpadSizeCoef (toolbar resize), so the design slider is not offered
        setResizeableByUser(false);
        applySettings();
        super.init(usePercentages);
        dpad.init();
    }

    /**
     * Passes the stored settings on to the pad.
     */
    private void applySettings() {
        dpad.setCrosshair(crosshair);
        dpad.setCrosshairOpacity(crosshairOpacity);
        dpad.setDpadType(dpadType);
        dpad.setJoinDirections(joinDirections);
        dpad.setRecenterMouse(recenterMouse);
        dpad.setActiveOutside(activeOutside);
        dpad.setMouseButton(mouseButton);
        dpad.setTwoAxisFullRange(twoAxisFullRange);
        dpad.setMap(map);
    }

    /**
     * The widget is a square of the pad's size; the pad is placed from its stored percentages.
     */
    @Override
    public void update() {
        if (dpad != null) {
            applySettings();
            int size = getDpadSize(dpadSizeCoef);
            setSize(size, size);
            dpad.setDpadSize(size);
            if (Screen.emuOrientation == Configuration.ORIENTATION_PORTRAIT)
                dpad.setPosition((float) (getWidth() * dpadLeftP / 100), (float) (getHeight() * dpadTopP / 100));
            else
                dpad.setPosition((float) (getWidth() * dpadLeftL / 100), (float) (getHeight() * dpadTopL / 100));
            dpad.setCustomMouseBoundaryValues(customMouseBoundary, boundaryMinX, boundaryMinY, boundaryMaxX, boundaryMaxY);
        }
        super.update();
        if (dpad != null)
            dpad.update();
    }

    @Override
    public void resetInnerElementList() {
        super.resetInnerElementList();
        if (dpad != null)
            innerElements.add(dpad);
    }

    public void setDpadSizeCoef(float coef) {
        dpadSizeCoef = coef;
    }

    /**
     * Stores the pad's place inside the widget as percentages for both orientations.
     */
    public void dpadPositionToPerc() {
        dpad.flushPercentage(getWidth(), getHeight(), Screen.emuOrientation);
        dpadLeftL = dpad.percentageLeftL;
        dpadTopL = dpad.percentageTopL;
        dpadLeftP = dpad.percentageLeftP;
        dpadTopP = dpad.percentageTopP;
    }

    /**
     * Resizing the widget resizes the pad, by one step of the coefficient.
     */
    @Override
    public void resize(boolean vertical, boolean grow, int amount) {
        dpad.resize(vertical, grow, amount);
        flushPercentage();
    }

    public String getCrosshair() {
        return crosshair;
    }

    public void setCrosshair(String crosshair) {
        this.crosshair = crosshair;
        if (dpad != null)
            dpad.setCrosshair(crosshair);
    }

    @Override
    protected void drawBitmap() {
        super.drawBitmap();
        dpad.draw();
    }

    // Touches reach the pad in coordinates local to this widget.

    @Override
    public boolean onTouchDown(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchDown(pointerID, actionIndex, event);
        dpad.onTouchDown(pointerID, event.getX(actionIndex) - getRawLeft(), event.getY(actionIndex) - getRawTop());
        return true;
    }

    @Override
    public boolean moveInside(int pointerID, float x, float y) {
        dpad.moveCursor(pointerID, x - getRawLeft(), y - getRawTop(), false, MotionEvent.ACTION_MOVE);
        return true;
    }

    @Override
    public boolean moveOutside(int pointerID, float x, float y) {
        dpad.moveCursor(pointerID, x - getRawLeft(), y - getRawTop(), false, MotionEvent.ACTION_MOVE);
        return true;
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        super.onTouchUp(pointerID, actionIndex, event);
        dpad.onTouchUp(pointerID, actionIndex, event);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (dpad != null)
            dpad.dispose();
    }

    @Override
    public void copyTo(BasicElement to, boolean performDeep) {
        super.copyTo(to, performDeep);
        VirtualDpad copy = (VirtualDpad) to;
        copy.dpadSizeCoef = dpadSizeCoef;
        copy.dpadType = dpadType;
        copy.joinDirections = joinDirections;
        copy.crosshair = crosshair;
        copy.crosshairOpacity = crosshairOpacity;
        copy.recenterMouse = recenterMouse;
        copy.activeOutside = activeOutside;
        copy.mouseButton = mouseButton;
        copy.twoAxisFullRange = twoAxisFullRange;
        copy.customMouseBoundary = customMouseBoundary;
        copy.boundaryMinX = boundaryMinX;
        copy.boundaryMinY = boundaryMinY;
        copy.boundaryMaxX = boundaryMaxX;
        copy.boundaryMaxY = boundaryMaxY;
        copy.map.clear();
        for (Key key : map) {
            Key k = new Key();
            key.copyTo(k);
            copy.map.add(k);
        }
        copy.dpadLeftL = dpadLeftL;
        copy.dpadTopL = dpadTopL;
        copy.dpadLeftP = dpadLeftP;
        copy.dpadTopP = dpadTopP;
    }
}
