/*
 * Hosts a MemScapeDisplay in a panel, either inside a given container or in its own window. main
 * is a demo that drives the display with random accesses and periodic frames.
 */
package bk2010.gui.debugger.memscape;

import java.awt.BorderLayout;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class MemScapePanel extends JPanel {

	public final MemScapeDisplay display = new MemScapeDisplay();

	public MemScapePanel() {
		super(new BorderLayout());
		add(display, BorderLayout.CENTER);
	}

	/** Create a window and set up a MemScape panel in it **/
	public static MemScapePanel createFramed() {
		// The window keeps JFrame's default close action, which hides it rather than exiting.
		JFrame fr = new JFrame("MemScape");
		MemScapePanel msp = new MemScapePanel();
		fr.add(msp);
		fr.pack();
		fr.setVisible(true);
		return msp;
	}

	public static void main(String[] args) {
		JFrame fr = new JFrame("MemScape test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		MemScapePanel msp = new MemScapePanel();
		fr.add(msp);
		fr.pack();
		fr.setVisible(true);
		Random rand = new Random();
		int accesses = 0;
		// Sends random addresses with types 0 to 2, then ages and repaints after every 65537
		// accesses and pauses 50 ms. An interrupt during the pause ends the loop.
		while (true) {
			int i = rand.nextInt(MemScapeDisplay.ADDRESS_RANGE);
			int c = rand.nextInt(3);
			msp.display.memoryAccessNotification(i, c, 0);
			if (++accesses > 65536) {
				accesses = 0;
				msp.display.newFrame();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

}
