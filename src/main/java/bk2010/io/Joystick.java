package bk2010.io;

/**
 * Handle joystick-style input.
 * This class is only responsible for converting abstract joystick
 * states to joystick port bits.
 */
public final class Joystick {
	
	// Default port bits of the joystick functions
	public static final int JOY_UP    = 0x0001;
	public static final int JOY_DOWN  = 0x0004;
	public static final int JOY_LEFT  = 0x0008;
	public static final int JOY_RIGHT = 0x0002;
	public static final int JOY_FIRE1 = 0x0020;
	public static final int JOY_FIRE2 = 0x0040;
	public static final int JOY_SELECT= 0x0080;
	public static final int JOY_START = 0x0010;

	/**
	 * These hold the port bits for each abstract state and can be changed by
	 * definePortBitsForState(). Several states may share the same bits.
	 */
	int joyUpBits    = JOY_UP;
	int joyDownBits  = JOY_DOWN;
	int joyLeftBits  = JOY_LEFT;
	int joyRightBits = JOY_RIGHT;
	int joyFire1Bits = JOY_FIRE1;
	int joyFire2Bits = JOY_FIRE2;
	int joySelectBits = JOY_SELECT;
	int joyStartBits = JOY_START;
	int joyCurrentBits;
	private int state = 0x0000;

	/**
	 * Set the state of the joystick byte.
	 * @param newState is a joystick state assembled from the joystick bit constants
	 */
	public void setState(int newState) {
		state = newState;
		
		// Recalculate the joystick bits according to the current BK wiring configuration
		int bits = 0;
		// Port bits of all set states are OR'ed together, so two states mapped to one bit cannot
		// be told apart.
		if ((state & JOY_UP) != 0)  bits |= joyUpBits;
		if ((state & JOY_DOWN) != 0)  bits |= joyDownBits;
		if ((state & JOY_LEFT) != 0)  bits |= joyLeftBits;
		if ((state & JOY_RIGHT) != 0)  bits |= joyRightBits;
		if ((state & JOY_FIRE1) != 0)  bits |= joyFire1Bits;
		if ((state & JOY_FIRE2) != 0)  bits |= joyFire2Bits;
		if ((state & JOY_SELECT) != 0)  bits |= joySelectBits;
		if ((state & JOY_START) != 0)  bits |= joyStartBits;
		joyCurrentBits = bits;
	}
	

	/**
	 * Change the BK wiring configuration.
	 * @param joystickState the joystick state bits to remap
	 * @param portBits the port bits assigned to these states
	 */
	public void definePortBitsForState(int joystickState, int portBits) {
		// Every state bit present in joystickState gets the same portBits. For example, 0x0009
		// remaps both up and left.
		if ((joystickState & JOY_UP) != 0)  joyUpBits = portBits;
		if ((joystickState & JOY_DOWN) != 0)  joyDownBits = portBits;
		if ((joystickState & JOY_LEFT) != 0)  joyLeftBits = portBits;
		if ((joystickState & JOY_RIGHT) != 0)  joyRightBits = portBits;
		if ((joystickState & JOY_FIRE1) != 0)  joyFire1Bits = portBits;
		if ((joystickState & JOY_FIRE2) != 0)  joyFire2Bits = portBits;
		if ((joystickState & JOY_SELECT) != 0)  joySelectBits = portBits;
		if ((joystickState & JOY_START) != 0)  joyStartBits = portBits;
	}
	

	/**
	 * @return the current joystick port I/O state.
	 */
	public short getIO() {
		// Only the low 16 bits are kept.
		return (short)joyCurrentBits;
	}
}
