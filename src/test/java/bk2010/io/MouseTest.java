/*
 * Reads the mouse through BaseBK001x's word port 0177714 after Mouse receives moves, buttons and a
 * wheel change. Writing bit 3 (010) to the port clears the reported movement, while a later write
 * of 0 leaves the bits as they were.
 */
package bk2010.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;

import org.junit.jupiter.api.Test;

/**
 * The mouse as the BK reads it from 0177714 through BaseBK001x.
 */
class MouseTest {

	@Test
	void movesAndButtonsReachThePortAndBit3ClearsTheMovement() throws Exception {
		Mouse mouse = new Mouse();
		BaseBK001x machine = new BaseBK001x(mouse);
		// The clock source is fixed at 0, so no time passes.
		machine.setTimeSource(() -> 0, 12000000);
		QBusReadDTO port = new QBusReadDTO();

		mouse.processMove(5, -3);
		// The moves add up to +3 in x and -3 in y before the port is read.
		mouse.processMove(-2, 0);
		mouse.updateButtons(1 | 2 | 4);
		machine.readWord(0177714, port, false);
		assertEquals(2 | 1 | 0x20 | 0x40, port.getInt());

		machine.writeWord(0177714, (short)010);
		mouse.updateButtons(2);
		machine.readWord(0177714, port, false);
		assertEquals(0, port.getInt());

		mouse.processMove(-1, 4);
		mouse.updateWheel(-5);
		machine.readWord(0177714, port, false);
		assertEquals(8 | 1, port.getInt());
		machine.writeWord(0177714, (short)0);
		machine.readWord(0177714, port, false);
		// The value is unchanged from the read before the write of 0.
		assertEquals(8 | 1, port.getInt());
	}
}
