/*
 * Models a receive channel and a transmit channel, each with a status word and a data word. Bit 7
 * of a status word is its ready flag and bit 6 its interrupt enable, and gotInterrupt reports a
 * request when both are set on either side. A write to the Tx data word stores a byte and clears
 * Tx ready; pollTx then takes that byte and sets ready again.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

// Base address = 0177560(Статус)
// Base address + 2 = 0177562(Буфер)
// Base address + 4 = 0177564(Статус)
// Base address + 6 = 0177566(Буфер)

public final class FocalIRPS implements QBusSlave
{

    private final static int IRPSBase       = 0177560;
    private final static int IRPSRxStatus   = IRPSBase+0;
    private final static int IRPSRxData     = IRPSBase+2; // Read only
    private final static int IRPSTxStatus   = IRPSBase+4;
    private final static int IRPSTxData     = IRPSBase+6;
    /**
     * Reads of the Tx data register return this value.
     */
    private final static int IRPSvector     = 060;

    protected short txStatus = (1<<7);
    protected short txData = 0;
    protected short rxStatus = 0;
    protected short rxData = 0;

    // QBusSlave purpose

    public int getBaseAddress(){
        return IRPSBase;
    }

    public int getNumWords() {
        return 4;
    }

    public boolean gotInterrupt() {
        // Both bits 6 and 7 must be set: e.g. a txStatus of 0300 requests an interrupt, while 0200
        // (ready but not enabled) does not.
        if ((txStatus & (3<<6)) == (3<<6) || (rxStatus&(3<<6)) == (3<<6))
            return true;
        else
            return false;
    }

    public byte interruptVector() {
        // The receiver wins: the vector is 060 while Rx is ready and enabled, otherwise 064.
        return (byte)((rxStatus&(3<<6))==(3<<6) ? IRPSvector : 064);
    }

    public boolean readWord(int addr, QBusReadDTO result, boolean opcode)
    {
        switch (addr & ~1)
        {
            case IRPSRxStatus:
                result.value = rxStatus;
                return true;
            case IRPSRxData:
                // Reading the received byte clears ready, enable and bit 3 of the Rx status.
                rxStatus &= ~(((1<<6)|(1<<3)|(1<<7)));
                result.value = rxData;
                return true;
            case IRPSTxStatus:
                result.value = txStatus;
                return true;
            case IRPSTxData:
                result.value = IRPSvector;
                return true;
        }

        return false;
    }

    public boolean writeByteAsWord(int addr, short data)
    {
        // High-byte writes are accepted and ignored; since writeWord forwards here, a word write
        // to an odd address is dropped the same way.
        if ((addr&1)!=0)
            return true;

        switch (addr)
        {
            case IRPSRxStatus:
                // Only enable bit 6 is writable; ready bit 7 keeps its current value.
                rxStatus = (short) ((rxStatus&~(1<<6)) | (data&(1<<6)));
                return true;
            case IRPSRxData:
                return true;
            case IRPSTxStatus:
                txStatus = (short) ((txStatus&~(1<<6)) | (data&(1<<6)));
                return true;
            case IRPSTxData:
                txData = (short)(data & 0xff);
                // Loading a byte clears Tx ready until pollTx takes it; enable bit 6 and bit 3 are
                // cleared with it.
                txStatus &=~(((1<<6)|(1<<3)|(1<<7)));
                return true;
        }

        return false;
    }

    public boolean writeWord(int addr, short data) {
        return writeByteAsWord(addr, data);
    }

    public void reset()
    {
        txStatus = (1<<7);
        txData = 0;
        rxStatus = 0;
        rxData = 0;
    }

    /**
     * Returns -1 while Tx ready is set, meaning no byte is waiting; e.g. after a write of 0101 to
     * Tx data, the next call returns 65 and the one after returns -1.
     */
    public int pollTx()
    {
        // Tx not ready yet?
        if ((txStatus & (1<<7)) != 0)
            return -1;

        // Byte taken: transmitter is ready again
        txStatus |= (1<<7);
        return txData & 0xFF;
    }
}
