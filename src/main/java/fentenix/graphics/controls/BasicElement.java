/*
 * Abstract base for on-screen controls that keeps a rectangle relative to its parent plus an
 * absolute (raw) position, tracks which touch pointers are pressing it, and draws a selection
 * rectangle while it is selected or highlighted. Position and size changes go through
 * setElementPosition and setSize, which clamp against the parent's size, or against the Screen
 * emulated size when there is no parent. Layout is also stored as percentages for each orientation
 * and saved with Simple XML along with name, transparency and the feedback flag. flushPercentage
 * rebuilds both orientations' percentages from the current rectangle, and subclasses supply
 * moveInside and onDoubleTap.
 */
package fentenix.graphics.controls;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.UUID;

import fentenix.Global;
import fentenix.core.Direction;
import fentenix.core.PushState;
import fentenix.core.Screen;
import fentenix.graphics.opengl.GLRectangle;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false lets Simple XML skip elements in the document that have no matching field here.
 */
@Root(name="BasicElement", strict=false)
public abstract class BasicElement {
    /**
     * One Canvas shared by every element through this static field.
     */
    public static Canvas canvas = new Canvas();

    private BasicElement parent;
    private float left = 0;
    private float top = 0;
    /**
     * right and bottom are kept equal to left+width and top+height by setElementPosition, setSize,
     * setWidth and setHeight. setLeft, setTop, setRight and setBottom write their field alone and
     * do not keep this in step.
     */
    private float bottom;
    private float height;
    private float right;
    private float width;
    @Element(name = "transparency", required = false)
    private int transparency = 255;
    protected boolean isLandscape;
    @Element(name = "percentageLeftL", required = false)
    public double percentageLeftL = 0;
    @Element(name = "percentageTopL", required = false)
    public double percentageTopL = 0;
    @Element(name = "percentageLeftP", required = false)
    public double percentageLeftP = 0;
    @Element(name = "percentageTopP", required = false)
    public double percentageTopP = 0;
    @Element(name = "percentageWidthL", required = false)
    public double percentageWidthL = 0;
    @Element(name = "percentageHeightL", required = false)
    public double percentageHeightL = 0;
    @Element(name = "percentageWidthP", required = false)
    public double percentageWidthP = 0;
    @Element(name = "percentageHeightP", required = false)
    public double percentageHeightP = 0;
    /**
     * Absolute position: the parent's raw position plus this element's left and top. It is
     * recomputed only when this element's own position is set, or written directly through
     * setRawLeft, setRawTop or copyTo.
     */
    private float rawLeft = 0;
    private float rawTop = 0;
    /**
     * Minimum sizes are applied by setSize only when they are smaller than the parent's matching
     * dimension.
     */
    private float minHeight = 0;
    private float minWidth = 0;
    private float hitValue = -1;
    protected PushState pushState = PushState.up;
    private boolean locked = true;
    private GLRectangle rectSelect = null;
    private Object tag = null;
    // 1 for every pointer id currently pressing this element; MotionEvent pointer ids run from 0 to 31
    private int[] pointers = new int[32];
    /**
     * Number of 1 entries in pointers; the guarded increments and decrements keep it in step, so
     * repeating a down or up for the same id does not count twice.
     */
    private int pointersCount = 0;

    @Element(name = "synapticFeedback", required = false)
    private Boolean synapticFeedback;
    @Element(name = "name")
    private String name;

    protected boolean transparencyChanged = true;
    protected boolean isHighlighted = false;
    protected boolean isSelected = false;
    protected boolean isResizeableByUser = true;
    protected boolean nonLayout = false;

    /**
     * rectSelect is non-null here because the selected and highlighted flags are set only through
     * highlight and select, and highlight creates the rectangle.
     */
    public boolean draw() {
        if (this.isSelected || this.isHighlighted) {
           this.rectSelect.draw();
        }
        return true;
    }

    public void generateNewName() {
        this.name = UUID.randomUUID().toString();
    }

    /**
     * Marks this pointer as pressing the element and sets the push state to down. An id outside 0
     * to 31 throws ArrayIndexOutOfBoundsException.
     */
    public boolean onTouchDown(int pointerID, int actionIndex, MotionEvent event) {
        this.pushState = PushState.down;
        if(this.pointers[pointerID] == 0) {
            this.pointers[pointerID] = 1;
            this.pointersCount += 1;
        }

        if(this.synapticFeedback != null && this.synapticFeedback){
            Global.vibrate(20);
        }
        return true;
    }

    /**
     * The push state returns to up only after the last pointer lifts. For example, ids 0 and 2
     * down gives a count of 2; lifting 0 leaves 1 and the state stays down; lifting 2 sets it up.
     * The click listener fires on every up, even while other pointers still press.
     */
    public void onTouchUp(int pointerID, int actionIndex, MotionEvent event) {
        if(this.pointers[pointerID] == 1) {
            this.pointers[pointerID] = 0;
            this.pointersCount -= 1;
        }
        if(this.pointersCount == 0) {
            this.pushState = PushState.up;
        }
        if(onClickEvent != null) {
            onClickEvent.onClick(this);
        }
    }

    /**
     * Same pointer bookkeeping as onTouchDown, but without changing the push state or vibrating.
     */
    public void addPointerID(int pointerID) {
        if(this.pointers[pointerID] == 0) {
            this.pointers[pointerID] = 1;
            this.pointersCount += 1;
        }
    }

    public void removePointerID(int pointerID) {
        if(this.pointers[pointerID] == 1) {
            this.pointers[pointerID] = 0;
            this.pointersCount -= 1;
        }
    }

    public boolean hasPointerID(int pointerID) {
        return this.pointers[pointerID] == 1;
    }

    /**
     * Clamps against the whole emulated screen even when the element has a parent; setPosition
     * then clamps again against the parent. Example: width 100, emuWidth 800, x 750 becomes 700.
     */
    public void onMove(float x, float y, MotionEvent event) {
        // keep the element inside the screen
        if (x < 0)
            x = 0;
        else if (x + this.width > Screen.emuWidth)
            x = Screen.emuWidth - this.width;


        if (y < 0)
            y = 0;
        else if (y + this.height > Screen.emuHeight)
            y = Screen.emuHeight - this.height;


        this.setPosition(x, y);
    }

    public abstract boolean moveInside(int pointerID, float x, float y);

    public abstract boolean onDoubleTap(MotionEvent event);

    /**
     * Receives the element itself as sender when a touch lifts from it.
     */
    public interface OnClickListener {
        public void onClick(Object sender);
    }

    private OnClickListener onClickEvent = null;



//--------------------------------------------------
//	CONSTRUCTORS
//--------------------------------------------------

    public BasicElement() { }

    /**
     * Gives the element a fresh random name and recomputes its position at the current left and
     * top, so rawLeft and rawTop include the parent's raw offset.
     */
    public BasicElement(BasicElement parent) {
        this.name = UUID.randomUUID().toString();
        this.setParent(parent);
        this.setPosition(this.left, this.top);
    }

    /**
     * Stores left and top and derives right, bottom and the raw position from the width and height
     * passed in; the width and height fields themselves are not changed. When clamping is on, the
     * position is pulled inside the parent, then forced non-negative again for elements wider than
     * the parent. Example: parent 800 wide, width 100, left 750 gives 700; width 900, left 10
     * gives -100, then 0.
     */
    private void setElementPosition(float left, float top, boolean callSetSize, float width, float height) {

        float parentWidth;
        float parentHeight;
        if(this.parent == null) {
            parentWidth = Screen.emuWidth;
            parentHeight = Screen.emuHeight;
        }
        else {
            parentWidth = this.getParent().getWidth();
            parentHeight = this.getParent().getHeight();
        }
        if (callSetSize) {
            if (left < 0)
                left = 0;
            if (top < 0)
                top = 0;

            
            if (left + width > parentWidth)
                left = parentWidth - width;
            if (top + height > parentHeight)
                top = parentHeight - height;
            
            if (left < 0)
                left = 0;
            if (top < 0)
                top = 0;
        }

        this.left = left;
        this.top = top;
        this.right = left + width;
        this.bottom = top + height;

        if(this.parent == null ) {
            this.rawLeft = left;
            this.rawTop = top;
        }
        else {
            this.rawLeft = this.getParent().getRawLeft() + left;
            this.rawTop = this.getParent().getRawTop() + top;
        }
    }

    /**
     * Size is clipped to the space left between the current left/top and the parent's edge, then
     * raised to the minimum, then capped at the parent's size, in that order. Example: parent
     * width 800, left 750, width 100 becomes 50; minWidth 80 raises it to 80, so right becomes 830
     * because the minimum is applied after the edge check.
     */
    public void setSize( float width, float height) {

        float parentWidth;
        float parentHeight;
        if(this.parent == null) {
            parentWidth = Screen.emuWidth;
            parentHeight = Screen.emuHeight;
        }
        else {
            parentWidth = this.getParent().getWidth();
            parentHeight = this.getParent().getHeight();
        }

        // chequeo que no se salga
        if ((this.left + width) > parentWidth) width = parentWidth - this.left;
        if ((this.top + height) > parentHeight) height = parentHeight - this.top;

        // respeto el minimo
        if(width < this.minWidth && this.minWidth < parentWidth) width = this.minWidth;
        if (height < this.minHeight && this.minHeight < parentHeight) height = this.minHeight;

        // y por ultimo que no sea mas grande que el padre
        if(width > parentWidth ) width = parentWidth;
        if(height > parentHeight) height = parentHeight;

        this.width = width;
        this.height = height;
        this.right  = this.left + width;
        this.bottom = this.top + height;
    }

    /**
     * Clamps the position using the requested size first, then sizes the element against the new
     * position; both overloads work alike.
     */
    public void setPosition(double left, double top, double width, double height) {
        this.setElementPosition((float)left, (float)top, true, (float)width, (float)height);
        this.setSize((float)width, (float)height);
    }

    public void setPosition( float left, float top, float width, float height) {
        this.setElementPosition(left, top, true, width, height);
        this.setSize(width, height);
    }

    /**
     * Keeps the current size and clamps the new position inside the parent.
     */
    public void setPosition(float left, float top) {
        this.setElementPosition(left, top, true, this.width, this.height);
    }

    /**
     * With clamp false the position is stored without clamping.
     */
    public void setPosition( float left, float top, boolean clamp) {
        this.setElementPosition(left,top,clamp, this.width, this.height);
    }

    /**
     * Moves one unit in the given direction, still clamped inside the parent.
     */
    public void moveToDirection( Direction direction) {
        switch (direction) {
            case up:
                this.setElementPosition(this.left, this.top - 1, true, this.width, this.height);
                break;
            case down:
                this.setElementPosition(this.left, this.top + 1, true, this.width, this.height);
                break;
            case right:
                this.setElementPosition(this.left + 1, this.top, true, this.width, this.height);
                break;
            case left:
                this.setElementPosition(this.left - 1, this.top, true, this.width, this.height);
                break;
        }
    }

    /**
     * Goes through setSize, so parent limits and minimum sizes still apply; shrinking below the
     * minimum is raised back to it.
     */
    public void resize( boolean vertical, boolean grow, int amount) {
        if (vertical) {
            if (grow) {
                this.setSize(this.width, this.height + amount);
            } else {
                this.setSize(this.width, this.height - amount);

            }
        } else {
            if (grow) {
                this.setSize(this.width + amount, this.height);
            } else {
                this.setSize(this.width - amount, this.height);
            }
        }
    }

    public void copyTo( BasicElement to) {
        this.copyTo(to, false);
    }

    /**
     * Without setPosition nothing is copied. With it, geometry, percentages, transparency,
     * minimums and feedback are written directly through setters, with no clamping. Parent, name,
     * tag, pointers and selection state are not copied.
     */
    public void copyTo( BasicElement to, boolean setPosition) {
        if (setPosition) {
            to.setLeft(this.left);
            to.setTop(this.top);
            to.setWidth(this.width);
            to.setHeight(this.height);
            to.setRight(this.right);
            to.setBottom(this.bottom);
            to.setRawLeft(this.rawLeft);
            to.setRawTop(this.rawTop);
            to.percentageLeftL = this.percentageLeftL;
            to.percentageTopL = this.percentageTopL;
            to.percentageLeftP = this.percentageLeftP;
            to.percentageTopP = this.percentageTopP;
            to.percentageWidthL = this.percentageWidthL;
            to.percentageHeightL = this.percentageHeightL;
            to.percentageWidthP = this.percentageWidthP;
            to.percentageHeightP = this.percentageHeightP;
            to.transparency = this.transparency;
            to.minHeight = this.minHeight;
            to.minWidth = this.minWidth;
            to.synapticFeedback = this.synapticFeedback;
        }
    }

    /**
     * Returns false when already highlighted. Otherwise creates the selection rectangle on first
     * use and places it at the raw position and current size.
     */
    public boolean highlight() {
        if (this.isHighlighted) {
            return false;
        }
        this.isHighlighted = true;

        if(rectSelect == null) rectSelect = new GLRectangle();
        updateSelection();
        return true;
    }

    /**
     * rectSelect stays null until highlight runs, so calling this earlier throws
     * NullPointerException.
     */
    public void updateSelection()  {
        rectSelect.set(getSelectionColor(), this.rawLeft, this.rawTop, this.width, this.height);
    }

    /**
     * Selecting also highlights; returns false when already selected.
     */
    public boolean select() {
        if (this.isSelected) {
            return false;
        }
        this.isSelected = true;
        this.highlight();
        return true;
    }

    /**
     * Clears both flags; the selection rectangle is kept for the next highlight.
     */
    public void unselect() {
        this.isSelected = false;
        this.unhighlight();
    }

    public void unhighlight() {
        this.isHighlighted = false;
    }

    /**
     * Compares against parent-relative bounds with inclusive edges, so x and y must be in the
     * parent's coordinates.
     */
    public boolean containsPoint(float x, float y) {
        return x >= this.left && x <= this.right && y >= this.top && y <= this.bottom;
    }
    public void setPushState(PushState pushState) { this.pushState = pushState; }
    public PushState getPushState() { return pushState; }
    public int getSelectionColor() { return 0xFF0000FF ; }

    public void init() { }

    /**
     * Raises transparencyChanged only when the value actually changes.
     */
    public void setTransparency(int transparency) {
        if (this.transparency == transparency) return;
        this.transparency = transparency;
        this.transparencyChanged = true;
    }

    public int getTransparency() { return transparency; }

    /**
     * Uses the other element's parent-relative left and top, then sets position and size with
     * clamping. Example: rect left 100, width 200, this width 50 gives centerX 100 + 75 = 175.
     */
    public void centerTo(BasicElement rect) {
        if (rect == null) { return; }
        float centerX = rect.left + (rect.width - this.width) / 2;
        float centerY = rect.top + (rect.height - this.height) / 2;
        this.setPosition(centerX, centerY, this.width, this.height);
    }

    public void centerTo(double centerX, double centerY) { this.centerTo((float)centerX, (float)centerY); }
    /**
     * Example: center 400 with width 100 gives left 350, then clamped inside the parent.
     */
    public void centerTo( float centerX, float centerY) {
        this.setPosition(centerX - (this.width / 2), centerY - (this.height / 2));
    }

    public void setParent(BasicElement parent) { this.parent = parent; }
    public BasicElement getParent() { return parent; }

    public float getLeft() { return left; }
    public void setLeft(float left) { this.left = left; }

    public float getTop() { return top; }

    public float getBottom() { return bottom; }
    public void setBottom(float bottom) { this.bottom = bottom; }

    public float getRight() { return right; }
    public void setRight(float right) { this.right = right; }

    public void setTop(float top) { this.top = top; }

    public float getWidth() { return width; }

    /**
     * Keeps right in step but applies no clamping or minimum.
     */
    public void setWidth(float width) { this.width = width;
        this.right = this.left + width; }

    public float getHeight() { return height; }

    public void setHeight(float height) { this.height = height;
        this.bottom = this.top + height; }

    public float getRawLeft() { return rawLeft; }

    public void setRawLeft(float rawLeft) { this.rawLeft = rawLeft; }

    public float getRawTop() { return rawTop; }

    public void setRawTop(float rawTop) { this.rawTop = rawTop; }

    /**
     * Centers inside the parent, or inside the emulated screen without a parent. Example: parent
     * width 800, width 200 gives left 300.
     */
    public void center() {
        if (this.parent == null) {
            this.setPosition((Screen.emuWidth - this.width)  / 2, (Screen.emuHeight - this.height) / 2);
        }
        else {
            this.setPosition((this.parent.getWidth() - this.width) / 2, (this.parent.getHeight() - this.height) / 2);
        }
    }

    public String getName() { return this.name; }

    public boolean isLocked() { return this.locked; }
    public void lock() { this.locked = true; }
    public void unLock() { this.locked = false; }
    public void unLock(float x, float y) {
        this.locked = false;
    }


    public float getMinHeight() { return this.minHeight; }
    public void setMinHeight(float minHeight) { this.minHeight = minHeight; }

    public float getMinWidth() { return this.minWidth; }
    public void setMinWidth(float minWidth) { this.minWidth = minWidth; }

    public boolean isNonLayout() { return this.nonLayout; }
    /**
     * Returns true only when the value changed.
     */
    public boolean setNonLayout(boolean nonLayout) {
        if (this.nonLayout == nonLayout) { return false; }
        this.nonLayout = nonLayout;
        return true;
    }
    /**
     * Stores true as Boolean true and false as null.
     */
    public void setSynapticFeedback(boolean state) {this.synapticFeedback = state?true:null; }
    public boolean doSynapticFeedback() {return this.synapticFeedback==null?false:this.synapticFeedback;}
    public void setOnClickEvent(OnClickListener listener) {this.onClickEvent = listener;}

    public Object getTag() {
        return tag;
    }
    public void setTag(Object tag) {
        this.tag = tag;
    }


    /**
     * Each value is a percentage of the parent's size. The current orientation is recorded
     * directly, and the other orientation is derived by rotating the rectangle a quarter turn,
     * swapping width and height. Example, landscape parent 800x480, left 80, top 48, width 200,
     * height 96: LeftL 10, TopL 10, WidthL 25, HeightL 20; LeftP (480-144)/480*100 = 70, TopP 10,
     * WidthP 20, HeightP 25.
     */
    public void flushPercentage(float parentWidth, float parentHeight, int orientation) {
        double left = this.getLeft();
        double top = this.getTop();
        double height = this.getHeight();
        double width = this.getWidth();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // genero el valor para los atributos
            this.percentageLeftL = (left / parentWidth) * 100d;
            this.percentageTopL = (top / parentHeight) * 100d;

            this.percentageLeftP = ((parentHeight - (top + height)) / parentHeight) * 100d; // l-t
            this.percentageTopP = (left / parentWidth) * 100; // p-l

            this.percentageWidthL = (width / parentWidth) * 100;
            this.percentageHeightL = (height / parentHeight) * 100;

            this.percentageWidthP = (height / parentHeight) * 100; // h-l
            this.percentageHeightP = (width / parentWidth) * 100; // w-l
        } else {
            // In portrait, the landscape left comes from the top, and the landscape top from the
            // gap between the right edge and the parent's right edge.
            this.percentageLeftP = (left / parentWidth) * 100d;
            this.percentageTopP = (top / parentHeight) * 100d;

            this.percentageLeftL = (top / parentHeight) * 100d;
            this.percentageTopL = ((parentWidth - (left + width)) / parentWidth) * 100d; // p-r

            this.percentageHeightP = height / parentHeight * 100d;
            this.percentageWidthP = width / parentWidth * 100d;

            this.percentageHeightL = width / parentWidth * 100d;
            this.percentageWidthL = height / parentHeight * 100d;
        }
    }

    /**
     * Takes the parent's size, or the emulated screen size without a parent, and the orientation
     * from Screen.emuOrientation.
     */
    public void flushPercentage(boolean orientationPortrait) {
        float parentWidth;
        float parentHeight;
        if(this.getParent() == null ) {
            parentWidth = Screen.emuWidth;
            parentHeight = Screen.emuHeight;
        }
        else {
            parentWidth = this.getParent().getWidth();
            parentHeight = this.getParent().getHeight();
        }

        this.flushPercentage(parentWidth, parentHeight, Screen.emuOrientation);
    }

    public boolean isLandscape() {
        return this.isLandscape;
    }

    public boolean isResizableByUser() {
        return isResizeableByUser;
    }

    public void setResizeableByUser(boolean isResizeableByUser) {
        this.isResizeableByUser = isResizeableByUser;
    }
}
