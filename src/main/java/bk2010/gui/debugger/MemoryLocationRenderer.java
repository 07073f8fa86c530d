/*
 * Paints one memory word per row of the disassembly list. Each row shows the octal address, the
 * word as two 7-bit characters, the octal value, Radix-50 text, both bytes in octal, and the
 * disassembled instruction when the word starts one. A single component stores the row's
 * MemoryLocation in getListCellRendererComponent and then paints it. Flag bits set by MemoryModel
 * choose the green PC highlight and whether to disassemble.
 */
package bk2010.gui.debugger;

import bk2010.gui.helpers.Tools;
import bk2010.hardware.cpu.Disasm;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MemoryLocationRenderer extends JComponent
		implements ListCellRenderer<MemoryLocation> {
	private static final long serialVersionUID = 1L;

	// Rendering constants: positions of fields
	private static final int POS_ADDR = 0;
	/**
	 * Column starts in characters, each placed after the width of the field before it; they work
	 * out to 0, 8, 11, 18, 22, 26, 32, 61 and 93.
	 */
	private static final int POS_CHARS = POS_ADDR + 8;
	private static final int POS_DATA = POS_CHARS + 3;
	private static final int POS_RADIX50 = POS_DATA + 7;
	private static final int POS_BYTE1 = POS_RADIX50 + 4;
	private static final int POS_BYTE2 = POS_BYTE1 + 4;
	private static final int POS_DISASM = POS_BYTE2 + 6;
	private static final int POS_ANNOT = POS_DISASM + 29;
	private static final int POS_TERMINAL = POS_ANNOT + 32;

	public static final String RADIX50 = " ABCDEFGHIJKLMNOPQRSTUVWXYZ$._0123456789";

	/**
	 * Computed lazily from the Tools font metrics and shared by all instances.
	 */
	static Dimension preferredSize, minimumSize, maximumSize;

	transient MemoryLocation curLocation;
	boolean curSelected;

	@Override
	public Component getListCellRendererComponent(
			JList<? extends MemoryLocation> list, MemoryLocation value,
			int index, boolean isSelected, boolean cellHasFocus) {
		curLocation = value;
		curSelected = cellHasFocus;
		return this;
	}

	@Override public Dimension getMaximumSize() {
		if (maximumSize == null) {
			// Allows 40 characters beyond the preferred width of 93.
			maximumSize = new Dimension((POS_TERMINAL + 40) * Tools.fontWidth,
					Tools.fontHeight + 4);
		}
		return maximumSize;
	}

	@Override public Dimension getMinimumSize() {
		if (minimumSize == null) {
			minimumSize = new Dimension(0, Tools.fontHeight + 4);
		}
		return minimumSize;
	}

	@Override public Dimension getPreferredSize() {
		if (preferredSize == null) {
			preferredSize = new Dimension(POS_TERMINAL * Tools.fontWidth,
					Tools.fontHeight + 4);
		}
		return preferredSize;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		String buf;
		Graphics2D g2d = (Graphics2D) graphics.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(Tools.monoFont);
		// highlight the location the PC points at
		if ((curLocation.flags & 0x20000) != 0) {
			Color savedColor = g2d.getColor();
			g2d.setColor(Color.GREEN);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			g2d.setColor(savedColor);
		}
		buf = String.format("%06o:", Integer.valueOf(curLocation.address));
		g2d.drawString(buf, POS_ADDR*Tools.fontWidth, 2 + Tools.fontBase);
		// Low byte first, then high byte; each is masked to 7 bits and drawn as is.
		int tmp = curLocation.value;
		StringBuilder srbChars = new StringBuilder(2);
		srbChars.append((char)(tmp & 0x7F));
		srbChars.append((char)((tmp >> 8) & 0x7F));
		buf = srbChars.toString();
		g2d.drawString(buf, POS_CHARS*Tools.fontWidth, 2 + Tools.fontBase);
		buf = String.format("%06o", Integer.valueOf(curLocation.value));
		g2d.drawString(buf, POS_DATA*Tools.fontWidth, 2 + Tools.fontBase);

		// Radix-50 packs three characters as c1*1600 + c2*40 + c3, so only values below 64000
		// decode. Example: 1601 gives 1 ('A'), then 1 % 1600 = 1 and 1/40 = 0 (space), leaving 1
		// ('A'), which yields "A A". An unreadable word (0xFFFF) shows ???.
		if (tmp <= 63999) {
			StringBuilder srbRadix50 = new StringBuilder(3);
			srbRadix50.append(RADIX50.charAt(tmp/1600));
			tmp = (tmp % 1600);
			srbRadix50.append(RADIX50.charAt(tmp/40));
			tmp = (tmp % 40);
			srbRadix50.append(RADIX50.charAt(tmp));
			buf = srbRadix50.toString();
		} else { buf = "???"; }
		g2d.drawString(buf, POS_RADIX50*Tools.fontWidth, 2 + Tools.fontBase);
		buf = String.format("%03o", Integer.valueOf(curLocation.value & 0xFF));
		g2d.drawString(buf, POS_BYTE1*Tools.fontWidth, 2 + Tools.fontBase);
		buf = String.format("%03o", Integer.valueOf((curLocation.value >> 8) & 0xFF));
		g2d.drawString(buf, POS_BYTE2*Tools.fontWidth, 2 + Tools.fontBase);
		// disassemble only at instruction starts
		if ((curLocation.flags & 3) != 0) {
			buf = Disasm.disasm(curLocation.memory, (short)curLocation.address, false);
			g2d.drawString(buf, POS_DISASM*Tools.fontWidth, 2 + Tools.fontBase);
		}
		if (curSelected) {
			g2d.drawRect(0, 0, getWidth()-1, getHeight()-1);
		}
		g2d.dispose();
	}
}
