/*
 * Builds a titled vertical group of radio buttons, one per option string of a Choice, and marks
 * the current choice. Clicking a button selects its option in the Choice by name through the
 * button's action command. setEnabled passes the enabled state on to every button, because
 * disabling the panel alone leaves its children enabled.
 */
package bk2010.gui.helpers;

import bk2010.preferences.types.Choice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonPanel extends JPanel {
	private ButtonGroup buttonGroup = new ButtonGroup();
	private Choice options;

	public RadioButtonPanel(Choice options) {
		setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), options.subject));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.options = options;

		JRadioButton rb = null;

		int sel = options.getSelected();

		for (final String option : options.strings()) {
			rb = new JRadioButton(option);
			rb.setActionCommand(option);
			rb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					RadioButtonPanel.this.options.select(e.getActionCommand());
				}
			});
			add(rb);
			buttonGroup.add(rb);
			// Counts sel down once per button, so the button whose index equals getSelected is
			// marked; e.g. with sel 2 the third button sees 0.
			if (sel-- == 0) {
				rb.setSelected(true);
			}
		}

		// check for reasonable choice
		if (sel >= 0 && rb != null) {
			// sel is still at least 0 only when the index was past the end, e.g. sel 5 with three
			// options, so the last button is marked. A negative index marks nothing.
			rb.setSelected(true);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Enumeration<AbstractButton> e = buttonGroup.getElements();
		while (e.hasMoreElements()) {
			e.nextElement().setEnabled(enabled);
		}
	}
}
