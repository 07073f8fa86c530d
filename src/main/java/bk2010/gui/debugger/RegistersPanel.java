/*
 * Panel holding a ten-row list of CPU registers, fed by RegisterListModel and painted by one
 * CPURegisterRenderer over the given CPU.
 */
package bk2010.gui.debugger;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class RegistersPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	JList<Boolean> registerList = new JList<>(new RegisterListModel());

	public RegistersPanel(K1801VM1 cpu) {
		super(new BorderLayout());
		registerList.setCellRenderer(new CPURegisterRenderer(cpu));
		// With a prototype, the list takes its row size from the renderer's fixed cell size
		// instead of measuring every row. Ten visible rows show all registers without scrolling.
		registerList.setPrototypeCellValue(Boolean.TRUE);
		registerList.setVisibleRowCount(10);
		registerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(registerList);
	}

	public static void main(String[] args) {
		JFrame fr = new JFrame("Disasm test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		K1801VM1 cpu = new K1801VM1(new QBusProxy() {
			@Override public void reset() { }
			@Override public byte interruptVector() { return 0; }
			@Override public boolean gotInterrupt() { return false; }
			@Override public int getNumWords() { return 0; }
			@Override public int getBaseAddress() { return 0; }
		});
		// Stub bus with no memory. psw 0xFF sets every named flag bit except H, showing "   I
		// TNZVC".
		cpu.psw = 0xFF;
		fr.add(new RegistersPanel(cpu));
		fr.pack();
		fr.setVisible(true);
	}

}
