package bk2010.hardware.bus;

/**
 * <p>A QBusObserver is notified of memory
 * accesses.</p>
 */


public interface QBusObserver
{
	/**
	 * These are the access codes passed to memoryAccessNotification. WRITE is 0, so a zero code
	 * means a word write.
	 */
	final int READ      = 0x01;
	final int EXEC      = 0x02;
	final int WRITE     = 0x00;
	final int WRITEBYTE = 0x03;

	/**
	 * This function is called immediately
	 * after memory access is performed.
	 *     
	 * @param addr         memory address
	 * @param accessType   can be read/write/exec/writebyte
	 * @param value        memory value
	 */
	public void memoryAccessNotification(int addr, int accessType, int value);
}
