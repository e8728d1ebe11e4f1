package fentenix.gui_modes;

import android.os.Handler;

import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.dosbox.Input;
import fentenix.layout.widgets.Widget;
import fentenix.logging.MessageInfo;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;

/**
 * One finger of play mode: the widgets it holds and its delayed mouse action. A delayed action
 * starts on a down outside widgets when double tap, long press or swipes are on. Its downs and ups
 * are counted as taps (1 = first down, 2 = first up, 3 = second down), and it ends as a double
 * click, a click, a long press, a swipe (decided by ClassicPlayScheme on the up) or a held button
 * for dragging.
 */
public class ClassicTouchPointer {

    public Widget[] widgets = new Widget[ClassicPlayScheme.currentWidgets.length];
    public Widget[] tmpWidgets = new Widget[ClassicPlayScheme.currentWidgets.length];
    public int widgetsSize, tmpWidgetsSize;

    /**
     * True when this pointer has just taken the mouse; its next move sets the relative origin.
     */
    public boolean setDown;
    public boolean isDelayedActive;
    /**
     * The swipe window: the finger may still leave the start point fast enough to swipe.
     */
    public boolean isSwipeActive;
    public boolean isDoubleTapActive;
    public float downX, downY;
    /**
     * Where the delayed action started.
     */
    public float backupX, backupY;

    private final Handler handler;
    private final int index;
    private boolean doubleTap, longpress, swipes;
    private boolean hasPendingAction;
    private int taps;
    private float moveX, moveY;
    private boolean mouseIsDown;
    private MouseButton downButton = MouseButton.none;

    public ClassicTouchPointer(Handler handler, int index) {
        this.handler = handler;
        this.index = index;
    }

    public void update(boolean doubleTap, boolean longpress, boolean swipes) {
        this.doubleTap = doubleTap;
        this.longpress = longpress;
        this.swipes = swipes;
        removeMessages();
        isDelayedActive = isSwipeActive = isDoubleTapActive = false;
        hasPendingAction = false;
    }

    private void removeMessages() {
        handler.removeMessages(ClassicPlayScheme.MSG_DELAYED_ACTION + index);
        handler.removeMessages(ClassicPlayScheme.MSG_LONGPRESS_ACTION + index);
        handler.removeMessages(ClassicPlayScheme.MSG_SWIPE_ACTION + index);
    }

    public void backupInputValues(float x, float y, long time, int pointerCount) {
        backupX = moveX = x;
        backupY = moveY = y;
        taps = 0;
    }

    public void startDelayedEvent() {
        isDelayedActive = true;
        hasPendingAction = true;
        isDoubleTapActive = doubleTap;
        isSwipeActive = swipes;
        if (doubleTap)
            handler.sendEmptyMessageDelayed(ClassicPlayScheme.MSG_DELAYED_ACTION + index, ClassicPlayScheme.DBLTAP_TIME);
        if (longpress)
            handler.sendEmptyMessageDelayed(ClassicPlayScheme.MSG_LONGPRESS_ACTION + index, ClassicPlayScheme.LONGPRESS_TIME);
        if (swipes)
            handler.sendEmptyMessageDelayed(ClassicPlayScheme.MSG_SWIPE_ACTION + index, ClassicPlayScheme.SWIPE_TIME);
    }

    /**
     * Counts a down or an up. True when the action can be done now: at the second down of a
     * double tap, or at an up once no second tap can follow.
     */
    public boolean countDelayedTaps() {
        taps++;
        return (doubleTap && taps >= 3) || (taps % 2 == 0 && !isDoubleTapActive);
    }

    public boolean matchDelayedDistance(float x, float y, float distance) {
        return Math.abs(x - backupX) < distance && Math.abs(y - backupY) < distance;
    }

    /**
     * Stops the timers and ends the delayed state; the pending action stays for a following
     * finishDelayedAction(0).
     */
    public void cancelDelayedAction() {
        removeMessages();
        isDelayedActive = false;
        isDoubleTapActive = false;
    }

    public void cancelSwipesAction() {
        handler.removeMessages(ClassicPlayScheme.MSG_SWIPE_ACTION + index);
        isSwipeActive = false;
    }

    /**
     * A finger that leaves the start point ends double tap and long press. Inside the swipe
     * window the swipe is decided on the up; otherwise the finger drags from here.
     */
    public void cancelActionsOutOfDistance(float x, float y) {
        if (matchDelayedDistance(x, y, ClassicPlayScheme.distanceLarge))
            return;
        handler.removeMessages(ClassicPlayScheme.MSG_DELAYED_ACTION + index);
        handler.removeMessages(ClassicPlayScheme.MSG_LONGPRESS_ACTION + index);
        isDoubleTapActive = false;
        if (isSwipeActive) {
            handler.removeMessages(ClassicPlayScheme.MSG_SWIPE_ACTION + index);
            return;
        }
        finishDelayedAction(0);
    }

    /**
     * from: -1 the double-tap timer, 0 a down or a move, 1 an up. The pending action is done when
     * it is still active (or from a down or move, after cancelDelayedAction); an up after the
     * action was done releases the button.
     */
    public void finishDelayedAction(int from) {
        if (from == -1) {
            if (!isDelayedActive)
                return;
            isDoubleTapActive = false;
            // a held finger may still become a long press
            if (taps % 2 == 1 && longpress && handler.hasMessages(ClassicPlayScheme.MSG_LONGPRESS_ACTION + index))
                return;
        }

        boolean perform = hasPendingAction && (isDelayedActive || from == 0);
        removeMessages();
        isDelayedActive = isDoubleTapActive = isSwipeActive = false;
        if (!perform) {
            if (from == 1)
                mouseUp(-1, -1);
            return;
        }
        hasPendingAction = false;

        MouseButton button = EmuManager.getMouseButton();
        if (doubleTap && taps >= 3) {
            mouseDown(backupX, backupY, ClassicPlayScheme.doubleTapButton, true);
            if (taps % 2 == 0)
                mouseUp(-1, -1);
        } else if (taps % 2 == 0) {
            mouseDown(backupX, backupY, button, EmuManager.double_click);
            mouseUp(-1, -1);
        } else if (EmuManager.getMouseType() == MouseType.absolute) {
            // a held finger drags from where it went down
            mouseDown(backupX, backupY, button, EmuManager.double_click);
        }
    }

    /**
     * The long-press timer: a finger still held at the start point presses the long-press button
     * where it is, until it is lifted.
     */
    public void longPressActionFinish() {
        if (!isDelayedActive || !hasPendingAction || taps % 2 == 0)
            return;
        removeMessages();
        isDelayedActive = isDoubleTapActive = isSwipeActive = false;
        hasPendingAction = false;

        mouseDown(moveX, moveY, ClassicPlayScheme.longPressButton, false);
        if (ClassicPlayScheme.longpressVibrate)
            Global.vibrate(150);
        if (ClassicPlayScheme.showLongpressInfo)
            MessageInfo.infoEx(ClassicPlayScheme.longpressInfo);
    }

    /**
     * The swipe timer: the finger did not leave the start point in time, so no swipe.
     */
    public void finishSwipeAction() {
        isSwipeActive = false;
    }

    public void setMoveCoordinates(float x, float y) {
        moveX = x;
        moveY = y;
    }

    /**
     * Presses the button at x, y (-1, -1: where the mouse is). A pressed button only moves; a
     * double click sends a whole click before the press.
     */
    public void mouseDown(float x, float y, MouseButton button, boolean doubleClick) {
        if (!mouseIsDown) {
            downButton = button;
            if (doubleClick) {
                Input.setMouseValues(index, x, y, MouseAction.down, button, true);
                Input.setMouseValues(index, x, y, MouseAction.up, button, true);
            }
        }
        Input.setMouseValues(index, x, y, MouseAction.down, downButton, true);
        mouseIsDown = true;
    }

    public void mouseUp(float x, float y) {
        if (!mouseIsDown)
            return;
        Input.setMouseValues(index, x, y, MouseAction.up, downButton, true);
        mouseIsDown = false;
    }

    /**
     * The widgets collected in tmpWidgets become the held ones.
     */
    public void swapWidgetArrays() {
        Widget[] w = widgets;
        widgets = tmpWidgets;
        tmpWidgets = w;
        widgetsSize = tmpWidgetsSize;
        tmpWidgetsSize = 0;
    }
}
