/*
 * Turns Android gamepad motion events into emulator input. Trigger axes become key presses, and
 * the hat and analog sticks drive DirectionalJoystick instances or the native joystick call; a
 * stick can instead set four mouse-direction flags. All state is static. onHandleJoy reads every
 * axis and clears a per-event action counter, then handles triggers, hat, left stick and right
 * stick in that order, and each step that produces output raises the counter. reset restores
 * defaults and drops the lazily built joysticks and listeners, so the next event rebuilds them
 * from the current settings.
 */
package fentenix.mapper;

import android.view.MotionEvent;

import fentenix.core.EmuManager;
import fentenix.core.NativeControl;
import fentenix.dosbox.Input;
import fentenix.joystick.DirectionalJoystick;
import fentenix.keyboard.Keyboard;

public class DpadExternalAnalog
{
	/**
	 * Raw axis values from the latest event; Android reports sticks and hat in -1..1 and triggers
	 * in 0..1.
	 */
	private static float rightStickX;
	private static float rightStickY;
	private static float leftStickX;
	private static float leftStickY;
	private static float hatX;
	private static float hatY;

	private static float leftTrigger;
	private static float rightTrigger;

	private static DirectionalJoystick dpadJoystick;
	private static DirectionalJoystick leftStickJoystick;
	private static DirectionalJoystick rightStickJoystick;
	private static DirectionalJoystick.DirectionalJoystickListener nativeDpadListener;
	private static DirectionalJoystick.DirectionalJoystickListener digitalDpadListener;

	private static boolean leftTriggerHeld = false;
	private static boolean rightTriggerHeld = false;

	/**
	 * Last scaled values sent to nativeJoystick in two-axis mode, used to skip repeated sends;
	 * since they start at 0, a stick at rest sends nothing.
	 */
	private static int lastLeftStickX;
	private static int lastLeftStickY;
	private static int lastRightStickX;
	private static int lastRightStickY;

	/**
	 * Direction flags for mouse movement. Both mouse-mode sticks write the same four flags, so
	 * when both are enabled the right stick's result overwrites the left's within one event.
	 */
	public static boolean mleft = false;
	public static boolean mright = false;
	public static boolean mup = false;
	public static boolean mdown = false;

	public static int mouseRate;
	public static boolean mouseEnabled;
	public static float ljDeadZone;
	public static float rjDeadZone;

	public static boolean isLeftJoystickEnabled;
	public static boolean isLeftJoystickMouse;
	public static boolean isRightJoystickEnabled;
	public static boolean isRightJoystickMouse;
	public static boolean isLeftJoystickTwoAxis;
	public static boolean isRightJoystickTwoAxis;

	public static boolean ljDiagonals;
	public static boolean rjDiagonals;
	public static boolean dpadDiagonals;
	public static boolean nativeTwoAxisDpad;

	private static boolean mouseActive;
	/**
	 * Counts handled inputs for the current event only; onHandleJoy zeroes it first and returns
	 * false if it stays 0.
	 */
	private static int actionCount;

	public static MapperProfileItem hatup;
	public static MapperProfileItem hatdown;
	public static MapperProfileItem hatleft;
	public static MapperProfileItem hatright;
	public static MapperProfileItem ljup;
	public static MapperProfileItem ljdown;
	public static MapperProfileItem ljleft;
	public static MapperProfileItem ljright;
	public static MapperProfileItem rjup;
	public static MapperProfileItem rjdown;
	public static MapperProfileItem rjleft;
	public static MapperProfileItem rjright;
	public static MapperProfileItem L2;
	public static MapperProfileItem R2;

	/**
	 * Failures starting the input service are swallowed so axis handling still runs.
	 */
	private static boolean updateLeftStickMouse()
	{
		try
		{
			if (Input.service == null)
			{
				Input.start();
			}
		}
		catch (Exception e)
		{
		}

		// Math.round snaps each axis to -1, 0 or 1 but rounds half up: 0.5 already gives 1
		// (right), while -0.5 gives 0, so left and up need a value past -0.5.
		if (Math.round(leftStickX) == -1)
			mleft = true;
		else
			mleft = false;

		if (Math.round(leftStickX) == 1)
			mright = true;
		else
			mright = false;

		if (Math.round(leftStickY) == -1)
			mup = true;
		else
			mup = false;

		if (Math.round(leftStickY) == 1)
			mdown = true;
		else
			mdown = false;

		return mleft || mright || mup || mdown;
	}

	private static boolean updateRightStickMouse()
	{
		try
		{
			if (Input.service == null)
			{
				Input.start();
			}
		}
		catch (Exception e)
		{
		}

		if (Math.round(rightStickX) == -1)
			mleft = true;
		else
			mleft = false;

		if (Math.round(rightStickX) == 1)
			mright = true;
		else
			mright = false;

		if (Math.round(rightStickY) == -1)
			mup = true;
		else
			mup = false;

		if (Math.round(rightStickY) == 1)
			mdown = true;
		else
			mdown = false;

		return mleft || mright || mup || mdown;
	}

	// Triggers act as keys: pressed above 0.25, released when back below it
	private static void updateTriggerKeys()
	{
		if (L2 != null)
		{
			if (leftTrigger > 0.25f)
			{
				if (!leftTriggerHeld)
				{
					Keyboard.sendEvent(L2.dosboxKey.keyCode, true, L2.dosboxKey.ctrl, L2.dosboxKey.alt, L2.dosboxKey.shift);
					leftTriggerHeld = true;
				}
			}
			else
			{
				if (leftTriggerHeld)
				{
					Keyboard.sendEvent(L2.dosboxKey.keyCode, false, L2.dosboxKey.ctrl, L2.dosboxKey.alt, L2.dosboxKey.shift);
					leftTriggerHeld = false;
					// A release counts as an action, so the event that lets go of a trigger is
					// still consumed.
					actionCount++;
				}
			}

			// Any nonzero trigger value counts, so a partly pulled trigger below 0.25 still marks
			// the event handled without sending a key.
			if (leftTrigger != 0f)
			{
				actionCount++;
			}
		}

		if (R2 != null)
		{
			if (rightTrigger > 0.25f)
			{
				if (!rightTriggerHeld)
				{
					Keyboard.sendEvent(R2.dosboxKey.keyCode, true, R2.dosboxKey.ctrl, R2.dosboxKey.alt, R2.dosboxKey.shift);
					rightTriggerHeld = true;
				}
			}
			else
			{
				if (rightTriggerHeld)
				{
					Keyboard.sendEvent(R2.dosboxKey.keyCode, false, R2.dosboxKey.ctrl, R2.dosboxKey.alt, R2.dosboxKey.shift);
					rightTriggerHeld = false;
					actionCount++;
				}
			}

			if (rightTrigger != 0f)
			{
				actionCount++;
			}
		}
	}

	/**
	 * The hat dead zone is fixed at 0.25, independent of the stick dead-zone settings. Native
	 * two-axis mode always allows diagonals and disables states; otherwise diagonals follow
	 * dpadDiagonals.
	 */
	private static void createDpadJoystick()
	{
		dpadJoystick = new DirectionalJoystick();
		dpadJoystick.deadZone = 0.25f;

		if (nativeTwoAxisDpad)
		{
			dpadJoystick.useDiagonals = true;
			dpadJoystick.useStates = false;
			dpadJoystick.directions = 4;
			// setIsNativeTwoAxisDpad and setDpadDiagonals only change fields, so they take effect
			// when this method next runs, after reset clears dpadJoystick.
			dpadJoystick.event = getNativeDpadListener();
		}
		else
		{
			dpadJoystick.useDiagonals = DpadExternalAnalog.dpadDiagonals;
			dpadJoystick.useStates = true;
			dpadJoystick.directions = 4;
			dpadJoystick.event = getDigitalDpadListener();
		}

	}

	private static void createLeftStickJoystick()
	{
		leftStickJoystick = new DirectionalJoystick();
		leftStickJoystick.deadZone = DpadExternalAnalog.ljDeadZone;
		leftStickJoystick.useDiagonals = DpadExternalAnalog.ljDiagonals;
		leftStickJoystick.event = new LeftStickListener();
	}

	private static void createRightStickJoystick()
	{
		rightStickJoystick = new DirectionalJoystick();
		rightStickJoystick.deadZone = DpadExternalAnalog.rjDeadZone;
		rightStickJoystick.useDiagonals = DpadExternalAnalog.rjDiagonals;
		rightStickJoystick.event = new RightStickListener();
	}

	/**
	 * Caches the listener so recreating the hat joystick reuses one instance until reset clears
	 * it.
	 */
	private static DirectionalJoystick.DirectionalJoystickListener getNativeDpadListener()
	{
		if (nativeDpadListener != null)
		{
			return nativeDpadListener;
		}
		else
		{
			nativeDpadListener = new NativeDpadListener();
			return nativeDpadListener;
		}
	}

	private static DirectionalJoystick.DirectionalJoystickListener getDigitalDpadListener()
	{
		if (digitalDpadListener != null)
		{
			return digitalDpadListener;
		}
		else
		{
			digitalDpadListener = new DigitalDpadListener();
			return digitalDpadListener;
		}
	}

	/**
	 * Returns false when the mapper is off or no step produced output, letting the caller pass the
	 * event on.
	 */
	public static boolean onHandleJoy(MotionEvent event)
	{
		boolean mouseMoved;
		boolean isMouseActive;
		if (!Mapper.enabled)
		{
			return false;
		}

		rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
		rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
		leftStickX = event.getAxisValue(MotionEvent.AXIS_X);
		leftStickY = event.getAxisValue(MotionEvent.AXIS_Y);
		hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
		rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

		// Sticks act as a mouse only when the emulator has not disabled the mouse and the profile
		// enables it.
		isMouseActive = !EmuManager.isMouseDisabled() && DpadExternalAnalog.mouseEnabled;

		mouseActive = isMouseActive;
		actionCount = 0;

		updateTriggerKeys();

		if (dpadJoystick == null)
		{
			createDpadJoystick();
		}
		// The hat is processed on every event, whichever stick modes are set.
		if (dpadJoystick.onMove(hatX, hatY))
		{
			actionCount++;
		}

		if (isLeftJoystickEnabled)
		{
			if (isLeftJoystickMouse)
			{
				if (isMouseActive)
				{
					mouseMoved = updateLeftStickMouse();
					if (mouseMoved)
					{
						actionCount++;
					}
				}
			}
			else
			{
				if (isLeftJoystickTwoAxis)
				{
					// Scaling with truncation: 0.5 gives 128, -1 gives -256, and jitter below
					// 1/256 (for example 0.003 giving 0.768) casts to 0, so it causes no send.
					final float JOY_MULTIPLY = 256;
					int x = (int) (leftStickX * JOY_MULTIPLY);
					int y = (int) (leftStickY * JOY_MULTIPLY);
					if (x != lastLeftStickX || y != lastLeftStickY)
					{
						NativeControl.nativeJoystick(x, y, 2, -1);
						actionCount++;
						lastLeftStickX = x;
						lastLeftStickY = y;
					}
				}
				else
				{
					// Built on first use so it takes the dead zone and diagonal settings current
					// at that moment.
					if (leftStickJoystick == null)
					{
						createLeftStickJoystick();
					}

					if (leftStickJoystick.onMove(leftStickX, leftStickY))
					{
						actionCount++;
					}
				}
			}
		}

		if (isRightJoystickEnabled)
		{
			if (isRightJoystickMouse)
			{
				// The short-circuit skips the update when the mouse is inactive, so the flags keep
				// their previous values.
				if (isMouseActive && updateRightStickMouse())
					actionCount++;
			}
			else
			{
				if (isRightJoystickTwoAxis)
				{
					final float JOY_MULTIPLY = 256;
					int x = (int) (rightStickX * JOY_MULTIPLY);
					int y = (int) (rightStickY * JOY_MULTIPLY);
					if (x != lastRightStickX || y != lastRightStickY)
					{
						NativeControl.nativeJoystick(x, y, 2, -1);
						actionCount++;
						lastRightStickX = x;
						lastRightStickY = y;
					}
				}
				else
				{

					if (rightStickJoystick == null)
					{
						createRightStickJoystick();
					}

					if (rightStickJoystick.onMove(rightStickX, rightStickY))
					{
						actionCount++;
					}
				}
			}
		}

		// Nothing was handled, let the event pass on
		if (actionCount == 0)
		{
			return false;
		}


		return true;
	}



	/**
	 * Resets tuning, bindings, held trigger state and cached objects. It leaves the stick enable,
	 * mouse and two-axis flags unchanged. A trigger held during reset gets no release key sent.
	 */
	public static void reset()
	{
		mouseEnabled = false;
		mouseRate = 3;

		ljDeadZone = 0.25f;
		ljDiagonals = true;
		rjDeadZone = 0.25f;
		rjDiagonals = true;

		dpadDiagonals = true;
		nativeTwoAxisDpad = false;

		mleft = false;
		mright = false;
		mup = false;
		mdown = false;

		leftTriggerHeld = false;
		rightTriggerHeld = false;

		hatup = null;
		hatdown = null;
		hatleft = null;
		hatright = null;
		ljup = null;
		ljdown = null;
		ljleft = null;
		ljright = null;
		rjup = null;
		rjdown = null;
		rjleft = null;
		rjright = null;
		L2 = null;
		R2 = null;

		dpadJoystick = null;
		leftStickJoystick = null;
		rightStickJoystick = null;

		nativeDpadListener = null;
		digitalDpadListener = null;

		lastLeftStickX = 0;
		lastLeftStickY = 0;
		lastRightStickX = 0;
		lastRightStickY = 0;
	}

	public static void setDpadDiagonals(boolean useDiagonals)
	{
		dpadDiagonals = useDiagonals;
	}

	public static void setIsNativeTwoAxisDpad(boolean isNativeTwoAxisDpad)
	{
		nativeTwoAxisDpad = isNativeTwoAxisDpad;
	}

	/**
	 * Besides storing the value for future joysticks, this patches an existing left stick joystick
	 * so the change applies at once; the other stick setters below follow the same pattern.
	 */
	public static void setLjDeadZone(float deadZone)
	{
		ljDeadZone = deadZone;
		if (leftStickJoystick != null)
			leftStickJoystick.deadZone = deadZone;
	}

	public static void setLjDiagonals(boolean useDiagonals)
	{
		ljDiagonals = useDiagonals;
		if (leftStickJoystick != null)
			leftStickJoystick.useDiagonals = useDiagonals;
	}

	public static void setRjDeadZone(float deadZone)
	{
		rjDeadZone = deadZone;
		if (rightStickJoystick != null)
			rightStickJoystick.deadZone = deadZone;
	}

	public static void setRjDiagonals(boolean useDiagonals)
	{
		rjDiagonals = useDiagonals;
		if (rightStickJoystick != null)
			rightStickJoystick.useDiagonals = useDiagonals;
	}
}
