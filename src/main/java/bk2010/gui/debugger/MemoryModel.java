/*
 * List model over the address space as 32768 words, read on demand through the bus. For each word
 * not yet classified, getElementAt asks Disasm for the instruction length and records it in
 * memFlags. The listener methods do nothing, so changes appear only when the list repaints.
 */
package bk2010.gui.debugger;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.cpu.Disasm;

import java.util.Arrays;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class MemoryModel implements ListModel<MemoryLocation> {
	private QBusProxy memory;
	private QBusReadDTO dto = new QBusReadDTO();
	private int[] memFlags = new int[32_768];
	private int pc;

	public MemoryModel(QBusProxy memory) {
		this.memory = memory;
	}

	public void setPC(int addr) {
		pc = addr & 0xFFFE;
	}

	@Override public void addListDataListener(ListDataListener l) { }

	@Override
	public MemoryLocation getElementAt(int index) {
		// 0x20000 marks the PC row and 0x10000 an unreadable word; both lie above the low length
		// bits.
		int pcFlag = ((index << 1) == pc ? 0x20000 : 0);
		// low 3 bits of the flags: instruction length, or 4 for a word inside an instruction
		if ((memFlags[index] & 7) == 0) {
			int len = Disasm.length(memory, (short)(index * 2));
			if (len > 0) {
				int pos = index;
				// Example: a 3-word instruction at row 100 stores 3 there and 4 at rows 101 and
				// 102. The loop below then clears stale marks from row 103 onward until it reaches
				// an unmarked row, so overlapping earlier decodes are redone. Indexes wrap at
				// 0x7FFF.
				memFlags[pos] = (memFlags[pos] & ~7) | len--;
				pos = (pos +1) & 0x7FFF;
				while (len-- > 0) {
					memFlags[pos] = (memFlags[pos] & ~7) | 4;
					pos = (pos +1) & 0x7FFF;
				}
				for (; (memFlags[pos] & 7) != 0;) {
					memFlags[pos] &= ~7;
					pos = (pos +1) & 0x7FFF;
				}
			}
		}
		if (!memory.readWord((short)(index * 2), dto, false)) {
			return new MemoryLocation(memory, index * 2, 0xFFFF,
					0x10000 | pcFlag);
		} else {
			return new MemoryLocation(memory, index * 2, dto.value,
					memFlags[index] | pcFlag);
		}
	}

	public void purge() {
		Arrays.fill(memFlags, 0);
	}

	public void purgeWord(short addr) {
		memFlags[(addr >> 1) & 0x7FFF] = 0;
	}

	@Override
	public int getSize() {
		return 32_768;
	}

	@Override public void removeListDataListener(ListDataListener l) { }

}
