/*
 * Queues mouse, keyboard and save/load-state requests in a ring of 256 reusable event objects and
 * replays them as native calls on this thread. The set*Values, saveState and loadState methods
 * fill the slot at writeIndex and then advance it. run empties the ring from readIndex about every
 * 20 ms, and first injects a relative move while gamepad-mapped directions are held. init must be
 * called before run, because it allocates the ring and the key table. Button masks, the last
 * position and timestamps carry over between events, so run can merge two pointers' buttons, pace
 * clicks and moves, and split long jumps.
 */
package fentenix.dosbox;

import android.graphics.Rect;

import fentenix.core.EmuConfig;
import fentenix.core.EmuManager;
import fentenix.core.NativeControl;
import fentenix.graphics.EmuVideo;
import fentenix.keyboard.KeyboardItem;
import fentenix.logging.Log;
import fentenix.mapper.Mapper;
import fentenix.mouse.MouseAction;
import fentenix.mouse.MouseButton;
import fentenix.mouse.MouseType;

public class InputService extends Thread {
	/**
	 * Cleared by shutDown. The outer loop checks it once per pass, so the thread stops only after
	 * the current drain and its 20 ms sleep.
	 */
	private volatile boolean running = false;
	/**
	 * gamepadEvent is built once and reused. processGamepadEvent makes the drain loop take
	 * gamepadEvent instead of a queued event, and tells it not to advance readIndex for it.
	 */
	private InputServiceObject gamepadEvent;
	private boolean processGamepadEvent;

	/**
	 * Last position sent to native code. For absolute events these are the 0..1000 values from
	 * convertPosition; for relative events they are the raw x and y. Repeats are detected by
	 * comparing against abs_x and abs_y.
	 */
	private float lastX = 0, lastY = 0;
	private int buttonIndex = -1;
	private MouseAction lastAction = MouseAction.none;
	/**
	 * mask[pointerID][button] is 1 while that pointer holds that button. Native down and up are
	 * sent only when rows 0 and 1 are both clear for the button, so two pointers holding the same
	 * button give one press and one release.
	 */
	private int[][] mask = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };

	/**
	 * Wall-clock milliseconds. run uses them for double-click detection, move throttling and
	 * minimum gaps between down, up and move.
	 */
	private long lastUpTime, lastDownTime, lastMoveTime, lastMoveSentTime;

	/**
	 * The ring is shared by producers and run. The slot is filled before the volatile writeIndex
	 * advances, so run sees a complete event once the index moves.
	 */
	private volatile static InputServiceObject[] events;
	private static volatile int readIndex, writeIndex;
	public static final int maxEvents = 256;
	/**
	 * When true, each button down flips isFirstMouseUpDisabled, so every other matching up is not
	 * sent to native code.
	 */
	public volatile boolean disableEverySecondMouseUp = false;
	public volatile boolean isFirstMouseUpDisabled = false;

	/**
	 * Key state indexed by key code, up to 255. It is used to drop key events that repeat the
	 * current state.
	 */
	public static KeyboardItem[] keys;

    /**
     * When set, setRelativeValues stores downY as y, so vertical motion is dropped.
     */
    private boolean relMouseYLock;

	/**
	 * Equal indexes mean the ring is empty.
	 */
	private InputServiceObject getReadEvent() {
		if (writeIndex == readIndex)
			return null;
		return events[readIndex];
	}

	/**
	 * Reports full when advancing by two would land on readIndex; for example readIndex 10 and
	 * writeIndex 8 return null, so at most 254 events wait. Callers fill the slot and then call
	 * incWriteIndex.
	 */
	InputServiceObject getWriteEvent() {
		if ((writeIndex + 2) % maxEvents == readIndex)
			return null;
		return events[writeIndex];
	}

	/**
	 * Wraps modulo 256, so 255 becomes 0.
	 */
	void incReadIndex() {
		readIndex = (readIndex + 1) % maxEvents;
	}

	void incWriteIndex() {
		writeIndex = (writeIndex + 1) % maxEvents;
	}

	/**
	 * Allocates all 256 event objects up front; producers only overwrite their fields.
	 */
	public void init() {
		events = new InputServiceObject[maxEvents];
		for (int i = 0; i < maxEvents; i++)
			events[i] = new InputServiceObject();
		readIndex = writeIndex = 0;
		running = true;
		lastDownTime = 0;
		lastMoveTime = 0;
		lastMoveSentTime = 0;
		keys = new KeyboardItem[256];
		for (int i = 0; i < 256; i++) {
			keys[i] = new KeyboardItem();
		}
		lockRelativeMouseY(EmuManager.relMouseYLock);
	}

    public void lockRelativeMouseY(boolean relMouseYLock) {
        this.relMouseYLock =  relMouseYLock;
    }

    /**
     * Save requests use eventType 2 with the slot in keyCode. Like every producer here, it
     * silently drops the request when the ring is full.
     */
    public void saveState(int slot) {
		InputServiceObject o = getWriteEvent();
		if (o == null)
			return;
		o.eventType = 2;
		o.keyCode = slot;
		incWriteIndex();
	}

	public void loadState(int slot, int fd) {
		InputServiceObject o = getWriteEvent();
		if (o == null)
			return;
		// Load requests use eventType 3; run passes keyCode and pointerID to nativeLoadState.
		o.eventType = 3;
		o.keyCode = slot;
		// pointerID carries the file descriptor for load requests.
		o.pointerID = fd;
		incWriteIndex();
	}

	/**
	 * Absolute events zero down_x and down_y. A skippable move is dropped by run if it arrives
	 * within 20 ms of the last sent move.
	 */
	public void setAbsoluteValues(int id, float x, float y, MouseAction action, MouseButton button, boolean displayCoordinates, boolean skippable) {
		InputServiceObject o = getWriteEvent();
		if (o == null)
			return;
		o.eventType = 0;
		o.pointerID = id;
		o.x = x;
		o.y = y;
		o.down_x = 0.0f;
		o.down_y = 0.0f;
		o.mouseType = MouseType.absolute;
		o.action = action;
		o.button = button;
		o.displayCoordinates = displayCoordinates;
		o.skippable = skippable;
		o.eventTime = System.currentTimeMillis();
		incWriteIndex();
	}

	/**
	 * Relative events always use button none and displayCoordinates true. With the Y lock on, y
	 * equals down_y.
	 */
	public void setRelativeValues(int id, float x, float y, float downX, float downY, MouseAction action) {
		InputServiceObject o = getWriteEvent();
		if (o == null)
			return;
		o.eventType = 0;
		o.pointerID = id;
		o.x = x;
		o.y = relMouseYLock ? downY : y;
		o.down_x = downX;
		o.down_y = downY;
		o.mouseType = MouseType.relative;
		o.action = action;
		o.button = MouseButton.none;
		o.displayCoordinates = true;
		o.eventTime = System.currentTimeMillis();
		incWriteIndex();
	}

	public void setMouseValues(int id, float x, float y, MouseAction action, MouseButton button, boolean displayCoordinates) {
		InputServiceObject o = getWriteEvent();
		if (o == null)
			return;
		o.eventType = 0;
		o.pointerID = id;
		o.x = x;
		o.y = y;
		o.action = action;
		o.button = button;
		// The mouse type is read when the event is queued, not when run processes it.
		o.mouseType = EmuManager.getMouseType();
		o.displayCoordinates = displayCoordinates;
		o.eventTime = System.currentTimeMillis();
		incWriteIndex();
	}
	
	public void setKeyboardValues(int keyCode, boolean isUnicode, boolean pressed, boolean isCtrl, boolean isAlt, boolean isShift) {
		InputServiceObject o = getWriteEvent();
		if (o == null)
			return;
		o.eventType = 1;
		o.keyCode = keyCode;
		o.isCtrl = isCtrl;
		o.isAlt = isAlt;
		o.isShift = isShift;
		o.isDown = pressed;
		o.isUnicode = isUnicode;
		incWriteIndex();
	}

	@Override
	public void run() {
		try {
			long elapsed;
			InputServiceObject o;
			processGamepadEvent = false;
			while (running) {
				// mapped gamepad directions move the mouse relatively
				if (Mapper.mleft || Mapper.mright || Mapper.mup || Mapper.mdown) {
					if (gamepadEvent == null) {
						gamepadEvent = new InputServiceObject();
						gamepadEvent.eventType = 0;
						gamepadEvent.pointerID = -1;
						gamepadEvent.mouseType = MouseType.relative;
						gamepadEvent.action = MouseAction.move;
						gamepadEvent.button = MouseButton.none;
						gamepadEvent.displayCoordinates = true;
					}
					// If both opposite directions are held, right wins over left and down wins
					// over up.
					float dx = Mapper.mleft ? -Mapper.mouseRateX : 0.0f;
					if (Mapper.mright)
						dx = Mapper.mouseRateX;
					float dy = Mapper.mup ? -Mapper.mouseRateY : 0.0f;
					if (Mapper.mdown)
						dy = Mapper.mouseRateY;
					// x minus down_x is always dx. gamepadMouseX resets to 0 once it leaves -100..100:
					// with rate 5 and gamepadMouseX 98, x is 103, down_x is 98, then gamepadMouseX becomes 0.
					gamepadEvent.x = dx + gamepadMouseX;
					gamepadEvent.y = dy + gamepadMouseY;
					gamepadEvent.down_x = gamepadMouseX;
					gamepadEvent.down_y = gamepadMouseY;
					gamepadEvent.eventTime = System.currentTimeMillis();
					gamepadMouseX = gamepadEvent.x;
					gamepadMouseY = gamepadEvent.y;
					if (gamepadMouseX > 100)
						gamepadMouseX = 0;
					if (gamepadMouseX < -100)
						gamepadMouseX = 0;
					if (gamepadMouseY > 100)
						gamepadMouseY = 0;
					if (gamepadMouseY < -100)
						gamepadMouseY = 0;
					processGamepadEvent = true;
				}
				// Takes the gamepad move first, then queued events until the ring is empty. The 20
				// ms sleep runs only after that.
				do {
					if (processGamepadEvent)
						o = gamepadEvent;
					else
						o = getReadEvent();
					if (o == null)
						break;
					if (o.eventType == 1) {
						KeyboardItem k;
						// Unicode codes are cut to their low 8 bits to fit the 256-entry table;
						// other codes index it directly.
						if (o.isUnicode)
							k = keys[o.keyCode & 0xff];
						else
							k = keys[o.keyCode];
						// Only changes of pressed state or modifiers reach native code; an
						// identical repeat is dropped.
						if (!k.equals(o.isDown, o.isCtrl, o.isAlt, o.isShift)) {

							k.isDown = o.isDown;
							k.isCtrl = o.isCtrl;
							k.isAlt = o.isAlt;
							k.isShift = o.isShift;
							if (o.isDown)
								k.downTime = System.currentTimeMillis();
							else {
								// keep the key held for a minimum time before releasing
								long timeDiff = System.currentTimeMillis() - k.downTime;
								// Example: pressed at 1000 and released at 1030 gives a 51 ms
								// sleep. An interrupt here reaches only the outer catch, which
								// ends the service.
								if (timeDiff < 81) {
									Thread.sleep(81 - timeDiff);
								}
							}
							NativeControl.sendNativeKey(1, o.keyCode, o.isDown, o.isCtrl, o.isAlt, o.isShift);
						}
					} else if (o.eventType == 0) {
						// Events that convertPosition rejects are still consumed, because the read
						// index advances below.
						if (convertPosition(o)) {
							switch (o.action) {
								case down:
									// An absolute press first moves the pointer to the touch
									// point, unless it is already there or the position is the -1
									// sentinel.
									if (o.isAbsolute())
										if (o.x > -1 && o.y > -1) {
											if ((lastX != abs_x || lastY != abs_y)) {
												if (Log.DEBUG)
													Log.log("NATIVEMOVE DOWN : abs_x, abs_y[" + abs_x + "," + abs_y + "]");
                                                if (EmuConfig.microsoftMouseFix) {
                                                    tmp_ms_limitX = getMSLimitWidth();
                                                    tmp_ms_limitY = getMSLimitHeight();
                                                    tmp_ms_shiftX = abs_x - (int) lastX;
                                                    tmp_ms_shiftY = abs_y - (int) lastY;
                                                }
												if (EmuConfig.microsoftMouseFix && (Math.abs(tmp_ms_shiftX) > tmp_ms_limitX || Math.abs(tmp_ms_shiftY) > tmp_ms_limitY)) {
													// split a long jump into several smaller moves
													int steps = Math.max(Math.abs(tmp_ms_shiftX / tmp_ms_limitX)+1, Math.abs(tmp_ms_shiftY / tmp_ms_limitY)+1);
													int stepX = tmp_ms_shiftX / steps;
													int stepY = tmp_ms_shiftY / steps;
													int k = 0;
													while (k < steps) {
														k++;
														if (k == steps)
															NativeControl.nativeMouse(1, 0, 0, abs_x, abs_y, MouseAction.down.get(), MouseButton.none.get());
														else {
															NativeControl.nativeMouse(1, 0, 0, abs_x - stepX * (steps - k), abs_y - stepY * (steps - k), MouseAction.down.get(), MouseButton.none.get());
															Thread.sleep(10);
														}
													}
													lastAction = MouseAction.move;
												} else {
													if (Log.DEBUG)
														Log.log("check doubleclick a[" + lastAction + "] time : " + (o.eventTime - lastDownTime) + " Math.absXY(" + Math.abs(lastX - abs_x) + "," + Math.abs(lastY - abs_y) + ")");
													// Treated as a double-click: the last action was an
													// up, the new point is within 50 units per axis, and
													// the event is within 300 ms of the last down. In
													// that case the pointer is not moved, so the second
													// click lands where the first did.
													if (lastAction == MouseAction.up && !(Math.abs(lastX - abs_x) > 50) && !(Math.abs(lastY - abs_y) > 50) && Math.abs(o.eventTime - lastDownTime) <= 300) {
														if (Log.DEBUG)
															Log.log("doubleclick");
													} else {
														if (Log.DEBUG)
															Log.log("!doubleclick");
														NativeControl.nativeMouse(1, 0, 0, abs_x, abs_y, MouseAction.down.get(), MouseButton.none.get());
														lastAction = MouseAction.move;

													}
												}
												lastX = abs_x;
												lastY = abs_y;
											}
										}
									// A negative button index means a positioning-only press, so
									// nothing is marked or clicked.
									this.buttonIndex = o.button.get();
									if (this.buttonIndex < 0)
										break;
									if (disableEverySecondMouseUp)
										isFirstMouseUpDisabled = !isFirstMouseUpDisabled;
									// The press is sent only if neither pointer already holds this
									// button. A move just before gets a 100 ms pause so it settles
									// first.
									if (this.mask[0][this.buttonIndex] == 0 && this.mask[1][this.buttonIndex] == 0) {
										try {
											if (lastAction == MouseAction.move)
												Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										if (Log.DEBUG)
											Log.log("touchaction Ndown : " + this.buttonIndex);
										NativeControl.nativeMouse(1, 0, 0, -1, -1, MouseAction.down.get(), this.buttonIndex);
										lastDownTime = System.currentTimeMillis();
										lastAction = MouseAction.down;
										if (Log.DEBUG)
											Log.log("NATIVE DOWN");
									}
									// pointerID selects the mask row, so it must be 0..3.
									this.mask[o.pointerID][this.buttonIndex] = 1;
									break;
								case up:
									this.buttonIndex = o.button.get();
									if (this.buttonIndex < 0)
										break;
									// The mask is cleared even when the release is suppressed
									// below, so a later down can press again.
									this.mask[o.pointerID][this.buttonIndex] = 0;
									if (disableEverySecondMouseUp && isFirstMouseUpDisabled)
										break;
									if (this.mask[0][this.buttonIndex] == 0 && this.mask[1][this.buttonIndex] == 0) {
										// Keeps at least 100 ms between the later of the last down
										// and the last sent move and the up. Example: move sent at
										// 1040, up at 1090 gives elapsed 50 and a 50 ms sleep.
										if ((elapsed = System.currentTimeMillis() - Math.max(lastDownTime, lastMoveSentTime)) < 100) {
											try {
												Thread.sleep(100 - elapsed);
                                                if (Log.DEBUG)
                                                    Log.log("diff" + (100 - elapsed));
											} catch (InterruptedException e) {
											}
										}
										if (Log.DEBUG)
											Log.log("touchaction Nup : " + this.buttonIndex);
										NativeControl.nativeMouse(1, 0, 0, -1, -1, MouseAction.up.get(), this.buttonIndex);
										if (Log.DEBUG)
											Log.log("NATIVE UP");
										lastUpTime = System.currentTimeMillis();
										lastAction = MouseAction.up;
									}
									break;
								case move:
									if (o.isAbsolute()) {
										// Nothing to send for the -1,-1 sentinel or an unchanged
										// position.
										if ((o.x == -1 && o.y == -1) || (lastX == abs_x && lastY == abs_y))
											break;
										// Throttles skippable moves to one per 20 ms, measured
										// against the last sent move.
										if (o.skippable && o.eventTime - lastMoveTime < 20) {
											if (Log.DEBUG)
												Log.log("skipping move event skippable[" + o.skippable + "] o.eventTime[" + o.eventTime + "] lastMoveTime[" + lastMoveTime + "]");
											break;
										}
										if (Log.DEBUG)
											Log.log("NATIVEMOVE ABSOLUTE : abs_x, abs_y[" + abs_x + "," + abs_y + "]");
                                        if (EmuConfig.microsoftMouseFix) {
                                            tmp_ms_limitX = getMSLimitWidth();
                                            tmp_ms_limitY = getMSLimitHeight();
                                            tmp_ms_shiftX = abs_x - (int) lastX;
                                            tmp_ms_shiftY = abs_y - (int) lastY;
                                            // Small jumps go in one call; larger ones are split
                                            // into even steps 10 ms apart, as in the press case.
                                            if (Math.abs(tmp_ms_shiftX) <= tmp_ms_limitX && Math.abs(tmp_ms_shiftY) <= tmp_ms_limitY) {
                                                NativeControl.nativeMouse(1, 0, 0, abs_x, abs_y, MouseAction.down.get(), MouseButton.none.get());
                                            } else {
                                                // split a long jump into several smaller moves
                                                int steps = Math.max(Math.abs(tmp_ms_shiftX / tmp_ms_limitX)+1, Math.abs(tmp_ms_shiftY / tmp_ms_limitY)+1);
                                                int stepX = tmp_ms_shiftX / steps;
                                                int stepY = tmp_ms_shiftY / steps;
                                                int k = 0;
                                                while (k < steps) {
                                                    k++;
                                                    if (k == steps)
                                                        NativeControl.nativeMouse(1, 0, 0, abs_x, abs_y, MouseAction.down.get(), MouseButton.none.get());
                                                    else {
                                                        NativeControl.nativeMouse(1, 0, 0, abs_x - stepX * (steps - k), abs_y - stepY * (steps - k), MouseAction.down.get(), MouseButton.none.get());
                                                        Thread.sleep(10);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Without the fix, a move within 50 ms of a down or up
                                            // waits until 50 ms have passed.
                                            if (lastAction == MouseAction.down || lastAction == MouseAction.up) {
                                                if ((elapsed = System.currentTimeMillis() - (lastAction == MouseAction.down ? lastDownTime : lastUpTime)) < 50)
                                                    try {
                                                        Thread.sleep(50 - elapsed);
                                                    } catch (InterruptedException e) {
                                                    }
                                            }
                                            // Absolute moves are sent as action down with button
                                            // none, the same call the press branch uses to
                                            // position the pointer.
                                            NativeControl.nativeMouse(1, 0, 0, abs_x, abs_y, MouseAction.down.get(), MouseButton.none.get());
                                        }
										lastX = abs_x;
										lastY = abs_y;
									} else {
										if (Log.DEBUG)
											Log.log("NATIVEMOVE RELATIVE : x,y[" + (int) o.x + "," + (int) o.y + "] down_x,y[" + (int) o.down_x + "," + (int) o.down_y + "]");
										// Relative moves pass both the current and the reference
										// coordinates, truncated to int.
										NativeControl.nativeMouse(1, (int) o.x, (int) o.y, (int) o.down_x, (int) o.down_y, MouseAction.move.get(), MouseButton.none.get());
										lastX = o.x;
										lastY = o.y;
									}
									// Only sent moves update these; throttled or unchanged moves
									// have already left the switch.
									lastMoveTime = o.eventTime;
									lastAction = MouseAction.move;
									lastMoveSentTime = System.currentTimeMillis();

									break;
							}
							if (Log.DEBUG)
								Log.log("NATIVE MASK " + this.mask[0][0] + this.mask[0][1] + this.mask[0][2] + "|" + this.mask[1][0] + this.mask[1][1] + this.mask[1][2]);
						}
					} else if (o.eventType == 2)
						NativeControl.nativeSaveState(o.keyCode);
					else if (o.eventType == 3)
						NativeControl.nativeLoadState(o.keyCode, o.pointerID);
					// The gamepad event does not live in the ring, so the read index stays put for
					// it.
					if (processGamepadEvent) {
						processGamepadEvent = false;
					} else {
						incReadIndex();
					}
				} while (true);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
			// Any exception ends the thread, including an interrupt or a bad array index.
			if (Log.DEBUG)
				Log.log("MouseService error : " + e.getMessage());
		}
		// Runs whether the loop ended normally or by exception; it drops the shared tables and
		// clears Input.service.
		events = null;
		keys = null;
		Input.service = null;
	}

	/**
	 * Scratch values for splitting long jumps; they are recomputed before each use.
	 */
	private int tmp_ms_shiftX;
	private int tmp_ms_shiftY;
	private int tmp_ms_limitX;
	private int tmp_ms_limitY;

    private int getMSLimitWidth(){
        // The per-step limit in 0..1000 units is 500000 / max X; for a max X of 640 that is 781.
        return (int) (1000/(NativeControl.nativeGetMouseMaxX()/500.0));
    }

	private int getMSLimitHeight(){
		return (int) (1000/(NativeControl.nativeGetMouseMaxY()/500.0));
	}

	/**
	 * Outputs of convertPosition, read by run right after a true result.
	 */
	private int abs_x;
	private int abs_y;
	private double abs_xD;
	private double abs_yD;

	/**
	 * Running gamepad pointer position. run wraps it back to 0 outside -100..100.
	 */
	private float gamepadMouseX;
	private float gamepadMouseY;

	/**
	 * Returns false to make run skip the event. Relative events and the -1,-1 sentinel pass
	 * unchanged. Other absolute positions are stored in abs_x and abs_y.
	 */
	public boolean convertPosition(InputServiceObject o) {
		if (Log.DEBUG)
			Log.log("NATIVE CONVPOS1 : isRelative=" + o.mouseType + ", o.x,y[" + o.x + "," + o.y + "], dispCoord : " + o.displayCoordinates);
		if (!o.isAbsolute())
			return true;
		if (o.x == -1 && o.y == -1)
			return true;
		if (o.displayCoordinates) {
			Rect screen = EmuVideo.getScreenRect();
			if (screen == null)
				return false;
			if (screen.width() != 0 && screen.height() != 0) {
				if (Log.DEBUG)
					Log.log("NATIVE CONVPOS1 : screenL,T,W,H[" + screen.left + "," + screen.top + "," + screen.width() + "," + screen.height() + ",] o.x,y[" + o.x + "," + o.y + "]");
				// map screen coordinates to a 0..1000 range
				abs_xD = ((o.x - screen.left) * 1000.0f / screen.width());
				abs_yD = ((o.y - screen.top) * 1000.0f / screen.height());
				// Up to 20 units outside an edge snaps to that edge. Example: x 90 gives -12.5 and
				// becomes 0, while x 50 gives -62.5 and is rejected below.
				if (abs_xD < 0 && abs_xD >= -20)
					abs_xD = 0;
				if (abs_xD > 1000 && abs_xD <= 1020)
					abs_xD = 1000;
				if (abs_yD < 0 && abs_yD >= -20)
					abs_yD = 0;
				if (abs_yD > 1000 && abs_yD <= 1020)
					abs_yD = 1000;
				if (abs_xD < 0 || abs_xD > 1000)
					return false;
				if (abs_yD < 0 || abs_yD > 1000)
					return false;
				abs_x = (int) abs_xD;
				abs_y = (int) abs_yD;
			} else
				return false;
		} else {
			// Without display coordinates, the values are taken as already in the target range and
			// only truncated.
			abs_x = (int) o.x;
			abs_y = (int) o.y;
		}
		return true;
	}

	public void shutDown() {
		// Only requests a stop; run finishes the current pass before exiting.
		running = false;
	}
}
