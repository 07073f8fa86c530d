package bk2010.gui.debugger;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * The text input line of the debugger; the listener, when given, gets each entered line.
 */
public class InputLine extends JTextField {
	private static final long serialVersionUID = 1L;

	public InputLine(int columns, ActionListener listener) {
		super(columns);
		if (listener != null) {
			addActionListener(listener);
		}
	}
}
