/*
 * Routes Android motion events from touch, stylus and physical mouse to on-screen layout widgets,
 * and turns touches that hit no widget, or only pass-through widgets, into emulated mouse input
 * through Input. onTouch dispatches each event by action to the down, up, move and hover handlers.
 * These handlers share static state: one ClassicTouchPointer per pointer id, the pointers[]
 * activity flags, mousePointerID for the pointer that owns the mouse, and shared down coordinates.
 * Double tap, long press and swipes run as delayed actions on each pointer, and their timeouts
 * come back through the Handler as message codes offset by pointer index. update() reloads gesture
 * settings from the current layout, and both update() and onTouch initialize lazily on first use.
 */
package fentenix.gui_modes;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import java.util.List;

import fentenix.Global;
import fentenix.core.Direction;
import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.PushState;
import fentenix.dosbox.Input;
import fentenix.gestures.SwipeItem;
import fentenix.gestures.Swipes;
import fentenix.graphics.EmuVideo;
import fentenix.layout.Layer;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.KeyWidget;
import fentenix.layout.widgets.LooperWidget;
import fentenix.layout.widgets.PointClick;
import fentenix.layout.widgets.SpecialAction;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetType;
import fentenix.logging.Log;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;
import fentenix.mouse.PhysicalMouse;

public class ClassicPlayScheme {

	/**
	 * Base message code for delayed-action timeouts; a pointer's code is base plus its index, so
	 * with four pointers the range is 1100 to 1103 (MAX_ID is set in initialize).
	 */
	public static final int MSG_DELAYED_ACTION = 1100;
	public static int MSG_DELAYED_ACTION_MAX_ID;

	/**
	 * Long-press codes run from 1200 to 1203 for pointers 0 to 3; LONGPRESS_TIME is copied from
	 * the layout in update().
	 */
	public static final int MSG_LONGPRESS_ACTION = 1200;
	public static int MSG_LONGPRESS_ACTION_MAX_ID;
	public static int LONGPRESS_TIME;

	/**
	 * Swipe codes run from 1300 to 1303, one per pointer index.
	 */
	public static final int MSG_SWIPE_ACTION = 1300;
	public static int MSG_SWIPE_ACTION_MAX_ID;
	public static final int SWIPE_TIME = 200;

	public static final int DBLTAP_TIME = 210; // time between taps to tread as doubletap.
	/**
	 * Values for the type argument of onTouch; hover events are handled only for TYPE_SPEN and
	 * TYPE_MOUSE.
	 */
	public static final int TYPE_TOUCH = 0, TYPE_SPEN = 1, TYPE_MOUSE = 2;

	/**
	 * Set by onSwipe when a swipe item fires. Cleared by update(), by a second pointer cancelling
	 * the master's swipe, and in onUp.
	 */
	private static boolean isSwiping;
	public static final int maxTouchPointers = 4;
	/**
	 * Scratch buffers reused for every pointer in onMove: EmuManager.findWidgets fills
	 * currentWidgets, and bits[k] marks hits already held by the pointer.
	 */
	public static final Widget[] currentWidgets = new Widget[10];
	public static final int[] currentWidgetsBits = new int[10];

	/**
	 * Indexed by pointer id; ids of maxTouchPointers or more are rejected by every handler.
	 */
	public static ClassicTouchPointer[] touchPointers;
	/**
	 * Computed in update() as true when double tap, long press or swipes is enabled.
	 */
	private static boolean doDelayedAction; // all delayed actions must be serviced by one
	public static boolean doDoubleTap;
	public static boolean doLongpress;
	public static boolean doTwoPoint;
	public static boolean doSwipes;
	public static boolean doTwoPointDownOnly;
	public static boolean doubleTapZoom;
	public static MouseButton doubleTapButton, longPressButton, twoPointButton;
	/**
	 * Pixel thresholds with floors of 5 and 45. Small decides a relative-mode tap; large decides
	 * whether a second down or an up still counts as the same spot.
	 */
	public static int distanceSmall;
	public static int distanceLarge;

	public static boolean showLongpressInfo, longpressVibrate;
	public static String longpressInfo;

	public static boolean initialized = false;
	private static int hoverButton = 0;
	private static int updateMouse = 0;
	/**
	 * Pointer that drives the mouse, or -1 when none. The first pointer that goes down on an empty
	 * area, or starts hovering, claims it.
	 */
	public static int mousePointerID = -1;
	public static int lastDownPointerID = -1;
	/**
	 * Snapshot of the last move that checkMouseMove accepted; solveMoveBackup replays it after all
	 * pointers of a move event are processed.
	 */
	private static MouseType moveMouseType;
	private static int movePointerID;
	private static float moveX, moveY;
	/**
	 * Shared by all pointers. down_time is the time of the latest down on an empty area.
	 * down_x/down_y is the origin for relative mouse movement.
	 */
	public static long down_time;
	public static float down_x, down_y;
	private static Handler handler;

	/**
	 * Copies gesture settings from the current layout into the static flags and pushes them to
	 * every pointer. When the mouse is disabled, only the three enable flags are cleared; buttons,
	 * timing and info text keep their previous values.
	 */
	public static void update() {
		if (!initialized) initialize();
		if(EmuManager.isMouseDisabled()) {
			// disable all mouse actions
			doDoubleTap = false;
			doLongpress = false;
			doTwoPoint = false;
		} else {
			doDoubleTap = EmuManager.getCurrentLayout().dblTap.enabled;
			doLongpress = EmuManager.getCurrentLayout().longpress.enabled;
			doTwoPoint = EmuManager.getCurrentLayout().twoPointTap.enabled;
			doTwoPointDownOnly = EmuManager.getCurrentLayout().twoPointTap.doMouseDownOnly;

			doubleTapButton = EmuManager.getCurrentLayout().dblTap.mouseButton;
			longPressButton = EmuManager.getCurrentLayout().longpress.mouseButton;
			twoPointButton = EmuManager.getCurrentLayout().twoPointTap.mouseButton;
			doubleTapZoom = EmuManager.getCurrentLayout().dblTap.zoom;
			LONGPRESS_TIME = EmuManager.getCurrentLayout().longpress.timing;

			showLongpressInfo = EmuManager.getCurrentLayout().longpress.showInfo;
			longpressVibrate = EmuManager.getCurrentLayout().longpress.vibrate;
			longpressInfo = EmuManager.getCurrentLayout().longpress.infoMessage;
		}

		// Swipes are read even when the mouse is disabled, because swipe items can drive keys and
		// other widgets.
		doSwipes = EmuManager.getCurrentLayout().swipes.isEnabled();

		// Example: double tap off, long press off, swipes on gives true, so every down is routed
		// through the delayed-action path.
		doDelayedAction = doDoubleTap || doLongpress || doSwipes;
		isSwiping = false;
		// Each pointer gets the new flags, and isSwiping was reset above, so a swipe in progress
		// does not survive a settings change.
		for(int i = 0; i<maxTouchPointers; i++) {
			touchPointers[i].update(doDoubleTap, doLongpress, doSwipes);
		}
	}

	/**
	 * initialized is set first because update() at the end would otherwise call initialize again.
	 * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
	 * that has one.
	 */
	private static void initialize() {
		initialized = true;
		handler = getHandlerEvents();
		touchPointers = new ClassicTouchPointer[maxTouchPointers];
		for(int i = 0; i< maxTouchPointers; i++) {
			touchPointers[i] = new ClassicTouchPointer(handler, i);
		}

		MSG_DELAYED_ACTION_MAX_ID = MSG_DELAYED_ACTION + maxTouchPointers - 1;
		MSG_LONGPRESS_ACTION_MAX_ID = MSG_LONGPRESS_ACTION + maxTouchPointers - 1;
		MSG_SWIPE_ACTION_MAX_ID = MSG_SWIPE_ACTION + maxTouchPointers - 1;
		// Math.max sets a floor, so low-density screens still get at least 5 and 45 pixels.
		distanceSmall = Math.max(Global.DensityToPixels(1), 5);
		distanceLarge = Math.max(Global.DensityToPixels(15), 45);
		update();
	}

	/**
	 * Maps a message code back to its pointer by subtracting the base. For example, 1202 calls
	 * longPressActionFinish on touchPointers[2]. A delayed-action timeout finishes with argument
	 * -1, while onDown and onUp pass 0 and 1.
	 */
	public static Handler getHandlerEvents() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what >= MSG_DELAYED_ACTION && msg.what <= MSG_DELAYED_ACTION_MAX_ID) {
					if(Log.DEBUG) Log.log("PlayMode doubletap msg arrived");
					touchPointers[msg.what - MSG_DELAYED_ACTION].finishDelayedAction(-1);
				} else if(msg.what >= MSG_LONGPRESS_ACTION && msg.what <= MSG_LONGPRESS_ACTION_MAX_ID) {
					if(Log.DEBUG) Log.log("PlayMode longpress msg arrived");
					touchPointers[msg.what - MSG_LONGPRESS_ACTION].longPressActionFinish();
				} else if(msg.what >= MSG_SWIPE_ACTION && msg.what <= MSG_SWIPE_ACTION_MAX_ID) {
					if(Log.DEBUG) Log.log("PlayMode swipe msg arrived");
					ClassicTouchPointer pointer = touchPointers[msg.what - MSG_SWIPE_ACTION];
					pointer.finishSwipeAction();
				}
			}
		};
	}

	/**
	 * Hit-tests from the last layer to the first, and within a layer from the last widget to the
	 * first. Each widget that contains the point and accepts onTouchDown is appended. The first
	 * such widget that is not pass-through ends the search. A modal layer stops the search after
	 * its own widgets. Example: a pass-through overlay A above button B gives [A, B] and returns
	 * 2.
	 */
	public static int touchWidgets(Widget[] widgets, int pointerID, int i, float x, float y, MotionEvent event) {
		int size = 0;

		List<Layer> layers = EmuManager.current.layers;
		int index = layers.size();
		Mode mode = EmuManager.mode;

		while (index > 0) {
			index--;
			Layer layer = layers.get(index);

			if (!layer.isVisible) {
				continue;
			}

			int widgetIndex = layer.widgets.size();

			while (widgetIndex > 0) {
				widgetIndex--;

				Widget widget = layer.widgets.get(widgetIndex);

				// In play mode, non-layout and hidden widgets cannot be touched; other modes can
				// touch them.
				if ((widget.isNonLayout() || widget.isHidden) && mode == Mode.play) {
					continue;
				}

				if (widget.containsPoint(x, y)) {
					if (widget.onTouchDown(pointerID, i, event)) {
						widgets[size] = widget;
						size++;

						if (!widget.isPassThrough)
							return size;
					}
				}
			}

			if (layer.isModal)
				return size;
		}

		return size;
	}

	private static boolean onDown(MotionEvent event, int type) {
		int i = event.getActionIndex();
		int actionID = event.getPointerId(i);
		if(Log.DEBUG) Log.log("-------------PlayMode DOWN----------pointerID["+actionID+"]");
		// Pointer ids beyond the fixed pool are not handled and the event is reported as not
		// consumed.
		if(actionID >= maxTouchPointers) {
			return false;
		}

		// Marks the pointer active so onMove processes it.
		pointers[actionID] = 1;

		float x = event.getX(i);
		float y = event.getY(i);

		// A physical mouse button press skips widgets entirely. The button number selects the
		// pointer slot, and 1 maps to right while any other positive value maps to middle.
		if(type == TYPE_MOUSE) {
			int button = PhysicalMouse.lastButton;
			if (button > 0) {
				touchPointers[button].mouseDown(x, y, button == 1 ? MouseButton.right : MouseButton.middle, false);
				return true;
			}
		}
		ClassicTouchPointer pointer = touchPointers[actionID];
		pointer.widgetsSize = touchWidgets(pointer.widgets, actionID, i, x, y, event);

		// While a modal layer is open, touches reach widgets only and never the mouse.
		if(EmuManager.current.currentModalLayerIndex > -1) return true;

		// Widgets are recorded from the top down and the search stops at the first opaque one, so
		// the last entry is pass-through only when every hit was. Only then does the touch act as
		// a mouse.
		if(pointer.widgetsSize == 0 || pointer.widgets[pointer.widgetsSize-1].isPassThrough) {
			// no widget/button in reach
			down_time = event.getEventTime();

			if(mousePointerID == -1) {
				mousePointerID = actionID;
				pointer.setDown = true;
				down_x = x;
				down_y = y;
			}
			pointer.downX = x;
			pointer.downY = y;

			lastDownPointerID = actionID;
			// A second finger while another pointer owns the mouse is a two-point tap. Any pending
			// gesture of the owner is cancelled, and a started swipe is undone by moving the mouse
			// back to the owner's backed-up position. Then twoPointButton is pressed, and no
			// gesture is started for this finger.
			if(doTwoPoint && mousePointerID != actionID) {
				// a second pointer is active
				ClassicTouchPointer master_pointer = touchPointers[mousePointerID];
				if(doDelayedAction && master_pointer.isDelayedActive) {
					master_pointer.isDelayedActive = false;
					master_pointer.cancelDelayedAction();
					if(master_pointer.isSwipeActive) {
						master_pointer.cancelSwipesAction();
						isSwiping = false;
						master_pointer.isSwipeActive = false;
						ClassicPlayScheme.solveMouseMove(mousePointerID, master_pointer.backupX, master_pointer.backupY);
					}
				}
				if(doTwoPointDownOnly) {
					master_pointer.mouseDown(-1, -1, twoPointButton, false);
				} else {
					pointer.mouseDown(-1, -1, twoPointButton, false);
				}

				return true;
			}

			// mouse down inside delayed Time
			if(doDelayedAction) {
				// double-tab active
				if(Log.DEBUG) Log.log("PlayMode DOWN 1");
				if(pointer.isDelayedActive) {
					if(!pointer.matchDelayedDistance(x, y, ClassicPlayScheme.distanceLarge)) {
						// point are not equals don't wait for the second point
						if(Log.DEBUG) Log.log("PlayMode DOWN 2");
						pointer.cancelDelayedAction();
						pointer.finishDelayedAction(0);
					}
				}

				if(!pointer.isDelayedActive) {
					// not a doubletap is active
					if(Log.DEBUG) Log.log("PlayMode DOWN 3");
					// store stats for all other actions
					pointer.backupInputValues(x, y, event.getEventTime(), event.getPointerCount());
					pointer.startDelayedEvent();
				}

				if (pointer.countDelayedTaps()) {
					if(Log.DEBUG) Log.log("PlayMode DOWN 4");
					pointer.cancelDelayedAction();
					pointer.finishDelayedAction(0);
				}
			} else {
				// Without gestures, an absolute mouse, stylus or physical mouse presses at the
				// touch point, or only moves in two-point mode. A relative touch mouse does
				// nothing here because onUp decides taps.
				if(EmuManager.getMouseType() == MouseType.absolute || type == TYPE_SPEN || type == TYPE_MOUSE) {
					if (doTwoPoint) {
						// only move mouse to this position
						if (mousePointerID == actionID) {
							ClassicPlayScheme.solveMouseMove(actionID, x, y);
						}
					} else {
						pointer.mouseDown(x, y, EmuManager.getMouseButton(), EmuManager.double_click);
					}
				}
			}
		}
		if(Log.DEBUG) Log.log("-------------/PlayMode DOWN----------");
		return true;
	}

	private static boolean onUp(MotionEvent event, int type) {
		int i = event.getActionIndex();
		int actionID = event.getPointerId(i);
		if(Log.DEBUG) Log.log("-------------PlayMode UP----------pointerID["+actionID+"]");

		if(actionID >= maxTouchPointers) {
			return false;
		}

		float x = event.getX(i);
		float y = event.getY(i);

		// Releases the same pointer slot that the matching button press used in onDown.
		if(type == TYPE_MOUSE) {
			int button = PhysicalMouse.lastButton;
			if (button > 0) {
				touchPointers[button].mouseUp(x, y);
				return true;
			}
		}
		ClassicTouchPointer pointer = touchPointers[actionID];
		// Stops the swipe timer so it cannot fire after the finger has lifted.
		if(doSwipes && pointer.isSwipeActive) {
			pointer.cancelSwipesAction();
		}
		boolean tapMouse;
		if (EmuManager.current.currentModalLayerIndex > -1){
			tapMouse = false;
		} else {
			// Same all-pass-through rule as onDown, forced to false while a modal layer is open.
			tapMouse = pointer.widgetsSize == 0 || (pointer.widgetsSize > 0 && pointer.widgets[pointer.widgetsSize - 1].isPassThrough);
		}

		// Releases held widgets from the last recorded to the first, then clears the list. Any
		// swipe state of this pointer is dropped first.
		if(pointer.widgetsSize > 0) {
			if(Log.DEBUG) Log.log("PlayMode : widget.up isDelayedAction : " + pointer.isDelayedActive + ", isSwiping : " + isSwiping);

			if (pointer.isSwipeActive) {
				isSwiping = false;
				pointer.isSwipeActive = false;
			}
			for (int j = pointer.widgetsSize-1; j >= 0; j--) {
				Widget widget = pointer.widgets[j];

				widget.onTouchUp(actionID, i, event);
				if (Log.DEBUG) Log.log("-------------PlayMode widget UP ["+widget.getText()+"] pointerID["+actionID+"]");
			}
			pointer.widgetsSize = 0;
		}

		if(tapMouse) {
			// mouse only with the first down
			if(doTwoPoint) {
				if(doTwoPointDownOnly) {
					// normally the mousePointerID should be DownEvent pointer
					if(mousePointerID == actionID)
						pointer.mouseUp(-1, -1);
				} else {
					pointer.mouseUp(-1, -1);

					if(mousePointerID != actionID) {
						pointers[actionID] = 0;
						return true;
					}
				}
			}
			if(doDelayedAction) { // mouse down inside delayed Time
				// A key swipe that left its key down, set by doSwipe for key-up-on-next-touch
				// items, gets its key released on this lift.
				if (isSwiping) {
					if(Log.DEBUG) Log.log("PlayMode swipe finished by user");
					SwipeItem swipeItem = EmuManager.current.swipes.lastSwipe;
					if (swipeItem != null && swipeItem.getWidget().getType() == WidgetType.key && swipeItem.getWidget().getPushState() == PushState.down) {
						if(Log.DEBUG) Log.log("PlayMode onSwipe : keyUp");
						((KeyWidget) swipeItem.getWidget()).sendKeyUp(0);
					}
				}
				if(pointer.isDelayedActive) {
					// Lift within distanceLarge of the first down. If a swipe fired with
					// move_mouse after it, an absolute mouse moves to the lift point when it lies
					// in the video rectangle, and to fixed coordinates otherwise. The pending
					// action is then cancelled.
					if(pointer.matchDelayedDistance(x, y, ClassicPlayScheme.distanceLarge)) {
						// are on the same position
						// swipe has to be back here
						if(doSwipes && isSwiping && EmuManager.current.swipes.lastSwipe.getAfterSwipe() == Swipes.AfterSwipeAction.move_mouse) {
							if(EmuManager.getMouseType() == MouseType.absolute) {
								// move mouse
								Rect r = EmuVideo.getScreenRect();
								// Horizontal bounds are inclusive and vertical bounds exclusive.
								// With a rect of 0,0 to 800,600, (800,300) is inside but (400,600)
								// is not.
								if(x >= r.left && x <= r.right && y > r.top && y < r.bottom) {
									ClassicPlayScheme.solveMouseMove(actionID, x, y);
								} else {
									ClassicPlayScheme.solveMouseMove(false, actionID, 500, 500, false, false);
								}
							}
							isSwiping = false;
							pointer.isSwipeActive = false;
							pointer.cancelDelayedAction();
							pointers[actionID] = 0;
							return true;
						}
						if (pointer.countDelayedTaps()) {
							pointer.finishDelayedAction(1);
						}
					} else {
						// The finger travelled farther than distanceLarge, so the gesture is
						// evaluated as a swipe from the backed-up start point.
						pointer.isDelayedActive = false;
						if(doSwipes) {
							isSwiping = false;
							onSwipe(actionID, x, y, pointer.backupX, pointer.backupY);
						}
					}
					pointer.isSwipeActive = false;
				} else {
					// No pending gesture, so the action finishes with the lift value.
					pointer.finishDelayedAction(1);
				}
			} else {
				if(EmuManager.getMouseType() == MouseType.absolute || type == TYPE_SPEN || type == TYPE_MOUSE) {
					// In two-point mode, a lone tap by the owning pointer with no second finger
					// since is turned into a press before the release, so it still clicks.
					if (doTwoPoint && mousePointerID == actionID && actionID == lastDownPointerID) {
						pointer.mouseDown(-1, -1, EmuManager.getMouseButton(), false);
					}
					pointer.mouseUp(-1, -1);
				} else {
					// touch mouse is on
					MouseButton button = EmuManager.getMouseButton();
					// Relative touch mouse tap test. The time is measured from the shared
					// down_time, and the distance from this pointer's own down point. Example:
					// down at (100,100), up 120 ms later at (103,102) with distanceSmall 5 gives a
					// click, while 350 ms or a 6 px move does not.
					long time_release = event.getEventTime();
					long time = time_release - down_time;
					float distanceX = Math.abs(x - pointer.downX);
					float distanceY = Math.abs(y - pointer.downY);

					if(time > 10 && time < 300 && distanceX < ClassicPlayScheme.distanceSmall && distanceY < ClassicPlayScheme.distanceSmall) {
						// a tab appeared
						pointer.mouseDown(x, y, button, EmuManager.double_click);
					}
					pointer.mouseUp(-1, -1);
				}
			}
			// Gives up mouse ownership so the next down on an empty area can claim it.
			if(mousePointerID == actionID) mousePointerID = -1;
		}

		pointers[actionID] = 0;
		if(Log.DEBUG) Log.log("-------------/PlayMode UP----------");
		return true;
	}
	/**
	 * 1 while a pointer is down or hovering, 0 otherwise; onMove skips pointers marked 0.
	 */
	private static final int[] pointers = new int[maxTouchPointers];

	/*
	 * gui play handles all mouse moves
	 */
	private static boolean onMove(MotionEvent event, int type) {
		if (Log.DEBUG) Log.log("PlayMode move.....");
		int i, j, k;
		float x, y;
		boolean found;
		// Counts moves accepted by checkMouseMove during this event; only the last one is sent
		// after the loop.
		updateMouse = 0;
		boolean hasModal = EmuManager.current.currentModalLayerIndex > -1;

		int events = event.getPointerCount();
		for (i = 0; i < events; i++) {
			int actionID = event.getPointerId(i);
			if(actionID >= maxTouchPointers || pointers[actionID] == 0) {
				continue;
			}

			ClassicTouchPointer pointer = touchPointers[actionID];
			x = event.getX(i);
			y = event.getY(i);

			pointer.setMoveCoordinates(x, y);

			// A pending gesture is cancelled by cancelActionsOutOfDistance when the finger strays,
			// which lets a drag become a mouse move.
			if(doDelayedAction) {
				// don't evaluate actions out of ranges
				if(pointer.isDelayedActive) {
					if(Log.DEBUG) Log.log("PlayMode movement, isSwipeActive : " + pointer.isSwipeActive + ", isDoubleTapActive : " + pointer.isDoubleTapActive);
					pointer.cancelActionsOutOfDistance(x, y);
				} else {
					if(Log.DEBUG) Log.log("PlayMode doDelayedAction is not active");
				}
			}

			Widget[] widgets = currentWidgets;
			int[] bits = currentWidgetsBits;

			int widgetCount = EmuManager.findWidgets(widgets, x, y);

			for (j = 0; j < widgetCount; j++) {
				bits[j] = 0;
			}
			// this event is now the previous event
			pointer.tmpWidgetsSize = 0;
			for (j = 0; j < pointer.widgetsSize; j++) {
				Widget widget = pointer.widgets[j];
				found = false;

				for (k = 0; !found && k < widgetCount; k++) {
					if (widget == widgets[k]) {
						found = true;
						bits[k] = 1;
					}
				}

				if (!found) {
					if(widget.isDeactivatedOnLeave) {
						widget.onTouchUp(actionID, i, event);
					} else {
						widget.moveOutside(actionID, x, y);
						pointer.tmpWidgets[pointer.tmpWidgetsSize] = widget;
						pointer.tmpWidgetsSize++;
					}
				} else {
					widget.moveInside(actionID, x, y);
					pointer.tmpWidgets[pointer.tmpWidgetsSize] = widget;
					pointer.tmpWidgetsSize++;
				}
			}

			// Widgets newly under the finger join the list if they are not tap-only and accept the
			// touch. Example: holding key A and sliding onto key B, where A deactivates on leave,
			// ends with only B held.
			for (j = 0; j < widgetCount; j++) {
				Widget widget = widgets[j];

				if (bits[j] == 0 && !widget.isOnlyTappable() && widget.onTouchDown(actionID, i, event)) {
					pointer.tmpWidgets[pointer.tmpWidgetsSize] = widget;
					pointer.tmpWidgetsSize++;
				}
			}

			// Makes the rebuilt list current for the next move and for onUp.
			pointer.swapWidgetArrays();

			// Under a modal layer nothing moves the mouse. Otherwise, with no widgets and no
			// pending gesture, the move drives the mouse, and an absolute touch or stylus also
			// presses at the new point, which gives a drag.
			if(pointer.widgetsSize == 0 || hasModal) {
				if(!pointer.isDelayedActive && !hasModal) {
					// no widgets inside;
					checkMouseMove(pointer, actionID, x, y);
					if(type != TYPE_MOUSE) {
						// touch or spen move
						if(EmuManager.getMouseType() == MouseType.absolute) {
							pointer.mouseDown(x, y, EmuManager.getMouseButton(), EmuManager.double_click);

						}
					}
				}
			} else {
				if (pointer.widgets[pointer.widgetsSize - 1].isPassThrough) {
					if(!pointer.isDelayedActive) {
						checkMouseMove(pointer, actionID, x, y);
						if(type != TYPE_MOUSE) {
							// touch or spen move
							if(EmuManager.getMouseType() == MouseType.absolute) {
								pointer.mouseDown(x, y, EmuManager.getMouseButton(), EmuManager.double_click);
							}
						}
					}
				} else {
					// Sliding onto an opaque widget releases the mouse button and gives up
					// ownership.
					pointer.mouseUp(x, y);
					if (mousePointerID == actionID) mousePointerID = -1;
				}
			}
		}

		if (updateMouse > 0) {
			// make sure mouse update is executed if sdlbounds of mouse are updated
			solveMoveBackup();
		}

		return true;
	}

	/**
	 * Hovering claims the mouse if it is free. Only a stylus resets the relative origin at its
	 * hover point.
	 */
	private static boolean onHoverEnter(MotionEvent event, int type) {
		int i = event.getActionIndex();
		int actionID = event.getPointerId(i);
		if(actionID >= maxTouchPointers) {
			return true;
		}
		pointers[actionID] = 1;
		if(mousePointerID == -1) {
			mousePointerID = actionID;
			if(type == TYPE_SPEN) {
				float x =  event.getX(i);
				float y =  event.getY(i);

				down_x = x;
				down_y = y;
			}
		}
		return true;
	}

	private static boolean onHoverExit(MotionEvent event) {
		int i = event.getActionIndex();
		int actionID = event.getPointerId(i);

		if(actionID >= maxTouchPointers) {
			return false;
		}

		// Ends mouse ownership and activity for the hovering pointer.
		if(mousePointerID == actionID) mousePointerID = -1;
		pointers[actionID] = 0;

		return true;
	}

	private static boolean onHoverMove(MotionEvent event, int type) {
		int i = event.getActionIndex();
		int actionID = event.getPointerId(i);

		if(actionID >= maxTouchPointers) {
			return false;
		}
		// A physical mouse moves even when its pointer is not marked active; a stylus must have
		// entered hover first.
		if (type == TYPE_MOUSE || pointers[actionID] > 0) {
			float x =  event.getX(i);
			float y =  event.getY(i);
			solveMouseMove(actionID, x, y);

			// Only changes in button state act. The stylus secondary or primary button presses the
			// opposite of the configured button: right when the configured one is left, otherwise
			// left. Clearing the buttons releases it.
			if(type == TYPE_SPEN && hoverButton != event.getButtonState()) {
				hoverButton = event.getButtonState();
				if((hoverButton & MotionEvent.BUTTON_SECONDARY) != 0 || (hoverButton & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0) {
					touchPointers[actionID].mouseDown(x, y, EmuManager.getMouseButton() == MouseButton.left ? MouseButton.right : MouseButton.left, false);
				} else {
					touchPointers[actionID].mouseUp(-1, -1);
				}
			}
			return true;
		}
		return false;
	}

	public static boolean onTouch(MotionEvent event, int type) {
		if (!initialized)
			initialize();

		int action = event.getAction();
		// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger changed. Cancel is treated as a lift, and any unlisted action is
		// reported as consumed.
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return onDown(event, type);

			case MotionEvent.ACTION_UP:
				return onUp(event, type);
			case MotionEvent.ACTION_POINTER_UP:
				return onUp(event, type);
			case MotionEvent.ACTION_CANCEL:
				return onUp(event, type);
			case MotionEvent.ACTION_MOVE:
				return onMove(event, type);
			case MotionEvent.ACTION_HOVER_ENTER:
				if (type == TYPE_SPEN || type == TYPE_MOUSE)
					return onHoverEnter(event, type);
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				if (type == TYPE_SPEN || type == TYPE_MOUSE)
					return onHoverExit(event);
				break;
			case MotionEvent.ACTION_HOVER_MOVE:
				if (type == TYPE_SPEN || type == TYPE_MOUSE)
					return onHoverMove(event, type);
				break;
		}
		return true;
	}

	/**
	 * Claims the mouse if it is free. On the owner's first move after claiming, the relative
	 * origin is reset to this point. The eligibility check sends nothing; an accepted move is only
	 * recorded, and onMove sends the last one.
	 */
	public static void checkMouseMove(ClassicTouchPointer pointer, int actionID, float x, float y) {
		if(mousePointerID == -1) {
			mousePointerID = actionID;
			pointer.setDown = true;
		}
		if(actionID == mousePointerID && pointer.setDown) {
			pointer.setDown = false;
			down_x = x;
			down_y = y;
		}

		if (ClassicPlayScheme.solveMouseMove(true, actionID, x, y, true, true)) {
			updateMouse++;
			moveMouseType = EmuManager.getMouseType();
			movePointerID = actionID;
			moveX = x;
			moveY = y;
		}
	}

	/**
	 * Sends immediately, does not apply blockAbsoluteMove, and forces the absolute move.
	 */
	public static boolean solveMouseMove(int actionID, float x, float y) {
		return solveMouseMove(false, actionID, x, y, false, true);
	}

	/**
	 * Returns whether this pointer may move the mouse, and sends the move only when moveAllowed is
	 * false. Relative and physical modes accept only the owning pointer. Absolute mode refuses
	 * when deny_physical is set and EmuConfig.blockAbsoluteMove is on, and in two-point mode
	 * refuses non-owners. Any other mouse type returns false.
	 */
	public static boolean solveMouseMove(boolean moveAllowed, int actionID, float x, float y, boolean deny_physical, boolean force_move) {
		switch(EmuManager.getMouseType()) {
			case relative:
			case physical:
				if(mousePointerID != actionID) {
					return false;
				}
				if (!moveAllowed) {
					Input.setRelativeValues(actionID, x, y, down_x, down_y, MouseAction.move);
				}
				return true;
			case absolute:
				if (deny_physical && EmuConfig.blockAbsoluteMove)
					return false;

				if(doTwoPoint && mousePointerID != actionID)
					return false;

				if (Log.DEBUG) Log.log("PlayMode moving mouse to : [" + (int) x + "," + (int) y + "]");

				if (!moveAllowed) {
					Input.setAbsoluteValues(actionID, x, y, MouseAction.move, MouseButton.none, force_move);
				}
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Replays the snapshot from checkMouseMove. Relative input is measured from the current
	 * down_x/down_y, and absolute moves are always forced.
	 */
	public static void solveMoveBackup() {
		switch(moveMouseType) {
			case relative:
			case physical:
				Input.setRelativeValues(movePointerID, moveX, moveY, down_x, down_y, MouseAction.move);
				break;
			case absolute:
				Input.setAbsoluteValues(movePointerID, moveX, moveY, MouseAction.move, MouseButton.none, true);
				break;
			default:
				break;
		}
	}

	/**
	 * The dominant axis wins, and ties go to vertical. A rightward drag selects Direction.left and
	 * a downward one selects Direction.up. Example: from (100,100) to (180,120), dx 80 beats dy 20
	 * and x grew, so Direction.left. The matching swipe item runs only if it allows swiping.
	 */
	public static void onSwipe(int actionID, float x, float y, float x_start, float y_start) {
		Direction dir = Direction.none;
		if (Math.abs(x - x_start) > Math.abs(y - y_start)) {
			if (x > x_start) {
				if (Log.DEBUG) Log.log("right");
				dir = Direction.left;
			} else if (x <= x_start) {
				if (Log.DEBUG) Log.log("left");
				dir = Direction.right;
			}
		} else {
			if (y > y_start) {
				if (Log.DEBUG) Log.log("down");
				dir = Direction.up;
			} else if (y <= y_start) {
				if (Log.DEBUG) Log.log("up");
				dir = Direction.down;
			}
		}
		if (Log.DEBUG) Log.log("PlayMode onSwipe xy[" + x + "," + y + "] direction[" + dir + "]");
		if (dir != Direction.none) {
			SwipeItem swipeItem = EmuManager.current.swipes.getSwipeItem(dir);
			if (swipeItem != null && swipeItem.isSwipeAllowed()) {
				if (Log.DEBUG) Log.log("PlayMode swipe to !" + dir + "! starts.");
				isSwiping = true;
				ClassicPlayScheme.doSwipe(actionID, swipeItem);
			}
		}
	}

	/**
	 * Stores lastSwipe for onUp, which uses it to release a held key and to read the after-swipe
	 * action, then starts the swipe widget according to its type.
	 */
	public static void doSwipe(int actionID, SwipeItem swipeItem) {
		EmuManager.current.swipes.lastSwipe = swipeItem;

		switch (swipeItem.getWidget().getType()) {
			case combo:
				((Combo) (swipeItem.getWidget())).start();
				break;
			case folder:
				((Folder) (swipeItem.getWidget())).open();
				break;
			case key:
				KeyWidget keyWidget = ((KeyWidget) (swipeItem.getWidget()));
				// Key-up-on-next-touch items send only the key down, and the next lift in onUp
				// sends the key up; other items send down and up at once.
				if(swipeItem.isKeyUpOnNextTouch()) {
					if (Log.DEBUG) Log.log("PlayMode onSwipe : keyDown");
					keyWidget.sendKeyDown(0);
				} else {
					if (Log.DEBUG) Log.log("PlayMode onSwipe : keyDownUp");
					keyWidget.sendKeyDownUp(0);
				}
				break;
			case special:
				((SpecialAction) (swipeItem.getWidget())).start();
				break;
			case looper:
				((LooperWidget) (swipeItem.getWidget())).start();
				break;
			case point_click:
				// only press if a mouse is active
				if(!EmuManager.isMouseDisabled())
					((PointClick) (swipeItem.getWidget())).start(actionID);
				break;
			default:
				break;
		}
	}

}
