package org.zalbenix.android;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/** Decides which input devices count as game controllers. */
final class GameControllers {
	private GameControllers() {
	}

	/** The first connected controller, or null when there is none. */
	static InputDevice find(InputManager input) {
		// Returns the first match in the order of the device ids.
		for (int id : input.getInputDeviceIds()) {
			var device = input.getInputDevice(id);
			if (isController(device))
				return device;
		}
		return null;
	}

	/** Whether this device is a real, non-virtual game controller. */
	static boolean isController(InputDevice device) {
		if (device == null || device.isVirtual())
			return false;
		// A device reporting neither gamepad nor joystick source is rejected whatever keys it has.
		if (!device.supportsSource(InputDevice.SOURCE_GAMEPAD)
				&& !device.supportsSource(InputDevice.SOURCE_JOYSTICK))
			return false;
		// An external device needs the A button or a stick; a built-in one
		// needs both the A and B buttons and a stick.
		boolean[] faceButtons = device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
		// A stick needs both the X and the Y axis on the joystick source.
		boolean analogStick = device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
				&& device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null;
		if (device.isExternal())
			return faceButtons[0] || analogStick;
		return faceButtons[0] && faceButtons[1] && analogStick;
	}
}
