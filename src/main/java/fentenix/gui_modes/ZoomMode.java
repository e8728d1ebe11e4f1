/*
 * Handles touch input while the emulator screen is in zoom mode. One finger pans the scene by
 * shifting EmuVideo, two fingers pinch to change the magnification around their midpoint, and a
 * touch on the zoom widget is routed to that widget. start must run before onTouch, because it
 * allocates the tracked pointers and sets which widget is the hold button. Pointers are indexed by
 * pointer ID, and IDs of 3 or more are ignored. A short timed block after fingers land or lift
 * holds off move handling.
 */
package fentenix.gui_modes;

import android.view.MotionEvent;

import fentenix.Global;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.graphics.ScreenDesign;
import fentenix.graphics.opengl.GLTexture;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.ZoomWidget;

public class ZoomMode extends BaseMode {
	private boolean initialized;
	/**
	 * Slots indexed by pointer ID; primaryTouch, secondaryTouch and buttonTouch point into this
	 * array.
	 */
	private ZoomTouchPointer[] touches;
	private ZoomTouchPointer primaryTouch, secondaryTouch, buttonTouch;
	/**
	 * Move events are dropped until maxBlockTime milliseconds have passed since blockTime; see
	 * startBlock.
	 */
	private long blockTime, maxBlockTime;
	/**
	 * Minimum change in finger spread, in pixels, before a pinch changes the zoom.
	 */
	private int blockStep;
	private double maxMagnify;
	private ZoomWidget zoomWidget;
	private boolean holdWidgetPressed;
	private int maxTouchPointers;

	@Override
	public void init() {
		initialized = false;
		touches = null;
		primaryTouch = null;
		secondaryTouch = null;
		buttonTouch = null;
		blockTime = 0;
		// 2 dp converted to pixels, but never less than 3 pixels.
		blockStep = Global.DensityToPixels(2.0f);
		if (blockStep < 3)blockStep = 3;
		maxMagnify = 2.0;
	}

	/**
	 * Linear search for the index of a pointer ID in this event; if no pointer matches, the result
	 * equals getPointerCount().
	 */
	private int getIndexByPointerID(MotionEvent event, int pointerID) {
		int index = 0;
		while (index < event.getPointerCount()) {
			if (event.getPointerId(index) == pointerID) return index;
			index++;
		}
		return index;
	}

	@Override
	public boolean onTouch(MotionEvent event) {
		int iX, iY;
		float x, y;
		int pointerID, pointerIndex;
		ZoomTouchPointer touch;
		Widget widget;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				pointerIndex = event.getActionIndex();
				pointerID = event.getPointerId(pointerIndex);
				// Only IDs 0 to 2 have slots in touches.
				if (pointerID >= maxTouchPointers) return true;
				touch = touches[pointerID];

				if (touch == buttonTouch) {
					// hold button
					touch.widget.onTouchUp(pointerID, pointerIndex, event);
					// Clearing both links lets a later press on the widget claim buttonTouch
					// again.
					touch.widget = null;
					buttonTouch = null;
					return true;
				}

				// Lifting either zoom finger ends the pinch. If the primary finger lifted, the
				// secondary one takes over panning from its last position. Lifting any other finger
				// changes nothing, and a cancel ends both zoom fingers.
				boolean cancel = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL;
				if (touch != primaryTouch && touch != secondaryTouch && !cancel) return true;
				if (touch == primaryTouch) primaryTouch = secondaryTouch;
				if (cancel) primaryTouch = null;
				secondaryTouch = null;
				// Moves are ignored for 150 ms, so the finger left down does not pan straight
				// away.
				startBlock(150);
				EmuVideo.clearZoomPoint();
				break;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerIndex = event.getActionIndex();
				pointerID = event.getPointerId(pointerIndex);
				if (pointerID >= maxTouchPointers) return true;
				x = event.getX(pointerIndex);
				y = event.getY(pointerIndex);
				touch = touches[pointerID];
				// Hold button must be hit
				widget = EmuManager.findWidget(x, y);
				if (widget == zoomWidget) {
					// Only one finger may hold the button; a second press on it is ignored.
					if (buttonTouch != null) return true;
					buttonTouch = touch;
					touch.widget = widget;
					touch.widget.onTouchDown(pointerID, pointerIndex, event);
					break;
				}
				touch.widget = null;
				// down_* feeds the zoom centre, while lastMove* feeds the pan and pinch deltas.
				touch.lastMoveX = x;
				touch.down_x = x;
				touch.lastMoveY = y;
				touch.down_y = y;

				// The first finger pans, and moves are held off for 50 ms after it lands.
				if (primaryTouch == null) {
					primaryTouch = touch;
					startBlock(50);
				} else {
					// Any further finger becomes secondary and sets the zoom centre at the
					// midpoint of the two down points; a third finger replaces the second.
					secondaryTouch = touch;
					iX =  (int)Math.min(primaryTouch.down_x, secondaryTouch.down_x);
					iY = (int)Math.max(primaryTouch.down_x, secondaryTouch.down_x);
					int minY = (int)Math.min(primaryTouch.down_y, secondaryTouch.down_y);
					int maxY = (int)Math.max(primaryTouch.down_y, secondaryTouch.down_y);
					// iY holds the larger x here: down x 100 and 300 give iX = 100 + 100 = 200,
					// and y 50 and 150 give iY = 100.
					iX += (iY - iX) / 2;
					iY = minY + (maxY - minY) / 2;
					EmuVideo.setZoomPoint(iX, iY);
					EmuVideo.setZoomOn();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (System.currentTimeMillis() - blockTime < maxBlockTime) break;
				if (primaryTouch == null) break;
				// single finger pans the scene
				if (secondaryTouch == null) {
					pointerIndex = getIndexByPointerID(event, primaryTouch.pointerID);
					x = event.getX(pointerIndex);
					y = event.getY(pointerIndex);
					// Pan by the delta since the last move: lastMoveX 120 and x 130 add 10 to
					// sceneShiftX.
					EmuVideo.sceneShiftX += x - primaryTouch.lastMoveX;
					EmuVideo.sceneShiftY += y - primaryTouch.lastMoveY;
					primaryTouch.lastMoveX = x;
					primaryTouch.lastMoveY = y;
				} else {
					pointerID = primaryTouch.pointerID;
					touch = touches[pointerID];
					pointerIndex = getIndexByPointerID(event, pointerID);
					touch.nextMoveX = event.getX(pointerIndex);
					touch.nextMoveY = event.getY(pointerIndex);

					pointerID = secondaryTouch.pointerID;
					touch = touches[pointerID];
					pointerIndex = getIndexByPointerID(event, pointerID);
					touch.nextMoveX = event.getX(pointerIndex);
					touch.nextMoveY = event.getY(pointerIndex);

					// detect finger movement
					iX = (int)Math.max(Math.abs(primaryTouch.lastMoveX - secondaryTouch.lastMoveX),
							Math.abs(primaryTouch.lastMoveY - secondaryTouch.lastMoveY));
					iY = (int)Math.max(Math.abs(primaryTouch.nextMoveX - secondaryTouch.nextMoveX),
							Math.abs(primaryTouch.nextMoveY - secondaryTouch.nextMoveY));
					// if change

					if ((iY -= iX) > -blockStep && iY < blockStep) break;

					// A change under blockStep leaves lastMove untouched, so small moves add up:
					// with blockStep 3, a spread going from 200 to 202 is skipped, and a later 204
					// counts as 4 and zooms in.
					primaryTouch.lastMoveX = primaryTouch.nextMoveX;
					primaryTouch.lastMoveY = primaryTouch.nextMoveY;
					secondaryTouch.lastMoveX = secondaryTouch.nextMoveX;
					secondaryTouch.lastMoveY = secondaryTouch.nextMoveY;

					// calculate new magnify
					float magnify = EmuVideo.getSceneZoomValue();
					// Each accepted step moves the zoom by 0.05 whatever the distance; growing
					// past maxMagnify stops without zooming or redrawing, though the new positions
					// are kept.
					if (iY < 0)magnify -= 0.05;
					else {
						magnify += 0.05;
						if (magnify > maxMagnify) break;
					}

					// Shrinking below 1 resets the zoom and ignores moves for 800 ms.
					if (magnify < 1) {
						EmuVideo.resetZoom();
						startBlock(800);
					} else EmuVideo.zoom(magnify);
				}

				EmuVideo.redraw(true);
				break;
		}
		return true;
	}

	private void startBlock(int delay) {
		blockTime = System.currentTimeMillis();
		maxBlockTime = delay;
	}

	public void start(ZoomWidget open, int pointerID) {
		if(!initialized){
			// Three slots, matching maxTouchPointers.
			touches = new ZoomTouchPointer[3];
			touches[0] = new ZoomTouchPointer(0);
			touches[1] = new ZoomTouchPointer(1);
			touches[2] = new ZoomTouchPointer(2);
		}

		zoomWidget = open;
		// A duration of 1 makes the finger that opened the mode the button holder, so its later
		// lift goes to the widget; that pointerID must then be below 3.
		holdWidgetPressed = zoomWidget.duration == 1;

		maxTouchPointers = 3;

		if (holdWidgetPressed) {
			buttonTouch = touches[pointerID];
			buttonTouch.widget = zoomWidget;
		} else
			buttonTouch = null;

		primaryTouch = null;
		secondaryTouch = null;

		blockTime = 0;
	}

	@Override
	public void close() {
		EmuVideo.clearZoomPoint();
	}

	@Override
	public void draw(GLTexture texture, boolean redraw) {
		// Draws the emulator frame, then the current emulator's own drawing, then the screen
		// design in landscape.
		texture.draw();

		EmuManager.current.draw();
		if (Screen.isEmuLandscape()) ScreenDesign.draw();
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public Mode code() {
		return Mode.zoom;
	}
}
