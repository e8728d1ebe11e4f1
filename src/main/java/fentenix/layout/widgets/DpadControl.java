/*
 * A touch pad widget that draws a crosshair bitmap over itself and turns the finger's offset from
 * its center into output chosen by its DpadType. four_way and eight_way send key presses from a
 * direction-to-key list, native_two_axis sends native dpad steps or full-range native joystick
 * values, and mouse_abs sends absolute mouse positions. Touch down sets the push state, which
 * gates moveCursor through isFocused; moveCursor clamps the crosshair to dpadRadius and feeds a
 * lazily built DirectionalJoystick or ScalingJoystick, and touch up sends a centered or release
 * event and snaps the crosshair back. The crosshair is created in initialize, called from init and
 * update, so one of those must run before any touch up. setDpadType rewires an existing joystick
 * in place rather than rebuilding it.
 */
package fentenix.layout.widgets;

import android.view.MotionEvent;

import java.util.List;

import fentenix.Global;
import fentenix.core.Direction;
import fentenix.core.NativeControl;
import fentenix.core.PushState;
import fentenix.dosbox.Input;
import fentenix.graphics.controls.BitmapControl;
import fentenix.gui_modes.ClassicPlayScheme;
import fentenix.joystick.DirectionalJoystick;
import fentenix.joystick.ScalingJoystick;
import fentenix.keyboard.Key;
import fentenix.keyboard.Keyboard;
import fentenix.logging.Log;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;

class DpadControl extends BitmapControl {
    /**
     * Crosshair bitmap, 48 dp square, placed on the parent; this control draws and disposes it
     * after itself.
     */
    private BitmapControl cursor;

    private int dpadSize;
    private String crosshairName;
    private int crosshairOpacity;
    private boolean recenterMouse;
    private boolean activeOutside = false; // Active even when the finger is outside of dpad
    private MouseButton mouseButton;
    /**
     * Pixel radius of the active circle, derived in setDpadSize; touches beyond it are clamped to
     * the rim and joystick output is scaled against it.
     */
    private int dpadRadius;
    private boolean twoAxisFullRange = false;

    /**
     * Offset added to every scaled mouse position; the middle values are half the custom range (or
     * 500 by default) and give the recenter point on release.
     */
    private float mouseBoundaryX;
    private float mouseBoundaryY;
    private float mouseBoundaryMiddleX;
    private float mouseBoundaryMiddleY;
    /**
     * Only built in mouse_abs mode, on the first move; switching to another type drops it.
     */
    private ScalingJoystick scDpad;

    /**
     * Last full-range axis values sent, so unchanged values are not sent again; zeroed on release.
     */
    private int previousX, previousY;
    private int absPointerID, absAction; // pointer and action of the current mouse_abs move

    /**
     * Shared by every mode except mouse_abs, which drops it.
     */
    private DirectionalJoystick dpad;
    /**
     * Indexed by Direction.getIndex() in getKey, so it must be set before a key mode reports a
     * direction.
     */
    private List<Key> map = null;

    private DpadType type = DpadType.eight_way;
    private boolean joinDirections = false;

    /**
     * Listeners are cached so the lazy build in moveCursor and setDpadType hand the same instance
     * to the joystick.
     */
    private DirectionalJoystick.DirectionalJoystickListener four8wayEvent;
    private DirectionalJoystick.DirectionalJoystickListener nativeTwoAxisEvent;

    @Override
    public void dispose(){
        super.dispose();
        // The crosshair exists only after initialize, so dispose can run before it is made.
        if (cursor == null) return;
        cursor.dispose();
    }

    /**
     * Euclidean distance from the control's center, strictly less than the radius: with center
     * (100,100) and radius 87, the point (187,100) is at distance 87 and counts as outside.
     */
    private boolean isInsideCircle(float x, float y)
    {
        double h = getLeft() + getWidth()/2.0f;
        double k = getTop() + getHeight()/2.0f;
        double distance = Math.sqrt(Math.pow((h - x),2) + Math.pow((k - y),2));
        return distance < dpadRadius;
    }

    public DpadControl(){
        super();
    }

    public DpadControl(Widget parent) {
        super(parent, "joystick_circle_white_medium");
    }

    public void onTouchDown(int pointerID, float x, float y) {
        if (type == DpadType.mouse_abs) {
            // The first pointer claims the shared mouse pointer and records where it went down;
            // later pointers only update lastDownPointerID.
            if (ClassicPlayScheme.mousePointerID == -1) {
                ClassicPlayScheme.mousePointerID = pointerID;
                ClassicPlayScheme.down_x = x;
                ClassicPlayScheme.down_y = y;
            }

            ClassicPlayScheme.lastDownPointerID = pointerID;
            // The push state is set before moveCursor, which returns at once unless the control is
            // pushed down.
            setPushState(PushState.down);

            moveCursor(pointerID, x, y, false, MotionEvent.ACTION_DOWN);
        } else {
            if (!isActiveOutside()) {
                // A rejected touch leaves the state up, so its later moves are also ignored by
                // moveCursor.
                if (!containsPoint(x, y) || !isInsideCircle(x, y)) return;
                setPushState(PushState.down);
                moveCursor(pointerID, x, y, true, MotionEvent.ACTION_DOWN);
            } else {
                setPushState(PushState.down);
                // With activeOutside, any touch starts the dpad and moveCursor clamps a far touch
                // to the rim.
                moveCursor(pointerID, x, y, false, MotionEvent.ACTION_DOWN);
            }
        }
    }

    @Override
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent e){
        super.onTouchUp(pointerID, actionIndex, e);
        if (getPushState() != PushState.up) return; // just in case

        if (type == DpadType.mouse_abs) { // For absolute dpad mode, touch point is the point being translated to the mouse position
            // Releases the configured button; the -1 coordinates go with the up action.
            if (null != mouseButton)
                Input.setAbsoluteValues(pointerID,-1f, -1f, MouseAction.up, mouseButton, false, false);

            if (recenterMouse) {
                // With the defaults (offset 0, middle 500) the mouse returns to (500,500).
                Input.setAbsoluteValues(pointerID, mouseBoundaryMiddleX+mouseBoundaryX, mouseBoundaryMiddleY+mouseBoundaryY, MouseAction.move, MouseButton.none, false, false);
            }

            // Frees the shared mouse pointer only if this pointer owns it.
            if (ClassicPlayScheme.mousePointerID == pointerID) ClassicPlayScheme.mousePointerID = -1;
        } else {
            if (type == DpadType.native_two_axis && twoAxisFullRange) {
                // Sends zeroed axes and resets the stored values, so the next nonzero move is
                // always sent.
                NativeControl.nativeJoystick(0, 0, 0, 2, -1);
                previousX = previousY = 0;
            } else if (dpad != null)
                dpad.onMove(0, 0);
        }

        // Always recenter the dpad after a click
        cursor.centerTo(this);
        cursor.update();
    }

    @Override
    public void update() {
        super.update();
        // Runs initialize again so crosshair name and opacity changes made through the setters
        // take effect.
        initialize();
        cursor.centerTo(this);
        cursor.update();
    }

    /**
     * x and y are in the same coordinates as getLeft and getTop; the joystick input is the offset
     * from the control's center (h, k).
     */
    public void moveCursor(int pointerID, float x, float y, boolean recenterDpad, int action) {
        if (!isFocused()) return;

        float h = getLeft()+getWidth()/2.0f;
        float k = getTop()+getHeight()/2.0f;
        float curX;
        float curY;

        float diff_x = x-h;
        float diff_y = y-k;

        // Keep the virtual joystick in the circle, or move it when it gets outside
        float ratio; // ratio of the touch distance to the dpad radius
        // Set only by onTouchDown after the touch was checked to be inside the circle, so the
        // crosshair simply follows the finger.
        if (recenterDpad) {
            curX = x;
            curY = y;
            cursor.centerTo(curX, curY);
            cursor.update();
        } else if (isInsideCircle(x, y)) {
            curX = x;
            curY = y;
            cursor.centerTo(curX, curY);
            cursor.update();
        } else {
            float distance_squared = diff_x*diff_x + diff_y*diff_y;
            if (distance_squared < dpadRadius*dpadRadius) {
                curX = x;
                curY = y;
            } else {
                // Scales the offset back onto the rim: radius 87 and offset (174,0) give ratio 2,
                // so curX = h + 87.
                ratio = (float)Math.sqrt(distance_squared) / dpadRadius;
                float ratioNormal = 1f / ratio;
                curX = h + diff_x*ratioNormal;
                curY = k + diff_y*ratioNormal;
                cursor.centerTo(curX, curY);
                cursor.update();
            }
        }

        if (type == DpadType.native_two_axis && twoAxisFullRange) {
            // Range of -256 to 256
            int range = 256;
            // The clamped offset over the radius times 256: an offset of 87 on radius 87 gives
            // 256, half of it gives 128, so values stay within -256..256.
            int directionX = Math.round((curX-h)/dpadRadius*range);
            int directionY = Math.round((curY-k)/dpadRadius*range);

            if (directionX != previousX || directionY != previousY) {
                // Sets the absolute control, rather than relative (like dpad)
                NativeControl.nativeJoystick(0, directionX, directionY, 2, -1);
                previousX = directionX;
                previousY = directionY;
            }
            return;
        }

        // Absolute joystick used to control X & Y position independently.
        if (type == DpadType.mouse_abs) {
            if (scDpad == null) {
                // Created lazily on the first mouse_abs move. The listener reads the pointerID and
                // action of the current call from absPointerID and absAction.
                scDpad = new ScalingJoystick(new ScalingJoystick.ScalingJoystickListener() {
                    @Override
                    public void onScale(float x, float y) {
                        float mouseX = x+mouseBoundaryX;
                        float mouseY = y+mouseBoundaryY;

                        // Only the move made on touch down presses the button; every later move
                        // carries MouseButton.none.
                        if (absAction == MotionEvent.ACTION_DOWN && null != mouseButton) {
                            Input.setAbsoluteValues(absPointerID, mouseX, mouseY, MouseAction.down, mouseButton, false);
                        } else {
                            Input.setAbsoluteValues(absPointerID, mouseX, mouseY, MouseAction.move, MouseButton.none, false);
                        }
                    }
                });
                updateMouseJoystickSettings();
            }
            // Stored before onMove, since the listener reads these fields rather than taking them
            // as arguments.
            absPointerID = pointerID;
            absAction = action;
            scDpad.onMove(x, y);
            return;
        }

        // All other modes use the same directional joystick
        if (dpad == null) {
            dpad = new DirectionalJoystick();
            // Offsets within the dead zone count as no direction.
            dpad.deadZone = 25.f;

            if (type == DpadType.native_two_axis) {
                dpad.useDiagonals = true;
                dpad.useStates = false;
                dpad.directions = 4;
                dpad.event = getNativeTwoAxisEvent();
            } else {
                // Same setup as setDpadType: four_way lets joinDirections turn on diagonals,
                // eight_way keeps them off but uses eight directions.
                dpad.useDiagonals = (type == DpadType.four_way) ? joinDirections : false;
                dpad.useStates = true;
                dpad.directions = (type == DpadType.four_way) ? 4 : 8;
                dpad.event = getFour8wayEvent();
            }
        }

        // The raw offset is passed, not the clamped crosshair position.
        dpad.onMove(diff_x, diff_y);
    }

    private DirectionalJoystick.DirectionalJoystickListener getNativeTwoAxisEvent() {
        if (nativeTwoAxisEvent != null) return nativeTwoAxisEvent;

        nativeTwoAxisEvent = new DirectionalJoystick.DirectionalJoystickListener() {
            @Override
            public void onDirection(boolean down, Direction direction) {
                int dpx = 0;
                int dpy = 0;

                // Each direction becomes a unit step with y growing downward, e.g. left_up gives
                // (-1,-1); any other direction leaves (0,0).
                switch (direction) {
                    case right: dpx =  1; dpy =  0; break;
                    case right_down: dpx =  1; dpy =  1; break;
                    case down: dpx =  0; dpy =  1; break;
                    case left_down: dpx = -1; dpy =  1; break;
                    case left: dpx = -1; dpy =  0; break;
                    case left_up: dpx = -1; dpy = -1; break;
                    case up: dpx =  0; dpy = -1; break;
                    case right_up: dpx =  1; dpy = -1; break;
                }

                NativeControl.nativeDpad(0, dpx, dpy, 2, -1);
            }
        };

        return nativeTwoAxisEvent;
    }

    private DirectionalJoystick.DirectionalJoystickListener getFour8wayEvent() {
        if (four8wayEvent != null) return four8wayEvent;

        four8wayEvent = new DirectionalJoystick.DirectionalJoystickListener() {
            @Override
            public void onDirection(boolean state, Direction dir) {
                // The key comes from the map; a key code of -1 is dropped in sendKey.
                Key key = getKey(dir);
                sendKey(key.keyCode, state, key.ctrl, key.alt, key.shift);
            }
        };

        return four8wayEvent;
    }

    private void updateMouseJoystickSettings() {
        if (scDpad == null) return;
        // Passes a 40 dp value, the parent's size, this control's center and the boundary middle;
        // it is called again when the boundaries change or mouse_abs is set again.
        scDpad.set(Global.DensityToPixels(40f), getParent().getWidth(), getParent().getHeight(),
                getLeft()+getWidth()/2.f, getTop()+getHeight()/2.f, mouseBoundaryMiddleX, mouseBoundaryMiddleY);
    }

    private void sendKey(int keyCode, boolean down, boolean ctrl, boolean alt, boolean shift) {
        if (Log.DEBUG) Log.log("uiDpad sending key : " + keyCode + ", down : " + down);

        // -1 marks a direction with no key; it is logged but not sent.
        if (keyCode == -1) return;

        Keyboard.sendEvent(keyCode, down, ctrl, alt, shift);
    }

    public boolean isFocused(){
        return getPushState() == PushState.down;
    }

    @Override
    public boolean draw()
    {
        // The crosshair is drawn only if the base drew, and its result is returned.
        if (super.draw()) {
            if (cursor != null)
                return cursor.draw();
            return true;
        }
        return false;
    }

    /**
     * The first call creates the crosshair; later calls only sync its bitmap and opacity with the
     * current settings.
     */
    private void initialize(){
        if (cursor == null){
            cursor = new BitmapControl(getParent(), crosshairName);
            cursor.setTransparency(crosshairOpacity);
            cursor.setSize(Global.DensityToPixels(48f), Global.DensityToPixels(48f));
            cursor.init();
        } else {
            if (!cursor.getResourceName().equals(crosshairName)) cursor.setBitmap(crosshairName);
            int currentTransparency = cursor.getTransparency();
            if (currentTransparency != crosshairOpacity) {
                cursor.setTransparency(crosshairOpacity);
            }
        }
    }

    @Override
    public void init(){
        super.init();
        initialize();
    }

    @Override
    public void center() {
        super.center();
        if (cursor == null) return;
        cursor.centerTo(this);
        cursor.update();
    }

    public Key getKey(Direction dir){
        return this.map.get(dir.getIndex());
    }

    /* Properties */
    public void setJoinDirections(boolean joinDirections){
        this.joinDirections = joinDirections;

        // As when the dpad is made, only four_way follows the setting.
        if (dpad != null && type == DpadType.four_way) {
            dpad.useDiagonals = joinDirections;
        }
    }
    public boolean isJoinDirections(){
        return joinDirections;
    }

    public void setDpadSize(int dpadSize){
        this.dpadSize = dpadSize;
        // Half the size divided by 1.15: size 200 gives 100 / 1.15 = 86.96, rounded to 87.
        this.dpadRadius = Math.round((dpadSize >> 1) / 1.15f);
        setSize(dpadSize, dpadSize);
    }

    public int getDpadSize() {
        return this.dpadSize;
    }

    @Override
    public int getSelectionColor() {
        return 0xFF00FFFF;
    }

    /**
     * Applied to the crosshair only on the next init or update.
     */
    public void setCrosshairOpacity(int opacity){
        this.crosshairOpacity = opacity;
    }

    public void setCrosshair(String res){
        this.crosshairName = res;
    }

    public void setRecenterMouse(boolean recenterMouse) {
        this.recenterMouse = recenterMouse;
    }

    public void setActiveOutside(boolean activeOutside) {
        this.activeOutside = activeOutside;
    }

    public boolean isActiveOutside() {
        return activeOutside;
    }

    public void setMouseButton(MouseButton mouseButton) {
        this.mouseButton = mouseButton;
    }

    public void setTwoAxisFullRange(boolean twoAxisFullRange) {
        this.twoAxisFullRange = twoAxisFullRange;
    }

    @Override
    public void resize(boolean vertical, boolean grow, int amount){
        if (getParent() == null) return;
        VirtualDpad rootWidget = (VirtualDpad)getParent();
        rootWidget.setDpadSizeCoef(rootWidget.dpadSizeCoef + (grow ? 0.01f : -0.01f));
        rootWidget.update();
    }

    public void setDpadType(DpadType newType) {
        // Setting the same type only refreshes the mouse joystick settings.
        if (this.type == newType) {
            if (newType == DpadType.mouse_abs)
                updateMouseJoystickSettings();
            return;
        }

        // Should run when type changes
        switch (newType) {
            case native_two_axis:
                // Leaving mouse_abs drops the scaling joystick; an existing directional joystick
                // is reconfigured as in moveCursor's lazy build.
                scDpad = null;
                if (dpad != null) {
                    dpad.useDiagonals = true;
                    dpad.useStates = false;
                    dpad.directions = 4;
                    dpad.event = getNativeTwoAxisEvent();
                }
                break;

            case four_way:
            case eight_way:
                scDpad = null;
                if (dpad != null) {
                    dpad.useDiagonals = (newType == DpadType.four_way) ? joinDirections : false;
                    dpad.useStates = true;
                    dpad.directions = (newType == DpadType.four_way) ? 4 : 8;
                    dpad.event = getFour8wayEvent();
                }
                break;

            case mouse_abs:
                // The directional joystick is dropped; the scaling joystick is built on the next
                // move.
                dpad = null;
                break;
        }

        // Assigned last, which is why the switch reads newType rather than type.
        this.type = newType;
    }

    /**
     * With set true, minX 0 and maxX 640 give offset 0 and middle 320; with set false the offset
     * is 0 and the middle 500.
     */
    public void setCustomMouseBoundaryValues(boolean set, float minX, float minY, float maxX, float maxY){
        mouseBoundaryX = set ? minX : 0;
        mouseBoundaryY = set ? minY : 0;
        mouseBoundaryMiddleX = set ? (maxX-minX)/2 : 500;
        mouseBoundaryMiddleY = set ? (maxY-minY)/2 : 500;
        updateMouseJoystickSettings();
    }

    public void setMap(List<Key> keys){
        this.map = keys;
    }

    @Override
    public void flushPercentage(boolean forTabletMode){
        // Stores the position as a percentage through the parent VirtualDpad.
        if (getParent() == null) return;
        ((VirtualDpad)getParent()).dpadPositionToPerc();
    }
}
