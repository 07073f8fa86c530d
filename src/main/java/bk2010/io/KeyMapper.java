package bk2010.io;

import bk2010.preferences.KeyMap;

import java.awt.event.KeyEvent;
import java.io.File;

/**
 * Keyboard remapper. Maps the key states to BK key codes.
 * AWT KeyListeners are supposed to invoke the keyHit(), keyRelease() methods.
 * The emulator calls pollKey() to get the next key. This also translates ALT and
 * CAPS-LOCK support, so this should be transparent to non-AWT keyboard implementations.
 * <p>
 * This class also handles emulator key events like reset, trace output etc.
 */
public final class KeyMapper {
	
	// Emulator events
	public static final int EVT_STOP        = 0x0001;
	public static final int EVT_VIDEOMODE   = 0x0002;
	public static final int EVT_RESET       = 0x0004;
	public static final int EVT_TRACETOGGLE = 0x0008;
	public static final int EVT_SCREENSHOT  = 0x0010;
	public static final int EVT_FORCEGRAY   = 0x0020;
	public static final int EVT_DEBUG       = 0x0100;
	public static final int EVT_LDISK       = 0x0200;
	public static final int EVT_RDISK       = 0x0400;
	public static final int EVT_CLIPSHOT    = 0x0800;
	public static final int EVT_QUIT        = 0x10000;
	
	/**
	 * These fields are shared between the AWT listener methods and the emulator's poll calls.
	 * Event bits accumulate until pollEvents() clears them.
	 */
	private volatile int nextEvent = 0;
	private volatile int nextKey = -1;
	private volatile int lastKey = -1;
	private volatile boolean pressedKey = false;
	private boolean capsLocked = false;
	private JoystickMapper joyMapper = null;
	private KeyMap keyMap;

	/**
	 * Initialize the keyboard.
	 */
	public KeyMapper(JoystickMapper joyMapper) {
		this.joyMapper = joyMapper;
		// The relative name resolves against the working directory.
		keyMap = new KeyMap(new File("keyboard.ini"));
		keyMap.transferJoystickMapping(joyMapper);
	}
	
	
	/**
	 * Translate a key event to a BK key code, or register an emulator event.
	 * @return the BK key code, or -1 if there is none
	 */
	public synchronized int translateKey(KeyEvent evt) {
		int key = evt.getKeyCode();
		boolean isAlpha = false;
		switch (key) {
			// Emulator hotkeys set an event bit and return -1, so they produce no BK key.
			case KeyEvent.VK_PAUSE:		nextEvent |= EVT_QUIT; return -1;
			case KeyEvent.VK_CAPS_LOCK:	capsLocked = !capsLocked; return -1;
			case KeyEvent.VK_ESCAPE:	nextEvent |= EVT_STOP; return -1;
			case KeyEvent.VK_F4:	if (evt.isControlDown()) {
											nextEvent |= EVT_LDISK;
											return -1;
										}
										break;
			case KeyEvent.VK_F5:	if (evt.isControlDown()) {
											nextEvent |= EVT_RDISK;
											return -1;
										}
										break;
			case KeyEvent.VK_F8:	if (evt.isControlDown()) {
											if (evt.isAltDown())
												nextEvent |= EVT_FORCEGRAY;
											else
												nextEvent |= EVT_VIDEOMODE;
											return -1;
										}
										break;
			case KeyEvent.VK_F10:	if (evt.isControlDown()) {
											nextEvent |= EVT_QUIT;
											return -1;
										}
										break;
			case KeyEvent.VK_F11:	if (evt.isControlDown())
											nextEvent |= EVT_RESET;
										else
											nextEvent |= EVT_DEBUG;
										return -1;
			case KeyEvent.VK_F12:	if (evt.isAltDown())
												nextEvent |= EVT_TRACETOGGLE;
											else if (evt.isControlDown())
												nextEvent |= EVT_CLIPSHOT;
											else
												nextEvent |= EVT_SCREENSHOT;
										return -1;
			case KeyEvent.VK_SCROLL_LOCK:
										if (evt.isAltDown())
											nextEvent |= EVT_FORCEGRAY;
										else
											nextEvent |= EVT_VIDEOMODE;
										return -1;
			// Windows keys bypass the key map and the 0..255 check. Left gives 14, right gives 15,
			// and ALT adds bit 7.
			case KeyEvent.VK_WINDOWS:	if (evt.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) key = 14;
										else if (evt.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) key = 15;
										if (evt.isAltDown()) key |= 0x80;
										return key;
		}
		
		// Now try the general keyboard mapping
		// ALT sets bit 7, CTRL yields control codes and CAPS LOCK toggles the letter case
		key = keyMap.getMappedKey(key, evt.isShiftDown());
		// Unmapped keys and codes above 255 produce no BK key.
		if (key < 0 || key > 255)
			return -1;
		
		// The range also covers symbols: caps lock turns '[' 0x5B into '{' 0x7B.
		isAlpha = key >= 0x40 && key <= 0x7F;
		// CTRL takes precedence over caps lock: 'A' 0x41 becomes 0x01.
		if (isAlpha)
			if (evt.isControlDown())
				key &= 0x1F;
			else if (capsLocked)
				key ^= 0x20;

		// ALT is applied last, so ALT+CTRL+A gives 0x81.
		if (evt.isAltDown())
			key |= 0x80;
		return key;
	}
	

	/**
	 * Translate the key to an internal keyboard code and manage it's state
	 * (validity, repeat, pressed/released). Return the result in polled key buffer.
	 */
	public void keyHit(KeyEvent evt) {
		// The joystick mapper goes first. Keys it claims never reach the keyboard.
		if (joyMapper != null && joyMapper.translateKey(evt, true)) {
			evt.consume();
			return;
		}

		int key = translateKey(evt);
		// lastKey holds the AWT code, so auto-repeat of the held key is ignored until its release.
		// A different key replaces nextKey.
		if (key >= 0 && evt.getKeyCode() != lastKey) {
			nextKey = key;
			lastKey = evt.getKeyCode();
			pressedKey = true;
		}
		evt.consume();
	}
	

	/**
	 * Register a key release event. This sets internal keyboard state and may
	 * reset the pollkey state to avoid key repeats.
	 */
	public void keyRelease(KeyEvent evt) {
		int key = evt.getKeyCode();
		// Only releasing the most recently pressed key ends the hold. Releasing an earlier key
		// does not.
		if (key >= 0 && key == lastKey) {
			nextKey = -1;
			lastKey = -1;
			pressedKey = false;
		}
		// The joystick mapper sees every release, even of keys it did not claim.
		if (joyMapper != null)
		    joyMapper.translateKey(evt, false);
		evt.consume();
	}

	
	/**
	 * Return a newly pressed key once, so the emulator can detect key register changes.
	 * Setting of the key is performed by keyHit().
	 * @return the key code, or -1 if no new key was pressed
	 */
	public int pollKey() {
		// Each press is reported once. pollKeyHold() tells whether it is still held.
		if (!pressedKey)
			return -1;
		pressedKey = false;
		return nextKey;
	}
	
	
	/**
	 * Return the current key hold status.
	 */
	public boolean pollKeyHold() {
		if (nextKey != -1)
			return true;
		return false;
	}


	/**
	 * Return all emulator events that were triggered and clear them. Synchronized with
	 * translateKey, so that no event set in between is lost.
	 */
	public synchronized int pollEvents() {
		int tmp = nextEvent;
		nextEvent = 0;
		return tmp;
	}
	

	/**
	 * @return the current joystick state
	 */
	public int getJoystickState() {
		if (joyMapper == null)
			return 0x0000;
		return joyMapper.getJoystickState();
	}
}
