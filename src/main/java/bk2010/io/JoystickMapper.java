package bk2010.io;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Map keyboard events to joystick states. Mostly done by using the numpad.
 * Optionally, other keys can be mapped using the JoyFunction enum.
 * This adapter should be inserted between a keyboard listener and the actual
 * emulator/keymapper.
 */
public final class JoystickMapper {
	
	// Refer to a position in the array of key status flags
	private static final int JK_A  = 10;
	/**
	 * Indexes 0..9 are the numpad digits, and the named slots follow them.
	 */
	private static final int JK_B1 = 11;
	private static final int JK_B2 = 12;
	private static final int JK_C  = 13;
	private static final int JK_D  = 14;
	private static final int JK_COUNT = 15;
	
	private boolean[] keysDown = new boolean[JK_COUNT];
	/**
	 * Indexed by JoyFunction ordinal.
	 */
	private boolean[] altKeysDown = new boolean[JoyFunction.values().length]; 
	private boolean altKeysEnabled;
	private HashMap<Integer, JoyFunction> altKeyMap = new HashMap<Integer, JoyFunction>(JK_COUNT);

	
	/**
	 * Translate a keyboard event to a final state of the key, either down or up.
	 * @return true so the key can be consumed.
	 */
	public boolean translateKey(KeyEvent evt, boolean isDown) {
		// Other keys are pressed only when alt keys are enabled and the code is mapped; a mapped
		// key is always released. Returning false leaves the key to the keyboard mapper.
		if (evt.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD) {
			if (!altKeysEnabled && isDown)
				return false;
			int code = evt.getKeyCode();
			JoyFunction func = altKeyMap.get(code);
			if (func == null)
				return false;
			altKeysDown[func.ordinal()] = isDown;
			return true;
		}

		// Map numpad keys to key status flags
		// Use the key location code to make sure we always
		// use the numpad
		int code = evt.getKeyCode();
		switch (code) {
			case KeyEvent.VK_NUMPAD0:
			case KeyEvent.VK_NUMPAD1:
			case KeyEvent.VK_NUMPAD2:
			case KeyEvent.VK_NUMPAD3:
			case KeyEvent.VK_NUMPAD4:
			case KeyEvent.VK_NUMPAD5:
			case KeyEvent.VK_NUMPAD6:
			case KeyEvent.VK_NUMPAD7:
			case KeyEvent.VK_NUMPAD8:
			// VK_NUMPAD0..9 are consecutive codes, so the difference is the digit 0..9.
			case KeyEvent.VK_NUMPAD9:	keysDown[code - KeyEvent.VK_NUMPAD0] = isDown; break;
			case KeyEvent.VK_ENTER:		keysDown[JK_B1] = isDown; break;
			case KeyEvent.VK_DELETE:	keysDown[JK_A] = isDown; break;
			case KeyEvent.VK_DECIMAL:	keysDown[JK_A] = isDown; break;
			case KeyEvent.VK_SEPARATOR:	keysDown[JK_A] = isDown; break;
			case KeyEvent.VK_PLUS:		// shift-keypad+
			case KeyEvent.VK_ADD:		keysDown[JK_B2] = isDown; break;
			case KeyEvent.VK_MULTIPLY:	keysDown[JK_D] = isDown; break;
			case KeyEvent.VK_DIVIDE:	keysDown[JK_C] = isDown; break;
		}
		// Every numpad key is reported as consumed, even unmapped ones.
		return true;
	}
	

	/**
	 * @return a joystick status byte according to the current key states.
	 */
	public int getJoystickState() {
		int state = 0;

		// The numpad acts as directions: 7 8 9 up, 1 2 3 down, 1 4 7 left, 3 6 9 right. Corner
		// keys give diagonals, and 5 also means down.
		if (  keysDown[7] || keysDown[8] || keysDown[9])            state |= JoyFunction.UP.bitMask;
		if (  keysDown[1] || keysDown[2] || keysDown[3] || keysDown[5]) state |= JoyFunction.DOWN.bitMask;
		if (  keysDown[1] || keysDown[4] || keysDown[7])            state |= JoyFunction.LEFT.bitMask;
		if (  keysDown[3] || keysDown[6] || keysDown[9])            state |= JoyFunction.RIGHT.bitMask;
		if (  keysDown[0] || keysDown[JK_A])                        state |= JoyFunction.FIRE1.bitMask;
		if (  keysDown[JK_B1] || keysDown[JK_B2])                   state |= JoyFunction.FIRE2.bitMask;
		if (  keysDown[JK_C])                                       state |= JoyFunction.SELECT.bitMask;
		if (  keysDown[JK_D])                                       state |= JoyFunction.START.bitMask;
		// A diagonal alt function sets both direction bits.
		for (int i = 0; i < altKeysDown.length;i++)
			if (altKeysDown[i])
				state |= JoyFunction.values()[i].bitMask;
		return state;
	}


	/**
	 * Enable mapping of non-numpad keys to joystick functions.
	 * These keys will be mapped according to the setAltKey() interface.
	 * @param enable true to switch to alternative keymap
	 * @return previous status of alt key mapping so it can be restored
	 */
	public boolean enableAltKeys(boolean enable) {
		boolean oldEnable = altKeysEnabled;
		altKeysEnabled = enable;
		return oldEnable;
	}
	

	/**
	 * Assign a key code to a joystick function.
	 * Use this method only to set the code, as keyhit activation will
	 * be performed automatically, depending on the enableAltKeys() flag.
	 * @param scanCode the key code taken from KeyEvent
	 * @param function the joystick function assigned to key
	 */
	public void setAltKey(int scanCode, JoyFunction function) {
		// A later call with the same code replaces the earlier function.
		altKeyMap.put(scanCode, function);
	}
}
