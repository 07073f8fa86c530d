/*
 * Builds a display panel with a key mapper and a Mouse, shows it in a frame, and grabs the mouse
 * through the panel's first mouse listener. It then dispatches a left-button press at the panel
 * centre and a drag 10 pixels right and down, and checks the bits that Mouse.getIO reports. All
 * Swing work runs on the event thread through invokeAndWait, and the frame is disposed even when
 * the assertion fails.
 */
package bk2010.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.io.Mouse;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The grabbed mouse on the display panel, as Emulator builds it. Needs a display.
 */
class MouseHandlerTest {

	@Test
	void aDragWithAButtonHeldMovesTheGrabbedMouse() throws Exception {
		Mouse mouse = new Mouse();
		BK2010DisplayPanel panel = new BK2010DisplayPanel(new KeyMapper(new JoystickMapper()), mouse, 512, 256);
		BK2010DisplayPanel.SimpleFrame frame = new BK2010DisplayPanel.SimpleFrame(panel);
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.setVisible(true);
				// The cast expects the handler to be the first mouse listener the panel
				// registered.
				MouseHandler handler = (MouseHandler) panel.getMouseListeners()[0];
				handler.grabMouse(true);
				Point centre = new Point(panel.getWidth() / 2, panel.getHeight() / 2);
				// The events carry screen coordinates, so the drag's on-screen offset of +10, +10
				// is taken from this converted centre.
				SwingUtilities.convertPointToScreen(centre, panel);
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
						256, 128, centre.x, centre.y, 1, false, MouseEvent.BUTTON1));
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK,
						266, 138, centre.x + 10, centre.y + 10, 0, false, MouseEvent.NOBUTTON));
			});
			// The expected value is 0x26.
			assertEquals(0x20 | 0x02 | 0x04, mouse.getIO()); // left button, right and down
		} finally {
			frame.dispose();
		}
	}
}
