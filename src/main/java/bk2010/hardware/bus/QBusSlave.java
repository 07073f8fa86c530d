package bk2010.hardware.bus;

public interface QBusSlave
{
    /** Return the starting address assigned to the device */
    int getBaseAddress();

    /** Return the number of words for the I/O device. */
    int getNumWords();

    /** Return true if the device is interrupting */
    boolean gotInterrupt();

    /** Return the interrupt vector if device is interrupting */
    byte interruptVector();
	
	/** Reset method for the I/O device */
    void reset();
	
	/**
	 * Implementations return false for an address they do not handle, and a read puts its value in
	 * result.value.
	 */
	boolean readWord(int addr, QBusReadDTO result, boolean opcode);
	boolean writeWord(int addr, short data);
	boolean writeByteAsWord(int addr, short data);
}
