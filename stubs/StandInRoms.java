// A plain stand-in for the BK's firmware, which can't be had here, written for this project; it is
// not the real firmware. It writes the seven ROM images BaseBK001x reads, each holding only the few
// small programs the emulator needs to run through: start the machine, clear the screen and echo
// keys, boot drive A, and pass EMT 36 on to the tape routine the fake tape replaces.
// Run as: java stubs/StandInRoms.java roms

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Writes the stand-in ROM images from their listings. Each listing line is an address and the
 * octal words placed there; a gap between lines holds zero words (HALT), and readRom pads a short
 * image with 0377 bytes.
 */
public class StandInRoms {

	// monit10.rom, at 0100000, where reset starts a BK-0010
	static final String[] MONIT10 = {
		"100000: 012706 001000",			// MOV #1000,SP
		"100004: 012737 100000 000004",		// MOV #100000,@#4		STOP, HALT, bus error: start again
		"100012: 005037 000006",			// CLR @#6
		"100016: 012737 100200 000030",		// MOV #100200,@#30	EMT
		"100024: 005037 000032",			// CLR @#32
		"100030: 012737 100300 000060",		// MOV #100300,@#60	keyboard
		"100036: 012737 000340 000062",		// MOV #340,@#62
		"100044: 012737 100300 000274",		// MOV #100300,@#274	keyboard, codes with bit 7 set
		"100052: 012737 000340 000276",		// MOV #340,@#276
		"100060: 012737 040000 000400",		// MOV #40000,@#400	echo position: top left of the screen
		"100066: 012737 001330 177664",		// MOV #1330,@#177664	full screen, not scrolled
		"100074: 012700 040000",			// MOV #40000,R0		clear the screen
		"100100: 005020",					// CLR (R0)+
		"100102: 005700",					// TST R0
		"100104: 100375",					// BPL 100100			up to 077777
		"100106: 042737 000100 177660",		// BIC #100,@#177660	keyboard interrupt on
		"100114: 106427 000000",			// MTPS #0
		"100120: 000137 120000",			// JMP @#120000

		// EMT: EMT 36 is tape I/O with the parameter block in R1, other EMTs return
		"100200: 010046",					// MOV R0,-(SP)
		"100202: 016600 000002",			// MOV 2(SP),R0		return address
		"100206: 026027 177776 104036",		// CMP -2(R0),#104036	EMT 36?
		"100214: 001004",					// BNE 100226
		"100216: 012600",					// MOV (SP)+,R0
		"100220: 004737 116076",			// JSR PC,@#116076		tape routine
		"100224: 000002",					// RTI
		"100226: 012600",					// MOV (SP)+,R0
		"100230: 000002",					// RTI

		// keyboard: the key code down eight screen lines, one byte further at each key
		"100300: 010046",					// MOV R0,-(SP)
		"100302: 010146",					// MOV R1,-(SP)
		"100304: 010246",					// MOV R2,-(SP)
		"100306: 013700 000400",			// MOV @#400,R0		echo position
		"100312: 013701 177662",			// MOV @#177662,R1		key code
		"100316: 012702 000010",			// MOV #10,R2
		"100322: 110110",					// MOVB R1,(R0)
		"100324: 062700 000100",			// ADD #100,R0			next screen line
		"100330: 077204",					// SOB R2,100322
		"100332: 005237 000400",			// INC @#400
		"100336: 032737 000077 000400",		// BIT #77,@#400		end of a line?
		"100344: 001012",					// BNE 100372
		"100346: 062737 001100 000400",		// ADD #1100,@#400		next row, ten lines down
		"100354: 023727 000400 076000",		// CMP @#400,#76000	past the screen?
		"100362: 103403",					// BLO 100372
		"100364: 012737 040000 000400",		// MOV #40000,@#400	back to the top
		"100372: 012602",					// MOV (SP)+,R2
		"100374: 012601",					// MOV (SP)+,R1
		"100376: 012600",					// MOV (SP)+,R0
		"100400: 000002",					// RTI

		// the tape routine, which the fake tape serves when PC reaches it
		"116076: 000207",					// RTS PC
	};

	// basic10.rom, at 0120000
	static final String[] BASIC10 = {
		"120000: 000001",					// WAIT
		"120002: 000776",					// BR 120000
	};

	// b11m_bos.rom, at 0140000, where reset starts a BK-0011M
	static final String[] B11M_BOS = {
		"140000: 012706 001000",			// MOV #1000,SP
		"140004: 012737 140000 000004",		// MOV #140000,@#4		STOP, HALT, bus error: start again
		"140012: 005037 000006",			// CLR @#6
		"140016: 012737 140100 000030",		// MOV #140100,@#30	EMT
		"140024: 005037 000032",			// CLR @#32
		"140030: 000137 160000",			// JMP @#160000		boot drive A

		// EMT: EMT 36 is tape I/O with the parameter block in R0, other EMTs return
		"140100: 010046",					// MOV R0,-(SP)
		"140102: 016600 000002",			// MOV 2(SP),R0		return address
		"140106: 026027 177776 104036",		// CMP -2(R0),#104036	EMT 36?
		"140114: 001004",					// BNE 140126
		"140116: 012600",					// MOV (SP)+,R0
		"140120: 004737 154614",			// JSR PC,@#154614		tape routine
		"140124: 000002",					// RTI
		"140126: 012600",					// MOV (SP)+,R0
		"140130: 000002",					// RTI

		// the tape routine, which the fake tape serves when PC reaches it
		"154614: 000207",					// RTS PC
	};

	// fdd.rom, at 0160000: reads sector 1 of side 0, track 0, drive A to 01000 and runs it
	static final String[] FDD = {
		"160000: 012704 177130",			// MOV #177130,R4		control and status
		"160004: 012705 177132",			// MOV #177132,R5		data
		"160010: 012714 000021",			// MOV #21,(R4)		drive A, power
		"160014: 032714 000001",			// BIT #1,(R4)			track 0?
		"160020: 001005",					// BNE 160034
		"160022: 012714 000221",			// MOV #221,(R4)		seek bit up, towards track 0
		"160026: 012714 000021",			// MOV #21,(R4)		seek bit down
		"160032: 000770",					// BR 160014
		"160034: 005003",					// CLR R3				65536 polls for a marker
		"160036: 012714 000421",			// MOV #421,(R4)		resync: look for a marker
		"160042: 105714",					// TSTB (R4)			marker under the head?
		"160044: 100404",					// BMI 160056
		"160046: 005303",					// DEC R3
		"160050: 001374",					// BNE 160042
		"160052: 000001",					// WAIT				no disk
		"160054: 000776",					// BR 160052
		"160056: 105714",					// TSTB (R4)			word ready?
		"160060: 100376",					// BPL 160056
		"160062: 021527 120776",			// CMP (R5),#120776	ID marker?
		"160066: 001373",					// BNE 160056
		"160070: 105714",					// TSTB (R4)
		"160072: 100376",					// BPL 160070
		"160074: 005715",					// TST (R5)			cylinder 0, head 0?
		"160076: 001367",					// BNE 160056
		"160100: 105714",					// TSTB (R4)
		"160102: 100376",					// BPL 160100
		"160104: 021527 000402",			// CMP (R5),#402		sector 1, size code 2?
		"160110: 001362",					// BNE 160056
		"160112: 105714",					// TSTB (R4)
		"160114: 100376",					// BPL 160112
		"160116: 021527 120773",			// CMP (R5),#120773	data marker?
		"160122: 001373",					// BNE 160112
		"160124: 012702 001000",			// MOV #1000,R2
		"160130: 012701 000400",			// MOV #400,R1			256 words
		"160134: 105714",					// TSTB (R4)
		"160136: 100376",					// BPL 160134
		"160140: 011500",					// MOV (R5),R0
		"160142: 000300",					// SWAB R0				first disk byte to the low byte
		"160144: 010022",					// MOV R0,(R2)+
		"160146: 077106",					// SOB R1,160134
		"160150: 000137 001000",			// JMP @#1000
	};

	// b11m_ext.rom, bas11m_0.rom and bas11m_1.rom are blank placeholders
	static final String[] BLANK = {};

	public static void main(String[] args) throws IOException {
		Path dir = Path.of(args[0]);
		Files.createDirectories(dir);
		write(dir.resolve("monit10.rom"), 0100000, MONIT10);
		write(dir.resolve("basic10.rom"), 0120000, BASIC10);
		write(dir.resolve("b11m_bos.rom"), 0140000, B11M_BOS);
		write(dir.resolve("b11m_ext.rom"), 0120000, BLANK);
		write(dir.resolve("bas11m_0.rom"), 0100000, BLANK);
		write(dir.resolve("bas11m_1.rom"), 0100000, BLANK);
		write(dir.resolve("fdd.rom"), 0160000, FDD);
	}

	/**
	 * Places each line's words at its address, base being the image's first address, and writes
	 * them low byte first. A line may not overlap the one before it.
	 */
	static void write(Path file, int base, String[] listing) throws IOException {
		byte[] image = new byte[0];
		int end = base;
		for (String line : listing) {
			String[] fields = line.split(":? +");
			int address = Integer.parseInt(fields[0], 8);
			if (address < end)
				throw new IllegalStateException("overlapping line " + line + " in " + file);
			end = address + 2 * (fields.length - 1);
			image = Arrays.copyOf(image, end - base);
			for (int i = 1; i < fields.length; i++) {
				int word = Integer.parseInt(fields[i], 8);
				image[address - base + 2 * i - 2] = (byte) word;
				image[address - base + 2 * i - 1] = (byte) (word >> 8);
			}
		}
		Files.write(file, image);
	}
}
