/*
 * Calls FakeTape.fakeTape directly, with a register array and a parameter block written into
 * memory, so no instruction runs. The save test passes the block in R1 with the flag false, and
 * the load test passes it in R0 with the flag true. Each test checks that PC is taken from the
 * word at SP, reads the status byte, and compares memory with the .bin file in the bin folder.
 * Each test deletes its file in finally.
 */
package bk2010.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.preferences.PathStrings;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The BK-0010 and BK-0011M tape routines served by FakeTape, as Emulator hands them the registers.
 */
class FakeTapeTest {

	/** A BK with its clock stopped; the tape routine takes no time. */
	static BaseBK001x machine() throws Exception {
		BaseBK001x machine = new BaseBK001x(new Mouse());
		// The clock source always returns 0, so no time passes during the call.
		machine.setTimeSource(() -> 0, 12000000);
		machine.setRaster(new byte[512 * 256]);
		return machine;
	}

	@Test
	void savesA32KBlockToBin() throws Exception {
		BaseBK001x machine = machine();
		short[] regs = new short[8];
		regs[1] = 0500; // the parameter block
		regs[6] = 0700;
		machine.writeWord(0700, (short) 01234); // the return address
		// The block holds the command word at 0500, the start address 040000 at 0502, the length
		// 0100000 (32768 bytes) at 0504, and the name from 0506 on, ended by a zero word.
		machine.writeWord(0500, (short) 2); // save
		machine.writeWord(0502, (short) 040000);
		machine.writeWord(0504, (short) 0100000);
		// The first character goes in the low byte. The name "TT" ends up as the file tt.bin.
		machine.writeWord(0506, (short) ('T' | 'T' << 8));
		machine.writeWord(0510, (short) 0);
		new File(PathStrings.binFilesPath).mkdirs();
		File bin = new File(PathStrings.binFilesPath + "tt.bin");
		try {
			FakeTape.fakeTape(machine, regs, false);
			assertEquals(01234, regs[7]);
			QBusReadDTO dto = new QBusReadDTO();
			// The status is the high byte of the command word.
			machine.readByte(0501, dto);
			assertEquals(0, dto.value); // success
			byte[] saved = Files.readAllBytes(bin.toPath());
			// The file has a 4-byte header followed by the data. Byte 1 is the high byte of the
			// address 040000 (0x4000 gives 0100), and byte 3 is the high byte of the length
			// 0100000 (0x8000 gives 0200).
			assertEquals(4 + 32768, saved.length);
			assertEquals(0100, saved[1]);
			assertEquals(0200, saved[3] & 0xff);
			for (int i = 0; i < 32768; i++) {
				machine.readByte(040000 + i, dto);
				assertEquals((byte) dto.value, saved[4 + i]);
			}
		} finally {
			bin.delete();
		}
	}

	@Test
	void bk11LoadClearsTheStatusAt052() throws Exception {
		BaseBK001x machine = machine();
		short[] regs = new short[8];
		regs[0] = 0500; // the parameter block
		regs[6] = 0700;
		machine.writeWord(0700, (short) 01234);
		// The high byte 7 must still be 7 after the load, because this call reports its status at
		// 052.
		machine.writeWord(0500, (short) (1 | 7 << 8)); // load; the byte after it is no status
		machine.writeWord(0502, (short) 0);
		machine.writeWord(0506, (short) ('T' | '1' << 8));
		machine.writeWord(0510, (short) 0);
		new File(PathStrings.binFilesPath).mkdirs();
		File bin = new File(PathStrings.binFilesPath + "t1.bin");
		// The header gives the address 0 | 010 << 8 = 04000 and a length of 2. The two data bytes
		// then form the word 0xaa55 at 04000, which shows that the file's own address is used when
		// the block's address is 0.
		Files.write(bin.toPath(), new byte[] {0, 010, 2, 0, 0x55, (byte) 0xaa});
		try {
			FakeTape.fakeTape(machine, regs, true);
			assertEquals(01234, regs[7]);
			QBusReadDTO dto = new QBusReadDTO();
			machine.readByte(052, dto);
			assertEquals(0, dto.value); // success
			machine.readByte(0501, dto);
			assertEquals(7, dto.value);
			machine.readWord(04000, dto, false);
			assertEquals(0xaa55, dto.getInt());
			machine.readWord(0530, dto, false); // the loaded address
			assertEquals(04000, dto.getInt());
		} finally {
			bin.delete();
		}
	}
}
