/*
 * Serves emulated tape reads and writes from host files, in place of an intercepted subroutine.
 * fakeTape reads an operation code and a parameter block from emulated memory, loads or saves a
 * binary image under PathStrings.binFilesPath, and updates the status byte and result fields. It
 * then returns to the caller by popping the saved PC from the emulated stack. forceLoad loads an
 * image without any parameter block, and extractFilename turns the block's 16-byte name field into
 * a host file name. Image files start with a little-endian load address and byte count, followed
 * by the data.
 */
package bk2010.io;

import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.preferences.PathStrings;
import bk2010.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This methods are designed to help with vitrual tape impersonation.
 *
 * Tape load and save requests are served from and to .bin files
 * in the PathStrings.binFilesPath directory.
 */
public final class FakeTape {

    /**
     * Reads at most 16 bytes and stops at a zero byte. Each byte loses its high bit, control
     * characters and the listed punctuation become '_', A-Z are lowered, and outer spaces are
     * trimmed, so 'GAME 1  ' becomes 'game 1'. Returns null if any byte cannot be read.
     */
    public static String extractFilename(QBusProxy machine, short address) {
        QBusReadDTO dto = new QBusReadDTO();
        StringBuilder name = new StringBuilder(21);
        
        for (int i = 0; i < 16; i++) {
            if (machine.readByte((short)(address + i), dto) == false) {
                return null;
            }
            int b = dto.getInt();
            if (b == 0) {
                break;
            }
            b &= 0x7F; // Strip the high bit
            if ((b < ' ') || (b == '?') || (b == '*') || (b == '"') || (b == ':') || (b == '/') || (b == '\\') || (b == '\'') || (b == ',') || (b == ';')) {
                b = '_';
            } else {
                if ((b >= 'A') && (b <= 'Z')) {
                    b += 32;
                }
            }
            name.append((char)b);
        }
        return name.toString().trim();
    }

    /**
     * regs is indexed by register number, with 6 and 7 being SP and PC. The parameter block
     * address comes from R0 in BK0011 mode and from R1 otherwise.
     */
    public static void fakeTape(QBusProxy machine, short regs[], boolean BK0011mode) {
        QBusReadDTO dto = new QBusReadDTO();
        short params = (BK0011mode == true ? regs[0] : regs[1]);
        Log.verbose("\nTape access with parameter block at %06o\n", params & 0xFFFF);

        // Preset the tape status byte: at 052 in BK0011 mode, after the operation byte otherwise
        short status = (short)(BK0011mode == true ? 052 : params + 1);
        machine.writeByte(status, (byte)4);
        
        // The status byte 4 written above stays in place if the operation fails; success clears
        // it.
        if (machine.readByte(params, dto) == false) {
            return;
        }
        int operation = dto.getInt();

        // Code 1 (BK0011) or 3 loads a file and code 0 or 2 saves one; any other code leaves the
        // status byte at 4.
        if (operation == (BK0011mode == true ? 1 : 3)) {
            // The lower-case .bin name is tried first, then the upper-case .BIN variant if that
            // file is missing.
            String fnameBase = extractFilename(machine, (short)(params + 6));
            String fname = PathStrings.binFilesPath + fnameBase + ".bin";

            if (machine.readWord((short)(params + 2), dto, false) == false) {
                return;
            }
            short addr = dto.value;
            Log.verbose("Reading file %s at address %08o\n", fname, addr & 0xFFFF);

            try {
                FileInputStream fs;

                try {
                    fs = new FileInputStream(fname);
                } catch (FileNotFoundException e) {
                    fname = PathStrings.binFilesPath + fnameBase.toUpperCase() + ".BIN";
                    fs = new FileInputStream(fname);
                }

                // Read and calculate load parameters
                short size = 0;
                // A zero load address in the block selects the address in the file header;
                // otherwise the header address is read and discarded. Header bytes 000 002 040 000
                // give address 001000 and size 32.
                if (addr == 0) {
                    addr = (short) (fs.read() | fs.read() << 8);
                } else {
                    fs.read();
                    fs.read();
                }
                size = (short) (fs.read() | fs.read() << 8);

                // Read and load data;
                for (int i = 0; i < (size & 0xFFFF); i++) {
                    // Target addresses wrap at 16 bits.
                    machine.writeByte((short) (addr + i), (byte) fs.read());
                }

                // File length consistence test
                if (fs.read() != -1) {
                    Log.warning("WARNING: file %s is longer than it's header says; it may be corrupted", fname);
                }
                fs.close();

                // Write loaded addr and length to params block
                if (BK0011mode == true) {
                    // The load address and size are reported back at block offsets 24/26 in BK0011
                    // mode and 22/24 otherwise.
                    machine.writeWord((short) (params + 24), addr);
                    machine.writeWord((short) (params + 26), size);
                } else {
                    machine.writeWord((short) (params + 22), addr);
                    machine.writeWord((short) (params + 24), size);

                    // Also store loaded addr and length at memory addresses 0264 and 0266
                    machine.writeWord(0264, addr);
                    machine.writeWord(0266, size);
                }
                // Copy the filename, padded with spaces
                boolean fill = false;
                for (int i = 0; i < 16; i++) {
                    if (machine.readByte((short) (params + 6 + i), dto) == false) {
                        return;
                    }
                    byte b = (byte) dto.value;
                    if (fill || b == 0) {
                            fill = true;
                            b = ' ';
                    }
                    // filename goes after all the other parameter words
                    machine.writeByte((short) (params + (BK0011mode==true ? 28 : 26) + i), b);
                }

                // Clear File flag;
                machine.writeByte(status, (byte) 0);
            } catch (FileNotFoundException e) {
                Log.warning("File %s is not found", fname);
            } catch (IOException e) {
                Log.warning("Unexpected error while reading file %s", fname);
            }
        } else if (operation == (BK0011mode == true ? 0 : 2)) { // Write to tape
            // Save takes its start address from params+2 and its byte count from params+4.
            if (machine.readWord((short) (params + 2), dto, false) == false) {
                return;
            }
            short addr = dto.value;
            if (machine.readWord((short) (params + 4), dto, false) == false) {
                return;
            }
            short size = dto.value;
            
            String fname = PathStrings.binFilesPath + extractFilename(machine, (short) (params + 6)) + ".bin";
            Log.verbose("\nSaving file %s from address %08o with length %08o\n", fname, addr, size);
        
            try (FileOutputStream fs = new FileOutputStream(fname)) {

                // Writes the same four-byte header the load paths read: address low, address high,
                // size low, size high.
                fs.write(addr & 0xFF);
                fs.write((addr >> 8) & 0xFF);
                fs.write(size & 0xFF);
                fs.write((size >> 8) & 0xFF);
                for (int i = 0; i < (size & 0xFFFF); i++) {
                    short current = addr++;
                    // An unreadable byte aborts the save through the IOException handler, so the
                    // status stays 4 and the partly written file remains.
                    if (machine.readByte(current, dto) == false) {
                        throw new IOException("byte at " + Integer.toOctalString(current & 0xFFFF) + " cannot be read");
                    }
                    fs.write(dto.getInt());
                }
                fs.close();

                // Clear File flag;
                machine.writeByte(status, (byte) 0);
            } catch (FileNotFoundException e) {
                Log.error("Unable to open file %s for writing", fname);
            } catch (IOException e) {
                Log.error("Unexpected error while writing file %s", fname);
            }
        }
        // Return from the intercepted subroutine
        machine.readWord(regs[6], dto, false);
        regs[7] = dto.value;
        regs[6] += 2;
    }

    /**
     * If fname cannot be opened and contains no path separator, it is retried as binFilesPath plus
     * the upper-cased name plus .BIN. Data is always loaded at the header address. Returns that
     * address sign-extended from 16 bits, or -1 when the file is missing or reading fails.
     */
    public static int forceLoad(QBusProxy machine, String fname, boolean isBK0011) {
        Log.l("\nForced loading of binary file %s\n", fname);
        int addr = -1;
        try {
            FileInputStream fs;
            try {
                fs = new FileInputStream(fname);
            } catch (FileNotFoundException e) {
                if(	   fname.indexOf(File.separatorChar) < 0
                    && fname.indexOf('/') < 0
                    ) {
                    fname = PathStrings.binFilesPath + fname.toUpperCase() + ".BIN";
                    fs = new FileInputStream(fname);
                } else {
                    throw e;
                }
            }
            short size = 0;
            addr = (short) (fs.read() | fs.read()<<8);
            size = (short) (fs.read() | fs.read()<<8);

            for (int i = 0; i < (size & 0xFFFF); i++) {
                machine.writeByte((short) (addr + i), (byte) fs.read());
            }

            if (fs.read() != -1) {
                Log.warning("File %s is longer than it's header says; it may be corrupted", fname);
            }

            fs.close();

            // Done only outside BK0011 mode, matching the load branch of fakeTape.
            if (isBK0011 == false) {
                // Also store loaded addr and length at memory addresses 0264 and 0266
                machine.writeWord(0264, (short) addr);
                machine.writeWord(0266, size);
            }
        } catch (FileNotFoundException e) {
            Log.warning("File %s not found", fname);
        } catch (IOException e) {
            Log.error("Unexpected error while reading file %s (%s)", fname, e.getMessage());
            addr = -1;
        }
        return addr;
    }

    // Not instantiable
    private FakeTape() {
    };
}
