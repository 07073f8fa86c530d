package bk2010.io;

/**
 * Assigns keys and joystick functions.
 * The functions use the same bit codes as the joystick state.
 * <p>
 * Used for assigning alternative (non-numpad) keys to joystick
 * functions. 
 */
public enum JoyFunction {
	LEFT      (Joystick.JOY_LEFT, "JOY_LEFT"),
	RIGHT     (Joystick.JOY_RIGHT, "JOY_RIGHT"),
	UP        (Joystick.JOY_UP, "JOY_UP"),
	DOWN      (Joystick.JOY_DOWN, "JOY_DOWN"),
	FIRE1     (Joystick.JOY_FIRE1, "JOY_FIRE1"),
	FIRE2     (Joystick.JOY_FIRE2, "JOY_FIRE2"),
	UP_LEFT   (Joystick.JOY_UP | Joystick.JOY_LEFT, "JOY_UP_LEFT"),
	UP_RIGHT  (Joystick.JOY_UP | Joystick.JOY_RIGHT, "JOY_UP_RIGHT"),
	DOWN_LEFT (Joystick.JOY_DOWN | Joystick.JOY_LEFT, "JOY_DOWN_LEFT"),
	DOWN_RIGHT(Joystick.JOY_DOWN | Joystick.JOY_RIGHT, "JOY_DOWN_RIGHT"),		
	SELECT    (Joystick.JOY_SELECT, "JOY_SELECT"),		
	START     (Joystick.JOY_START, "JOY_START");
	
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
