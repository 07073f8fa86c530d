/*
 * Holds the last key pushed in by punch and shows it at 0177660 (status) and at every other
 * address (keycode). Status bit 7 is ready and bit 6 masks interrupts; punch sets ready, while
 * reading the keycode or taking the vector clears it, and keyDown decides what reset keeps.
 */
package bk2010.hardware.bus.registers;

import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;

public final class Keyboard implements QBusSlave
{
    protected short keycode = 000;
    protected short status = (1<<6);
    protected boolean keyDown = false;

    // QBusSlave purpose

    public int getBaseAddress() {
        return 0177660;
    }

    public int getNumWords() {
        return 2;
    }

    public boolean readWord(int addr, QBusReadDTO result, boolean opcode)
    {
        // Any address other than the status word reads as the keycode register.
        if (addr == 0177660) { // STATUS
            result.value = status;
            return true;
        }

        // keycode
        status &= ~(1 << 7); // Reset ready *after* read
        // Only seven bits are returned; bit 7 of keycode selects the vector instead.
        result.value = (short)(keycode & 0177);
        return true;
    }


    public boolean writeByteAsWord(int addr, short data) {
        return writeWord(addr, data);
    }
    
    public boolean writeWord(int addr, short data)
    {
        if (addr == 0177660) { // STATUS
            status = (short)((status & ~(1<<6)) | (data & (1<<6)));
            return true;
        }
        // Keycode, read only
        return false;
    }

    public boolean gotInterrupt() {
        // Requests only with ready set and bit 6 clear: 0200 interrupts, 0300 does not.
        if ((status & (3<<6)) == (1<<7))
            return true;
        else
            return false;
    }

    public byte interruptVector() {
        status &= ~(1<<7);
        // Taking the vector clears ready; a keycode with bit 7 set yields 0274, otherwise 060.
        return (byte)((keycode&(1<<7)) != 0 ? 0274 : 060);
    }

    public void reset()
    {
        // A held key keeps its code and leaves ready set with the mask bit on.
        if (!keyDown) {
            keycode = 000;
            status = (1<<6);
        } else
            status = (3<<6);
    }
    
    // Keycode: punching data to this register

    public void punch(byte key)
    {
        keycode = (short)(key & 0xff);
        status |= (1<<7);
        keyDown = true;
    }

    public void setKeyDown(boolean isDown)
    {
        keyDown = isDown;
    }

    public boolean getKeyDown() { return keyDown; }
}
