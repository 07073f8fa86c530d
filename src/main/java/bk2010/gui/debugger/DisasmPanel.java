/*
 * Scrolling list of all 32768 memory words, drawn by MemoryLocationRenderer from a MemoryModel,
 * with an InputLine placed above it. setPC and selectAddress turn a byte address into a row index.
 * purge and purgeWord pass through to the model so instruction boundaries are recomputed.
 */
package bk2010.gui.debugger;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeSource;
import bk2010.io.Mouse;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class DisasmPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	JList<MemoryLocation> disasmList;
	transient MemoryModel memoryModel;

	public DisasmPanel(MemoryModel dataModel) {
		super(new BorderLayout());
		memoryModel = dataModel;
		disasmList = new JList<>(dataModel);
		disasmList.setCellRenderer(new MemoryLocationRenderer());
		// Using row 0 as the prototype makes the list read word 0 now and size every row from that
		// cell.
		disasmList.setPrototypeCellValue(dataModel.getElementAt(0));
		disasmList.setVisibleRowCount(30);
		disasmList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane disasmScroll = new JScrollPane(disasmList,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		InputLine input = new InputLine(8, null);
		add(disasmScroll);
		add(input, BorderLayout.NORTH);
		// Passing -1 highlights and selects the last word, index 32767, until a real PC is set.
		setPC(-1);
	}

	public void selectAddress(int addr) {
		// Words sit at even byte addresses, so octal 01000 (512) becomes row 256. The mask keeps
		// the index within 0 to 32767.
		addr = (addr & 0xFFFF) >> 1;
		disasmList.setSelectedIndex(addr);
		disasmList.ensureIndexIsVisible(addr);
	}

	public void setPC(int addr) {
		memoryModel.setPC(addr);
		selectAddress(addr);
	}

	public void purge() {
		memoryModel.purge();
	}

	public void purgeWord(short addr) {
		memoryModel.purgeWord(addr);
	}

	public static void main(String[] args) throws IOException {
		JFrame fr = new JFrame("Disasm test");
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		BaseBK001x machine = new BaseBK001x(new Mouse());
		TimeSource stillTime = new TimeSource() {
			@Override public long getCycles() { return 0L; }
		};
		machine.setTimeSource(stillTime, 1000000);
		machine.timer.setTimeSource(stillTime);
		fr.add(new DisasmPanel(new MemoryModel(machine)));
		fr.pack();
		fr.setVisible(true);
	}

}
