package bk2010.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The video address counter, stepped through its negative clock edges.
 */
class VP1_37_RunnerTest {

	@Test
	void reloadsTheStartRowAndTogglesTheLineGate() {
		VP1_37_Runner runner = new VP1_37_Runner();
		// in the freeze window with bit 1 of lc clear the row address is reloaded
		runner.vgate = true;
		runner.lc = 0x28;
		runner.negedge_orig();
		assertEquals(0xd8 * 32, runner.va & ~0x1f);

		// one line of 32 words is 256 steps; the line gate goes on and off within a few lines
		runner = new VP1_37_Runner();
		int toggles = 0;
		boolean hgate = runner.hgate;
		for (int i = 0; i < 4 * 256; i++) {
			runner.negedge_orig();
			if (runner.hgate != hgate) toggles++;
			hgate = runner.hgate;
		}
		assertTrue(toggles >= 2, "toggles " + toggles);
	}
}
