package bk2010.io;

/**
 * Handle mouse input.
 * MouseHandler feeds moves and buttons from the AWT thread; the emulated port
 * reads them as joystick-style direction bits from the emulation thread.
 */
public final class Mouse {

	/**
	 * Movement since the last reset by the BK. Screen y grows downward.
	 */
	private int dx;
	private int dy;
	private int buttons;

	/**
	 * Add a relative move of the grabbed pointer.
	 */
	public synchronized void processMove(int dx, int dy) {
		this.dx += dx;
		this.dy += dy;
	}

	/**
	 * @param bits the held buttons: 1 left, 2 middle, 4 right
	 */
	public synchronized void updateButtons(int bits) {
		buttons = bits;
	}

	/**
	 * The wheel counts as vertical movement; a negative rotation (away from the user) moves up.
	 */
	public synchronized void updateWheel(int rotation) {
		dy += rotation;
	}

	/**
	 * Forget the movement so far, as the BK's mouse reset bit asks.
	 */
	public synchronized void consumeMove() {
		dx = 0;
		dy = 0;
	}

	/**
	 * @return the movement direction and button bits of the mouse port, laid out like the
	 * joystick's: up 1, right 2, down 4, left 8, left button 0x20, right button 0x40
	 */
	public synchronized short getIO() {
		int bits = 0;
		if (dy < 0) bits |= Joystick.JOY_UP;
		if (dx > 0) bits |= Joystick.JOY_RIGHT;
		if (dy > 0) bits |= Joystick.JOY_DOWN;
		if (dx < 0) bits |= Joystick.JOY_LEFT;
		if ((buttons & 1) != 0) bits |= Joystick.JOY_FIRE1;
		if ((buttons & 4) != 0) bits |= Joystick.JOY_FIRE2;
		return (short)bits;
	}
}
