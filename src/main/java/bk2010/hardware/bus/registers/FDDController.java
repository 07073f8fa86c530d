package bk2010.hardware.bus.registers;

import bk2010.hardware.BKMemorySelector;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.io.FloppyDisk;

/**
 * Floppy disk controller registers: control/status
 * register and data register.
 */

public class FDDController implements QBusSlave
{
    /**
     * These are bit numbers in the control register, not masks.
     */
    protected static int CON_SEL0 = 0;
    protected static int CON_SEL1 = 1;
    protected static int CON_SEL2 = 2;
    protected static int CON_SEL3 = 3;
    
    protected static int CON_PWR = 4;
    protected static int CON_HEAD = 5;
    protected static int CON_DIR = 6;
    protected static int CON_SEEK = 7;
    
    protected static int CON_RESYNC = 8;
    protected static int CON_WRMARKER = 9;

    /**
     * drive is one of drives or null. Every use of drive is guarded by diskEnabled.
     */
    FloppyDisk[] drives = new FloppyDisk[2];
    FloppyDisk drive;
    
    short controlReg;
    
    // Set by a resync request; while set, status reads hide
    // the marker bit until a marker passes under the head
    boolean seekingMarker = true;
    
    boolean diskEnabled = false;
    TimeSource timeSource;
    long lastCycles;
    
    BKMemorySelector memSelector;
    boolean isReadable = true;
    
    // QBusSlave purpose

    public int getBaseAddress() {
        return 0177130;
    };
    
    public int getNumWords() {
        return 2;
    }

    public boolean gotInterrupt() {
        return false;
    };
    
    public byte interruptVector() {
        return 0;
    }

    public boolean readWord(int addr, QBusReadDTO result, boolean opcode)
    {
        // Drives advance before the isReadable check, so time passes even while the registers are
        // hidden.
        catchUp();
        if (!isReadable)
            return false; // Registers are hidden in this memory model

        result.value = 0;
        // Odd byte addresses 0177131 and 0177133 map onto their word registers.
        addr &= ~1;
        if (addr == 0177130)
        {
        	if (diskEnabled)
        	{
	            // Bit CON_HEAD of controlReg selects the side, 0 or 1, passed to the drive.
	            int tmp = drive.getStatus(controlReg >> CON_HEAD & 1);
	            
	            // FIXME This mechanic should be incapsulated to drive code
	            
	            if (seekingMarker)
	            {
		            // While seeking a marker, report bit 7 only
		            // when a marker is under the head
	            	if (!drive.isMarker(controlReg >> CON_HEAD & 1))
	            		tmp &= ~(1 << 7);
	            	else
	            		seekingMarker = false;
	            }
	            
	            result.value = (short) tmp;
        	}
            
            return true;
        }
        else if (addr == 0177132)
        {
        	if (diskEnabled)
        	{
        		result.value = (short) drive.getData(controlReg >> CON_HEAD & 1);
        	}
	        return true;
        }

        return false;
    }

    public void reset()
    {
        controlReg = 0;
        seekingMarker = true;
        diskEnabled = false;
    };

    public boolean writeByteAsWord(int addr, short data) {
        // A byte write is merged into the current control value. The low byte goes at 0177130 and
        // the high byte at 0177131.
        if (addr == 0177130)
            return writeWord(0177130, (short)((controlReg & 0xff00)|(data & 0x00ff)));
        else if (addr == 0177131)
            return writeWord(0177130, (short)((controlReg & 0x00ff)|(data & 0xff00)));
    	return writeWord(addr, data);
    }

    public boolean writeWord(int addr, short data)
    {
        catchUp();
        
        addr &= ~1;
        if (addr == 0177130)
        {
            // The unit and memory-model switches react only to bits that differ from the previous
            // value.
            int changed = controlReg ^ data;

            // Unit selection: a drive is active only
            // together with the power bit
            if ((changed & 0x13) != 0)
            {
            	// Pending writes of the old drive are flushed before switching away from it.
            	if (diskEnabled)
            		drive.flush();
            	
                // Power bit 4 plus exactly one of bits 0-1 selects a drive. Both select bits
                // together, or no power, leave no drive.
                switch(data & 0x13) {
	        		case (1 << 0)|(1 << 4) : drive = drives[0]; break;
	        		case (1 << 1)|(1 << 4) : drive = drives[1]; break;
	        		default                : drive = null; break;	
                }
                
                diskEnabled = drive != null;
            }
            
            // Bits 2-3 select the memory model
            if ((memSelector != null) && ((changed&0xc) != 0))
            {
                // The memory model follows bits 2-3. The 0xc model hides these registers from
                // reads until another model is chosen, but writes still land.
                switch(data & 0xc) {
	                case 0x8:
						memSelector.setBase10Model();
						isReadable = true;
						break;
	                case 0xc:
						memSelector.setBASIC10Model();
						isReadable = false;
						break;
					default: 
						memSelector.setFDD10Model();
						isReadable = true;
						break;
                }
            }
            
            // Head stepping on a rising seek bit, and marker write mode
            if (diskEnabled)
            {
                // The head steps only on a 0->1 edge of the seek bit. The direction bit picks plus
                // or minus.
                if (((changed & 1 << CON_SEEK) != 0) && ((data & 1 << CON_SEEK) != 0))
                {
                    if ((data & 1 << CON_DIR) != 0)
	                    drive.stepPlus();
	                else
	                    drive.stepMinus();
                }

                if ((changed & (1 << CON_WRMARKER)) != 0)
                    drive.setMarker((data & 1 << CON_WRMARKER) != 0);
            }
            
            // This is a level check, not an edge: every control write with bit 8 set restarts the
            // marker search.
            if ((data & (1<<CON_RESYNC)) != 0)
            	seekingMarker = true;
            
            // Stored last. The comparisons above work from changed, which was taken against the
            // previous value.
            controlReg = data;
        }
        else if (addr == 0177132)
        {
            // Writing data ends the marker search
            seekingMarker = false;
            
            if (diskEnabled)
            	drive.deferredWrite(controlReg >> CON_HEAD & 1, data);
        }
        else
            return false;

        return true;
    }

    // Disk logic

    public void catchUp()
    {
    	long cyclesPassed = timeSource.getCycles() - lastCycles;
    	
    	if (cyclesPassed > 0)
    	{
	    	if (drives[0] != null)
	    		drives[0].cycles(cyclesPassed);
	    	if (drives[1] != null)
	    		drives[1].cycles(cyclesPassed);
    	}

    	// Afterwards lastCycles always equals the current cycle count.
    	lastCycles += cyclesPassed;
    }

    public FDDController(FloppyDisk driveA,
    					 FloppyDisk driveB,
    					 TimeSource timeSource)
    {
    	drives[0] = driveA;
    	drives[1] = driveB;
    	this.timeSource = timeSource;
    	
    	// Counting starts at construction, so the first catchUp does not replay earlier cycles.
    	lastCycles = timeSource.getCycles();
    }

    public void setMemorySelector(BKMemorySelector memSel)
    {
        memSelector = memSel;
    }
}
