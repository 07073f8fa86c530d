package bk2010.gui.debugger;

import bk2010.hardware.bus.QBusProxy;

/**
 * One row of the memory list: the word at an address and its MemoryModel flags.
 */
public final class MemoryLocation {
	public final QBusProxy memory;
	public final int address;
	/** The word, unsigned 16-bit. */
	public final int value;
	public final int flags;

	public MemoryLocation(QBusProxy memory, int address, int value, int flags) {
		this.memory = memory;
		this.address = address;
		this.value = value & 0xFFFF;
		this.flags = flags;
	}
}
