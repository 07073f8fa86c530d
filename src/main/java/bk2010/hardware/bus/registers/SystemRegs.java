/*
 * Answers reads of three fixed words at 0177700, 0177702 and 0177704 with constant values and
 * accepts every write without effect, so reset has nothing to restore.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public class SystemRegs implements QBusSlave {
    // QBusSlave purpose
    public int getBaseAddress() {
        return 0177700;
    }

    public int getNumWords() {
        return 3;
    }

    public boolean gotInterrupt() {
        return false;
    }

    public byte interruptVector() {
        return 0;
    }

    public boolean readWord(int addr, QBusReadDTO result, boolean opcode)
    {
        // Addresses are matched exactly, so a read at an odd address returns false.
        switch (addr) {
            case 0177700:
                result.value = (short) 0xFFE0;
                return true;
            case 0177702:
                result.value = (short) 0xFFFF;
                return true;
            case 0177704:
                result.value = (short) 0xFF20;
                return true;
        }

        return false;
    }

    public boolean writeByteAsWord(int addr, short data)
    {
        // Returns true for any address, so no write here is ever refused.
        return true;
    }

    public boolean writeWord(int addr, short data) {
        return true;
    }

    public void reset()
    {
    }
}
