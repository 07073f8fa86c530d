/*
 * Draws one row of the debugger's register list from the live CPU state: rows 0 to 7 show the
 * eight registers in octal, row 8 the PSW word in octal, and row 9 the PSW bits as letters. A
 * single instance serves every row. The list calls getListCellRendererComponent to store the row
 * index, then paints this same component, so each paint reads whatever the CPU holds at that
 * moment.
 */
package bk2010.gui.debugger;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.cpu.Disasm;
import bk2010.hardware.cpu.K1801VM1;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class CPURegisterRenderer extends JComponent
		implements ListCellRenderer<Boolean> {
	private static final long serialVersionUID = 1L;

	private transient K1801VM1 cpu;
	public static final int PSW_WIDTH = 11;
	/**
	 * Read left to right against PSW bits 10 down to 0, so bit 4 maps to T and bit 0 to C. Blank
	 * positions print a space even when their bit is set.
	 */
	public static final String PSW_BITNAMES = "  HI  TNZVC";

	int curRegister = 0;
	boolean curSelected = false;

	private static Dimension cellSize;

	public CPURegisterRenderer(K1801VM1 cpu) {
		this.cpu = cpu;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Boolean> list,
			Boolean value, int index, boolean isSelected, boolean cellHasFocus) {
		// The row index, not the always-TRUE value, chooses what to draw. The outline follows
		// keyboard focus rather than selection.
		curRegister = index;
		curSelected = cellHasFocus;
		return this;
	}

	@Override public Dimension getMaximumSize() {
		return getCellSize();
	}

	@Override public Dimension getMinimumSize() {
		return getCellSize();
	}

	@Override public Dimension getPreferredSize() {
		return getCellSize();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		String buf = "No register";
		Graphics2D g2d = (Graphics2D) graphics.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(Tools.monoFont);
		if (curRegister >= 0 && curRegister < 8) {
			buf = String.format("%2s = %06o", Disasm.getRegName(curRegister),
					Integer.valueOf(cpu.regs[curRegister] & 0xFFFF));
		} else if (curRegister == 8) {
			buf = String.format("PSW: %06o",
					Integer.valueOf(cpu.psw & 0xFFFF));
		} else if (curRegister == 9) {
			StringBuilder sb = new StringBuilder(PSW_WIDTH);
			// Example: psw 0xFF sets bits 0 to 7, giving three spaces, I, two spaces, then TNZVC.
			for (int i = PSW_WIDTH, tmp = cpu.psw; i > 0; i--) {
				sb.append((tmp & (1 << (i-1))) > 0
						? PSW_BITNAMES.charAt(PSW_WIDTH - i) : ' ');
			}
			buf = sb.toString();
		}
		g2d.drawString(buf, 2, 2 + Tools.fontBase);
		if (curSelected) {
			g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
		g2d.dispose();
	}

	protected static Dimension getCellSize() {
		// Computed once from the Tools font metrics and shared by all instances: 11 characters
		// wide plus 2 pixels, which fits the longest row, such as "PSW: 000000".
		if (cellSize == null) {
			cellSize = new Dimension(PSW_WIDTH * Tools.fontWidth + 2, Tools.fontHeight + 4);
		}
		return cellSize;
	}

}
