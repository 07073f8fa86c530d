package bk2010.io;

/**
 * Assigns keys and joystick functions.
 * The functions use the same bit codes as the joystick state.
 * <p>
 * Used for assigning alternative (non-numpad) keys to joystick
 * functions. 
 */
public enum JoyFunction {
	/**
	 * The masks equal the Joystick.JOY_* constants, so both use the same state bits.
	 */
	LEFT      (0x0008, "JOY_LEFT"),
	RIGHT     (0x0002, "JOY_RIGHT"),
	UP        (0x0001, "JOY_UP"),
	DOWN      (0x0004, "JOY_DOWN"),
	FIRE1     (0x0020, "JOY_FIRE1"),
	FIRE2     (0x0040, "JOY_FIRE2"),
	/**
	 * Diagonals are the OR of two directions: UP_LEFT 0x9 = UP 0x1 | LEFT 0x8.
	 */
	UP_LEFT   (0x0009, "JOY_UP_LEFT"),
	UP_RIGHT  (0x0003, "JOY_UP_RIGHT"),
	DOWN_LEFT (0x000C, "JOY_DOWN_LEFT"),
	DOWN_RIGHT(0x0006, "JOY_DOWN_RIGHT"),		
	SELECT    (0x0080, "JOY_SELECT"),		
	START     (0x0010, "JOY_START");
	
	public final int bitMask;
	public final String name;
	public static final int INDEX_OFFSET = 4096;
	
	/**
	 * Define a joystick function with its mask bits.
	 * @param mask the bit mask for an actual joystick function
	 * @param name the name of the function
	 */
	private JoyFunction(int mask, String name) {
		this.bitMask = mask;
		this.name = name;
	}
}
