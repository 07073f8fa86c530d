/*
 * Builds a KeyMapper on a fresh JoystickMapper, feeds it synthetic KeyEvents, and checks the codes
 * that pollKey returns, where -1 means no key. The first test uses the built-in map: letters give
 * upper case plainly and lower case with Shift, Ctrl keeps the low five bits, Alt adds 0200, and
 * Caps Lock swaps letter case only. The second test writes keyboard.ini into the working directory
 * before the KeyMapper is built, so the new mapping takes effect, and deletes the file in finally.
 */
package bk2010.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Keys through KeyMapper and its KeyMap as Emulator builds them, with and without keyboard.ini.
 */
class KeyMapperTest {

	/**
	 * One shared event source serves every event in the tests.
	 */
	private static final Canvas SOURCE = new Canvas();

	private static KeyEvent event(int id, int modifiers, int keyCode, int location) {
		// The key character is left undefined, so the result has to come from the key code, the
		// modifiers and the location alone.
		return new KeyEvent(SOURCE, id, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED, location);
	}

	/**
	 * Presses and releases a key the way the display panel does, and returns what Emulator polls.
	 */
	private static int type(KeyMapper keyMapper, int modifiers, int keyCode) {
		keyMapper.keyHit(event(KeyEvent.KEY_PRESSED, modifiers, keyCode, KeyEvent.KEY_LOCATION_STANDARD));
		// The key is polled between press and release, which is the order the panel produces.
		int key = keyMapper.pollKey();
		keyMapper.keyRelease(event(KeyEvent.KEY_RELEASED, modifiers, keyCode, KeyEvent.KEY_LOCATION_STANDARD));
		return key;
	}

	@Test
	void builtInMapWithShiftCapsLockCtrlAndAlt() {
		KeyMapper keyMapper = new KeyMapper(new JoystickMapper());
		// 0121 is 'Q'. With Shift, 0161 is 'q'. Ctrl gives 0121 & 037 = 021, and Alt gives 0121 |
		// 0200 = 0321.
		assertEquals(0121, type(keyMapper, 0, KeyEvent.VK_Q));
		assertEquals(0161, type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Q));
		assertEquals('2', type(keyMapper, 0, KeyEvent.VK_2));
		assertEquals('@', type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_2));
		assertEquals('"', type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_QUOTE));
		assertEquals(012, type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_ENTER));
		assertEquals(033, type(keyMapper, 0, KeyEvent.VK_DOWN));
		assertEquals(0201, type(keyMapper, 0, KeyEvent.VK_F1));
		assertEquals(014, type(keyMapper, 0, KeyEvent.VK_F9));
		assertEquals(021, type(keyMapper, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Q));
		assertEquals(0321, type(keyMapper, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_Q));
		// Home has no entry in the built-in map, so nothing is queued.
		assertEquals(-1, type(keyMapper, 0, KeyEvent.VK_HOME));

		// Caps Lock produces no code of its own but flips the case of letters for the later
		// presses, while digits stay the same.
		assertEquals(-1, type(keyMapper, 0, KeyEvent.VK_CAPS_LOCK));
		assertEquals(0161, type(keyMapper, 0, KeyEvent.VK_Q));
		assertEquals(0121, type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Q));
		assertEquals('2', type(keyMapper, 0, KeyEvent.VK_2));
	}

	@Test
	void keyboardIniChangesKeysAndAssignsJoystickFunctions() throws Exception {
		File ini = new File("keyboard.ini");
		// The file uses "name = value" lines. "#" starts a comment, a "shift." prefix maps the
		// shifted key, and JOY_ values assign joystick functions instead of codes.
		Files.writeString(ini.toPath(), "# test map\nVK_Q = 0103\nVK_HOME = 014\nshift.VK_1 = 0174\nVK_Z = JOY_FIRE1\nshift.VK_X = JOY_FIRE2\n");
		try {
			KeyMapper keyMapper = new KeyMapper(new JoystickMapper());
			assertEquals(0103, type(keyMapper, 0, KeyEvent.VK_Q));
			// Only the plain VK_Q entry was replaced, so Shift+Q keeps its built-in code.
			assertEquals(0161, type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_Q));
			assertEquals(014, type(keyMapper, 0, KeyEvent.VK_HOME));
			assertEquals(0174, type(keyMapper, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_1));
			// The unshifted 1 is untouched by the shift.VK_1 entry.
			assertEquals('1', type(keyMapper, 0, KeyEvent.VK_1));
			// a joystick function counts for plain key names only
			assertEquals(0130, type(keyMapper, 0, KeyEvent.VK_X));

			// Z now acts as fire, and numpad 8 at the numpad location as up. Neither queues a key.
			keyMapper.keyHit(event(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_Z, KeyEvent.KEY_LOCATION_STANDARD));
			keyMapper.keyHit(event(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_NUMPAD8, KeyEvent.KEY_LOCATION_NUMPAD));
			assertEquals(-1, keyMapper.pollKey());
			assertEquals(Joystick.JOY_FIRE1 | Joystick.JOY_UP, keyMapper.getJoystickState());
			// Releasing Z clears only the fire bit, and up stays held.
			keyMapper.keyRelease(event(KeyEvent.KEY_RELEASED, 0, KeyEvent.VK_Z, KeyEvent.KEY_LOCATION_STANDARD));
			assertEquals(Joystick.JOY_UP, keyMapper.getJoystickState());
		} finally {
			ini.delete();
		}
	}
}
