package bk2010.hardware.bus;

/**
 * QBusProxy - base for bus slaves that adds byte access
 * helpers on top of the word access methods.<br>
 * <br>
 * Subclasses override readWord(), writeWord() and
 * writeByteAsWord() as needed.<br>
 */

public abstract class QBusProxy implements QBusSlave
{
	public /* non-final */ boolean readWord(int addr, QBusReadDTO result, boolean opcode)
	{
		return false;
	}
	
	public final boolean readByte(int addr, QBusReadDTO result)
	{ // Zero-extended byte of the addressed half
		// Reads the whole word and shifts the high byte down for an odd address. The result is
		// always 0..255.
		boolean tmp = readWord(addr, result, false);

		if ((addr & 1) == 1)
			result.value >>= 8;

		result.value &= 0xff;
		return tmp;
	}
	
	public /* non-final */ boolean writeWord(int addr, short data)
	{
		return false;
	}

	public /* non-final */ boolean writeByteAsWord(int addr, short data)
	{
		return false;
	}

	public final boolean readByteAsWord(int addr, QBusReadDTO result)
	{
		return readWord(addr, result, false);
	}
	
	public final boolean writeByte(int addr, byte data)
	{
		// An even address puts the byte in bits 0-7 and an odd address in bits 8-15. The other
		// half is 0xFF, also for negative bytes after the short cast.
		return writeByteAsWord(addr, 
				(short) ((addr & 1) == 0 ? 
						0xFF00|data : (data << 8)|0xFF));
	}
}
