package bk2010.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The AY-3-8910 as Emulator builds it: 62.5 CPU cycles a sample at 3 MHz, 48000 samples a second.
 */
class AY8910Test {

	@Test
	void channelAPlaysItsToneAtThePeriod() {
		AY8910 ay = new AY8910(62.5f);
		int[][] writes = {{0, 100}, {1, 0}, {7, 076}, {8, 15}}; // period 100, tone A alone, level 15
		for (int[] w : writes) {
			ay.setRegIndex(w[0]);
			ay.writeReg((byte) w[1]);
		}
		// a second of output: 937.5 Hz, two level changes a wave
		int changes = 0;
		boolean high = false;
		for (int i = 0; i < 48000; i++) {
			boolean now = ay.nextSample() > -4096;
			if (now != high)
				changes++;
			high = now;
		}
		assertEquals(1875, changes, 1);
	}
}
