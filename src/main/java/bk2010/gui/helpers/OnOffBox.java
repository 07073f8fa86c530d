/*
 * A check box tied to an OnOff preference, keeping it in step with user clicks and with
 * programmatic setSelected calls.
 */
package bk2010.gui.helpers;

import bk2010.preferences.types.OnOff;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class OnOffBox extends JCheckBox {
	OnOff state;

	public OnOffBox(OnOff aModel) {
		super(aModel.name, aModel.getState());
		state = aModel;
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				state.setState(isSelected());
			}
		});
	}

	/**
	 * Programmatic selection changes fire no action event, so the model is updated here too.
	 */
	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		state.setState(b);
	}
}
