package bk2010.hardware.bus.registers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bk2010.hardware.bus.QBusReadDTO;

import org.junit.jupiter.api.Test;

/**
 * The timer at 0177706-0177712, on a clock the test sets.
 */
class CPUTimerTest {
	long cycles;

	@Test
	void reloadModeWrapsAboutAStartOf0x8000OrMore() {
		CPUTimer timer = new CPUTimer();
		timer.setTimeSource(() -> cycles);
		QBusReadDTO count = new QBusReadDTO();
		timer.writeWord(0177706, (short) 0x9000);
		timer.writeWord(0177712, (short) 020); // run from start, 128 cycles a step
		// the count reaches 0 after 0x9000 steps and runs 5 more from the start
		cycles = 128L * (0x9000 + 5);
		timer.readWord(0177710, count, false);
		assertEquals(0x9000 - 5, count.getInt());
	}
}
