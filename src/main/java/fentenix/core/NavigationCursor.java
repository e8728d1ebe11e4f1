/*
 * Moves an on-screen pointer overlay with a gamepad stick and turns button presses into synthetic
 * touches. moveCursor reads the stick into direction flags and step sizes, and update applies them
 * to positionX/positionY within screen bounds. onTouch then delivers a down or up event at that
 * point: first to a visible virtual keyboard, then to the top window in WindowStack, else to the
 * activity content view. The class also tracks a scroll target found by prepareView, and opens a
 * keyboard dialog for EditText fields. All state is static: init sets the speeds, show adds or
 * reveals the overlay, and hide or dispose tear it down.
 */
package fentenix.core;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.List;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.controls.PopupWindow;
import fentenix.controls.WindowStack;
import fentenix.keyboard.VirtualKeyboard;

/**
 * Description: Emulates mouse with joystick(s)
 */
public class NavigationCursor {

    /**
     * Overlay image. It stays null until show creates it; hide only makes it GONE, while dispose
     * removes it from the window manager.
     */
    private static ImageView cursorView;
    public static boolean enabled;
    public static boolean isCursorShown;
    /**
     * Screen pixel position of the pointer, clamped by update to 0..systemWidth-1 and
     * 0..systemHeight-1; synthetic touches are placed here.
     */
    public static int positionX;
    public static int positionY;
    /**
     * reset sets this to -1; showKeyboard compares it with Screen.getSystemOrientation() to decide
     * whether an existing dialog is thrown away.
     */
    private static int orientation;

    /**
     * Uptime of the last ACTION_DOWN, reused as the down time of later events so that a press and
     * its release form one gesture.
     */
    private static long downTime;
    private static int lastAction; // 1=up
    /**
     * True while scroll is locked onto a target; further locking calls are ignored until a release
     * clears it.
     */
    static boolean scrollTargetSet;
    static boolean scrollForward;

    private static WindowManager windowManager;
    private static WindowManager.LayoutParams cursorParams;

    public static boolean mleft; // key left
    public static boolean mright; // key right
    public static boolean mup; // key up
    public static boolean mdown; // key down
    public static int reservedButton;
    public static boolean useLeftStick = false;

    /**
     * Copy of the EditText's text taken by showKeyboard; lineStart and lineEnd search it and need
     * it to be non-null.
     */
    static StringBuilder editContent;
    static boolean pending;
    /**
     * Pixels moved per update on each axis, chosen by moveCursor through speedFor.
     */
    private static int stepX = 0;
    private static int stepY = 0;
    /**
     * Speed tiers in pixels, converted from density units by init; they stay 0 until init runs.
     */
    private static int speedMax;
    private static int speedHigh;
    private static int speedMid;
    private static int speedLow;
    private static NavigationCursorKeyboardDialog keyboardDialog;

    static ScrollView scrollView;
    private static GridView gridView;
    private static View.OnTouchListener editTouchListener;
    private static View.OnGenericMotionListener motionListener;

    /**
     * Strict thresholds on stick magnitude: 0.95 gives speedMax, 0.7 gives speedHigh, 0.5 gives
     * speedMid, and 0.3 or exactly 0.4 gives speedLow.
     */
    private static int speedFor(float axisValue) {
        if (axisValue > 0.9)
            return speedMax;
        if (axisValue > 0.6)
            return speedHigh;
        if (axisValue > 0.4)
            return speedMid;
        return speedLow;
    }

    /**
     * Depth-first walk in child order that returns the first ScrollView or GridView found; the
     * root itself is not tested. The walk goes on after a match so that every EditText in the tree
     * gets the shared edit touch listener.
     */
    private static View findScrollable(View scrollable, ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (scrollable == null) {
                if ((child instanceof ScrollView) || (child instanceof GridView))
                    scrollable = child;
            }
            if (child instanceof EditText)
                child.setOnTouchListener(getEditTouchListener());
            if (child instanceof ViewGroup)
                scrollable = findScrollable(scrollable, (ViewGroup) child);
        }
        return scrollable;
    }

    /**
     * Targets are tried in order: system keyboard, keyboard dialog, window, content view. With
     * ignoreKeyboard, a window is used only when WindowStack holds more than one; with a single
     * window, p stays null and the event goes to the content view.
     */
    private static void dispatchTouch(boolean ignoreKeyboard, int action) {
        // A held button may report the same action repeatedly; only a change between down and up
        // is sent.
        if (action == lastAction)
            return;
        lastAction = action;
        VirtualKeyboard keyboard = EmuManager.systemKeyboard;
        // The keyboards take the event only when the pointer is inside them; otherwise dispatch
        // falls through to the windows.
        if (keyboard != null && keyboard.isShown)
            if (dispatchToKeyboard(keyboard, action)) return;
        if (keyboardDialog != null && keyboardDialog.isVisible())
            if (dispatchToKeyboard(keyboardDialog.keyboard, action)) return;

        Object p = null;
        if (ignoreKeyboard) {
            List<Object> list = WindowStack.getWindows();
            p = (list != null && list.size() > 1) ? list.get(list.size() - 1) : null;
        } else
            p = WindowStack.getTopWindow();

        if (p != null) {
            View windowView;
            int[] location = new int[2];
            boolean isDialog = p instanceof Dialog;
            if (isDialog) {
                windowView = ((Dialog) p).getView();
                windowView.getLocationOnScreen(location);
            } else {
                windowView = ((PopupWindow) p).getView();
                windowView.getLocationOnScreen(location);
            }
            float xx = location[0];
            float yy = location[1];

            float ww;
            float hh;
            if (isDialog) {
                // Dialogs are measured by their decor view, popups by their own view.
                ww = ((Dialog) p).getWindow().getDecorView().getWidth();
                hh = ((Dialog) p).getWindow().getDecorView().getHeight();
            } else {
                ww = windowView.getWidth();
                hh = windowView.getHeight();
            }

            // A point outside the top window is dropped rather than passed to views beneath it.
            // Inside, coordinates become window-local.
            if (positionX > xx && positionX < (xx + ww) && positionY > yy && positionY < (yy + hh)) {
                if (action == MotionEvent.ACTION_DOWN)
                    downTime = SystemClock.uptimeMillis();
                // For ACTION_DOWN the event time equals downTime; later actions use the current
                // uptime.
                windowView.dispatchTouchEvent(MotionEvent.obtain(downTime, action == MotionEvent.ACTION_DOWN ? downTime : SystemClock.uptimeMillis(), action, positionX - xx, positionY - yy, 0));
            }
        } else {
            if (action == MotionEvent.ACTION_DOWN)
                downTime = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(downTime, action == MotionEvent.ACTION_DOWN ? downTime : SystemClock.uptimeMillis(), action, positionX, positionY, 0);
            // With no window open, the screen position is sent to the activity's content view as
            // is.
            Activity mainActivity = (Activity) Global.context;
            View androidView = mainActivity.findViewById(android.R.id.content);
            androidView.dispatchTouchEvent(e);
        }
    }

    /**
     * Strict bounds exclude the edges. For a keyboard at y=600 with height 400, positionY 700
     * becomes local y 100 and the method returns true; at 600 it returns false.
     */
    private static boolean dispatchToKeyboard(VirtualKeyboard keyboard, int action) {
        boolean handled = false;
        int[] location = new int[2];
        View v = keyboard.getView();
        v.getLocationOnScreen(location);
        float xx = location[0];
        float yy = location[1];
        float ww = keyboard.getView().getWidth();
        float hh = keyboard.getView().getHeight();

        if (positionX > xx && positionX < (xx + ww) && positionY > yy && positionY < (yy + hh)) {
            if (action == MotionEvent.ACTION_DOWN)
                downTime = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(downTime, action == MotionEvent.ACTION_DOWN ? downTime : SystemClock.uptimeMillis(), action, positionX - xx, positionY - yy, 0);
            keyboard.getView().dispatchTouchEvent(e);
            handled = true;
        }
        return handled;
    }

    /**
     * A visible dialog is left alone. Otherwise the old one is closed if the orientation differs,
     * and a new dialog is built each time with a fresh copy of the text.
     */
    static void showKeyboard(EditText editText) {
        if (keyboardDialog != null) {
            if (keyboardDialog.isVisible())
                return;
            if (orientation != Screen.getSystemOrientation()) {
                keyboardDialog.close();
                keyboardDialog = null;
            }
        }
        editContent = new StringBuilder(editText.getText().toString());
        keyboardDialog = new NavigationCursorKeyboardDialog();
        keyboardDialog.inputHandler = new KeyboardInputHandler(editText);
        Activity mainActivity = (Activity) Global.context;
        FragmentManager fragmentManager = mainActivity.getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        keyboardDialog.show(ft, "NavigationCursorKeyboard");
    }

    /**
     * Scans back from pos-1 and returns the index of the nearest newline, or 0. For "ab\ncd", pos
     * 4 checks index 3 ('c'), then 2 ('\n'), and returns 2; pos 0 returns 0.
     */
    static int lineStart(int pos) {
        pos--;
        if (pos < 0)
            pos = 0;
        else
            for (; pos > 0; pos--)
                if (editContent.charAt(pos) == '\n') break;
        return pos;
    }

    /**
     * Scans forward from pos+1 and returns the index of the next newline, or the length. For
     * "ab\ncd", pos 0 returns 2, pos 3 returns 5, and pos 4 (the last index) returns 4.
     */
    static int lineEnd(int pos) {
        pos++;
        if (pos > editContent.length() - 1)
            return pos - 1;
        for (; pos < editContent.length(); pos++)
            if (editContent.charAt(pos) == '\n') break;
        return pos;
    }

    /**
     * Removes the overlay and drops the window manager, so the next show builds and adds a new
     * overlay.
     */
    public static void dispose() {
        reset();
        if (cursorView != null) {
            windowManager.removeView(cursorView);
            cursorView = null;
        }
        if (keyboardDialog != null) {
            keyboardDialog.close();
            keyboardDialog = null;
        }
        windowManager = null;
    }

    /**
     * Only a visible dialog is closed; a hidden one keeps its reference.
     */
    public static void disposeKeyboard() {
        if (keyboardDialog != null && keyboardDialog.isVisible()) {
            keyboardDialog.close();
            keyboardDialog = null;
        }
    }

    /**
     * lastAction is set to ACTION_UP so that the next ACTION_DOWN is not dropped as a repeat.
     */
    private static void reset() {
        scrollTargetSet = false;
        isCursorShown = false;
        lastAction = MotionEvent.ACTION_UP;
        pending = false;
        scrollView = null;
        gridView = null;
        editContent = null;
        orientation = -1;
    }

    /**
     * One listener instance is created on demand and shared by every EditText.
     */
    private static View.OnTouchListener getEditTouchListener() {
        if (editTouchListener == null)
            editTouchListener = new EditTextTouchListener();
        return editTouchListener;
    }

    public static View.OnGenericMotionListener getCursorMotionEvent() {
        if (motionListener == null)
            motionListener = new CursorMotionListener();
        return motionListener;
    }

    /**
     * The overlay stays attached but GONE, so show can reuse it with updateViewLayout.
     */
    public static void hide() {
        reset();
        if (cursorView != null)
            cursorView.setVisibility(View.GONE);
        if (keyboardDialog != null) {
            keyboardDialog.close();
            keyboardDialog = null;
        }
    }

    /**
     * Clears references without removing any overlay; it must run before movement, since the speed
     * tiers stay 0 until then.
     */
    public static void init() {
        reset();
        cursorView = null;
        keyboardDialog = null;
        speedMax = Global.DensityToPixels(25);
        speedHigh = Global.DensityToPixels(14);
        speedMid = Global.DensityToPixels(9);
        speedLow = Global.DensityToPixels(6);
    }

    /**
     * A radial dead zone gates the stick, then each axis is tested against the same threshold. At
     * x=0.2, y=0.2 the radius passes (0.08 > 0.0625), but no flag is set. At x=0.7, y=0 only
     * mright is set, with stepX = speedHigh.
     */
    public static boolean moveCursor(MotionEvent ev) {
        final float deadzone = 0.25f;
        float x;
        float y;

        if (useLeftStick) {
            x = ev.getAxisValue(MotionEvent.AXIS_X); // joystick_1
            y = ev.getAxisValue(MotionEvent.AXIS_Y);
        } else {
            x = ev.getAxisValue(MotionEvent.AXIS_Z); // joystick_2
            y = ev.getAxisValue(MotionEvent.AXIS_RZ);
        }

        float outsideDeadZone = deadzone;
        // deadzone is a nonzero constant, so the radial test always runs.
        if (outsideDeadZone != 0) {
            outsideDeadZone = x * x + y * y > deadzone * deadzone ? 1 : 0;
        } else outsideDeadZone = 1;
        if (outsideDeadZone != 0) {
            mleft = x < -deadzone;
            mright = x > deadzone;
            mup = y < -deadzone;
            mdown = y > deadzone;
            stepX = speedFor(Math.abs(x));
            stepY = speedFor(Math.abs(y));
        } else
            mleft = mright = mup = mdown = false;

        return true;
    }

    /**
     * While the dialog is visible, both down and up are consumed. Only a short-press down closes
     * it; a long press is swallowed without closing.
     */
    public static boolean onBack(boolean longPress, int action) {
        boolean consumed = false;
        if (keyboardDialog != null && keyboardDialog.isVisible()) {
            if (action == KeyEvent.ACTION_DOWN)
                if (!longPress) {
                    keyboardDialog.close();
                    keyboardDialog = null;
                }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Rebuilds the overlay for the new screen; show puts the pointer back at the center.
     */
    public static void onConfigurationChanged() {
        if (isCursorShown) {
            dispose();
            show();
        }
    }

    public static void onTouch(boolean isDown) {
        dispatchTouch(false, isDown ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
    }

    /**
     * root must be a ViewGroup because of the cast.
     */
    public static View prepareView(View root) {
        return findScrollable(null, (ViewGroup) root);
    }

    public static void scroll() {
        scroll(null, false, false);
    }

    /**
     * Given a scrollable with lock false, the method releases the target and returns. Given one
     * with lock true, it locks the target and direction once. It then steps the current target on
     * each call, including the no-argument form, and signals EmuSignal.
     */
    public static void scroll(View scrollable, boolean forward, boolean lock) {
        if (scrollable != null) {
            if (!lock) {
                scrollView = null;
                gridView = null;
                scrollTargetSet = false;
                return;
            }
            // A locked target makes repeated locking calls return without a step.
            if (scrollTargetSet)
                return;

            if (scrollable instanceof ScrollView) {
                scrollView = (ScrollView) scrollable;
                gridView = null;
            } else {
                scrollView = null;
                gridView = (GridView) scrollable;
            }
            scrollTargetSet = true;
            scrollForward = forward;
        }
        if (scrollView != null || gridView != null) {
            if (scrollView != null)
                scrollView.post(new ScrollRunnable());
            else {
                // The grid's current position is kept in its tag. The first step selects 0, and
                // each later step moves one row. For example, with 3 columns a forward step from 6
                // goes to 9, and a step past the end stops at the last item.
                Integer position = gridView.getTag() == null ? -1 : (Integer) gridView.getTag();
                // An empty adapter leaves the selection and tag unchanged.
                int count = gridView.getAdapter().getCount();
                if (count > 0) {
                    if (position.equals(-1))
                        position = 0;
                    else {
                        position += scrollForward ? gridView.getNumColumns() : -gridView.getNumColumns();
                        if (position < 0)
                            position = 0;
                        else if (position > count - 1)
                            position = count - 1;
                    }
                    gridView.setSelection(position);
                    gridView.setTag(position);
                }
            }
            EmuSignal.sendNavigationCursorScrollMessage();
        }
    }

    public static void show() {
        // Starts at the screen center, with >> 1 halving the size: 1920x1080 gives 960, 540.
        positionX = Screen.systemWidth >> 1;
        positionY = Screen.systemHeight >> 1;

        if (cursorView == null) {
            cursorView = new ImageView(Global.context);
            cursorView.setImageResource(R.drawable.icon_navcursor);
            windowManager = (WindowManager) Global.context.getSystemService(Context.WINDOW_SERVICE);
            int type;
            // TYPE_APPLICATION_OVERLAY is required from Android O on; older releases use
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                type = WindowManager.LayoutParams.TYPE_PHONE;
            // The overlay is not focusable and not touch modal, so key focus and touches outside
            // it go to the windows below.
            cursorParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );
            // Top-left gravity makes x and y absolute pixel offsets from the top-left of the
            // screen.
            cursorParams.gravity = Gravity.TOP | Gravity.LEFT;
            cursorParams.x = positionX;
            cursorParams.y = positionY;
            windowManager.addView(cursorView, cursorParams);
        } else {
            // The overlay kept from hide() moves to the new position as well.
            cursorParams.x = positionX;
            cursorParams.y = positionY;
            windowManager.updateViewLayout(cursorView, cursorParams);
            cursorView.setVisibility(View.VISIBLE);
        }
        isCursorShown = true;
        EmuSignal.sendNavigationCursorMessage(0);
    }

    /**
     * The pointer moves by the step sizes set by moveCursor and is clamped to the screen. At x=5
     * with mleft and stepX=14, xx becomes -9 and then 0. The overlay is laid out again only when
     * the position changed.
     */
    public static void update() {
        if (cursorView != null && isCursorShown) {
            int mx = NavigationCursor.positionX;
            int my = NavigationCursor.positionY;
            boolean isMoving = mleft || mright || mup || mdown;
            int xx = mx;
            int yy = my;

            if (isMoving) {
                if (mleft || mright) {
                    if (mleft)
                        xx -= stepX;
                    else
                        xx += stepX;
                    if (xx < 0)
                        xx = 0;
                }
                if (mup || mdown) {
                    if (mup)
                        yy -= stepY;
                    else
                        yy += stepY;
                    if (yy < 0)
                        yy = 0;
                }
                if (xx > Screen.systemWidth - 1)
                    xx = Screen.systemWidth - 1;
                if (yy > Screen.systemHeight - 1)
                    yy = Screen.systemHeight - 1;
            }

            if (xx != mx || yy != my) {
                NavigationCursor.positionX = xx;
                NavigationCursor.positionY = yy;
                cursorParams.x = NavigationCursor.positionX;
                cursorParams.y = NavigationCursor.positionY;
                windowManager.updateViewLayout(cursorView, cursorParams);
            }
            // The signal is sent on every pass, moving or not, while the pointer is shown.
            EmuSignal.sendNavigationCursorMessage(50);
        }
    }
}
