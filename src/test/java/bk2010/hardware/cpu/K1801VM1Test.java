package bk2010.hardware.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.io.Mouse;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs programs on the K1801VM1 through BaseBK001x, built the way Emulator builds them.
 */
class K1801VM1Test {
	static final int N=8, Z=4, V=2, C=1;

	BaseBK001x machine;
	K1801VM1 cpu;
	byte[] raster=new byte[512*256];

	@BeforeEach
	void build() throws IOException {
		machine=new BaseBK001x(new Mouse());
		cpu=new K1801VM1(machine);
		machine.timer.setTimeSource(cpu);
		machine.setTimeSource(new TimeScaler(cpu,4),12000000);
		machine.setRaster(raster);
		cpu.regs[6]=0700;
	}

	/** Writes the words from 01000 on, sets PC to 01000 and executes count instructions. */
	void run(int count,int... words) {
		for (int i=0;i<words.length;i++) machine.writeWord(01000+i*2,(short)words[i]);
		cpu.regs[7]=01000;
		for (int i=0;i<count;i++) cpu.exec_insn();
	}

	int word(int addr) {
		QBusReadDTO dto=new QBusReadDTO();
		machine.readWord(addr,dto,false);
		return dto.getInt();
	}

	int reg(int r) {
		return cpu.regs[r]&0xffff;
	}

	/** Executes insn with R0 and R1 preset and returns R1 shifted left by 4 and NZVC. */
	int alu(int insn,int r0,int r1,int psw) {
		cpu.regs[0]=(short)r0;
		cpu.regs[1]=(short)r1;
		cpu.psw=psw;
		run(1,insn);
		return reg(1)<<4|cpu.psw&017;
	}

	static int is(int r1,int flags) {
		return r1<<4|flags;
	}

	@Test
	void arithmeticSetsTheConditionCodes() {
		assertEquals(is(0100000,N|V),alu(060001,1,077777,0)); // ADD R0,R1
		assertEquals(is(0,Z|C),alu(060001,1,0177777,0));
		assertEquals(is(0177777,N|C),alu(0160001,1,0,0)); // SUB R0,R1
		assertEquals(is(077777,V),alu(0160001,1,0100000,0));
		assertEquals(is(2,N|C),alu(020001,1,2,0)); // CMP R0,R1 is R0-R1
		assertEquals(is(1,V),alu(020001,0100000,1,0));
		assertEquals(is(0,Z),alu(005401,0,0,C)); // NEG R1
		assertEquals(is(0100000,N|V|C),alu(005401,0,0100000,0));
		assertEquals(is(0,Z|C),alu(005501,0,0177777,C)); // ADC R1
		assertEquals(is(0,Z),alu(005601,0,0,0)); // SBC R1
		assertEquals(is(052525,C),alu(074001,0177777,0125252,C)); // XOR R0,R1 keeps C
		assertEquals(is(0177777,N),alu(006701,0,0,N|V)); // SXT R1
		// byte forms work on the low byte and keep the high one
		assertEquals(is(1,V),alu(0120001,0200,1,0)); // CMPB R0,R1
		assertEquals(is(011200,N|V|C),alu(0105401,0,011200,0)); // NEGB R1
		assertEquals(is(0400,Z|C),alu(0105201,0,0777,C)); // INCB R1 keeps C
	}

	@Test
	void shiftsMoveThroughCarry() {
		assertEquals(is(0,Z|V|C),alu(006101,0,0100000,0)); // ROL R1
		assertEquals(is(3,0),alu(006101,0,1,C));
		assertEquals(is(0140000,N|C),alu(006201,0,0100001,0)); // ASR R1
		assertEquals(is(0,Z|V|C),alu(006201,0,1,0));
		assertEquals(is(0600,N|C),alu(0106001,0,0401,C)); // RORB R1
		assertEquals(is(0300,N|V),alu(0106201,0,0200,0)); // ASRB R1
		assertEquals(is(0200,N|C),alu(0106301,0,0300,0)); // ASLB R1
	}

	@Test
	void byteMovesAndThePsw() {
		assertEquals(is(0177600,N),alu(0110001,0200,0,0)); // MOVB R0,R1 sign-extends
		machine.writeWord(02000,(short)0x1234);
		cpu.regs[0]=0200;
		run(1,0110037,02000); // MOVB R0,@#2000
		assertEquals(0x1280,word(02000));
		assertEquals(is(0177610,N),alu(0106701,0,0,0210)); // MFPS R1
		cpu.psw=0;
		run(1,0106427,037); // MTPS #37 cannot set T
		assertEquals(017,cpu.psw);
	}

	@Test
	void addressingModesWithPcAndSp() {
		machine.writeWord(02000,(short)0123456);
		machine.writeWord(02002,(short)02000);
		cpu.regs[5]=02004;
		run(9,
				012700,01234, // MOV #1234,R0
				013701,02000, // MOV @#2000,R1
				016702,0764, // MOV 2000,R2 (relative)
				017703,0762, // MOV @2002,R3 (relative deferred)
				010046, // MOV R0,-(SP)
				0112604, // MOVB (SP)+,R4 steps SP by 2
				0114500, // MOVB -(R5),R0 steps R5 by 1
				016500,0177775, // MOV -3(R5),R0
				0112701,0200); // MOVB #200,R1 steps PC by 2
		assertEquals(0123456,reg(0));
		assertEquals(0177600,reg(1));
		assertEquals(0123456,reg(2));
		assertEquals(0123456,reg(3));
		assertEquals(0177634,reg(4));
		assertEquals(02003,reg(5));
		assertEquals(0700,reg(6));
		assertEquals(01234,word(0676));
		assertEquals(01036,reg(7));
	}

	@Test
	void subroutinesMarkAndSob() {
		run(1,004767,014); // JSR PC,1020
		assertEquals(01020,reg(7));
		assertEquals(0676,reg(6));
		assertEquals(01004,word(0676));
		machine.writeWord(01020,(short)000207); // RTS PC
		cpu.exec_insn();
		assertEquals(01004,reg(7));
		assertEquals(0700,reg(6));

		// JSR R5 with an inline argument, read by MOV (R5)+,R0 and skipped by RTS R5
		cpu.regs[5]=05555;
		run(3,004567,4,042,0,012500,000205);
		assertEquals(042,reg(0));
		assertEquals(01006,reg(7));
		assertEquals(05555,reg(5));

		// MARK 2 drops two arguments, returns through R5 and pops the old R5
		cpu.regs[5]=01040;
		run(1,006402,1,2,07777);
		assertEquals(01040,reg(7));
		assertEquals(07777,reg(5));
		assertEquals(01010,reg(6));

		cpu.regs[1]=0;
		run(7,012700,3,005201,077002); // MOV #3,R0; INC R1; SOB R0,.-2
		assertEquals(3,reg(1));
		assertEquals(0,reg(0));
		assertEquals(01010,reg(7));
	}

	@Test
	void conditionalBranches() {
		// BNE BEQ BGE BLT BGT BLE BPL BMI BHI BLOS BVC BVS BCC BCS, each to .+6
		int[] branches={001002,001402,002002,002402,003002,003402,0100002,0100402,
				0101002,0101402,0102002,0102402,0103002,0103402};
		int[][] compared={{1,0177777},{5,5},{0100000,1},{1,2}};
		String[] taken={"10101010011001","01100110011010","10010110100110","10010101011001"};
		for (int i=0;i<compared.length;i++) {
			for (int j=0;j<branches.length;j++) {
				run(2,022727,compared[i][0],compared[i][1],branches[j]); // CMP #a,#b; Bxx
				assertEquals(taken[i].charAt(j)=='1'?01014:01010,reg(7),i+" "+Integer.toOctalString(branches[j]));
			}
		}
	}

	@Test
	void trapsPushPswAndPc() {
		int[] vectors={004,03000,010,03100,014,03200,020,03300,030,03400,034,03500};
		for (int i=0;i<vectors.length;i+=2) {
			machine.writeWord(vectors[i],(short)vectors[i+1]);
			machine.writeWord(vectors[i]+2,(short)0200);
		}
		cpu.psw=Z;
		run(1,0104005); // EMT 5
		assertEquals(03400,reg(7));
		assertEquals(0200,cpu.psw);
		assertEquals(0674,reg(6));
		assertEquals(01002,word(0674));
		assertEquals(Z,word(0676));
		machine.writeWord(03400,(short)000002); // RTI
		cpu.exec_insn();
		assertEquals(01002,reg(7));
		assertEquals(Z,cpu.psw);
		assertEquals(0700,reg(6));

		int[][] codes={{0104400,03500},{000003,03200},{000004,03300},{000000,03000},
				{070001,03100},{000012,03100},{000016,03100},{006500,03100},{000230,03100},{0170000,03100}};
		for (int[] code:codes) {
			cpu.regs[6]=0700;
			run(1,code[0]);
			assertEquals(code[1],reg(7),Integer.toOctalString(code[0]));
			assertEquals(01002,word(0674));
		}

		// the T bit traps after each instruction, but not after RTT
		cpu.psw=020;
		cpu.regs[6]=0674;
		machine.writeWord(0674,(short)01002);
		machine.writeWord(0676,(short)020);
		run(2,000006,000240,000240); // RTT; NOP; NOP
		assertEquals(03200,reg(7));
		assertEquals(01004,word(0674));
		cpu.regs[6]=0674;
		machine.writeWord(0674,(short)01002);
		machine.writeWord(0676,(short)020);
		run(1,000002); // RTI traps at once
		assertEquals(03200,reg(7));
	}

	@Test
	void busErrorsAndStopTrapThrough4() {
		machine.writeWord(004,(short)03000);
		machine.writeWord(006,(short)0);
		int[][] programs={{010037,0100000},{0110037,0120001},{013700,0177600}};
		for (int[] program:programs) {
			cpu.regs[6]=0700;
			run(1,program);
			assertEquals(03000,reg(7),Integer.toOctalString(program[1]));
			assertEquals(01004,word(0674));
		}
		// a word at an odd address reaches the word that holds it
		machine.writeWord(02000,(short)0x5555);
		cpu.regs[0]=0;
		run(1,010037,02001);
		assertEquals(01004,reg(7));
		assertEquals(0,word(02000));
		// STOP is taken even with interrupts masked
		machine.writeWord(01004,(short)000240);
		cpu.regs[6]=0700;
		cpu.psw=0200;
		cpu.nmi();
		cpu.exec_insn();
		assertEquals(03000,reg(7));
		assertEquals(0200,word(0676));
	}

	@Test
	void byteReadsOfOddRegistersGetTheHighByte() {
		machine.writeWord(004,(short)03000);
		machine.writeWord(0177706,(short)0x1234);
		machine.writeWord(0177712,(short)020); // the timer runs from 0x1234
		run(1,0113702,0177711); // MOVB @#177711,R2
		assertEquals(01004,reg(7));
		assertEquals(0x12,reg(2));
		machine.keyboard.punch((byte)'A');
		run(2,0113703,0177661,0113704,0177701); // MOVB @#177661,R3; MOVB @#177701,R4
		assertEquals(01010,reg(7));
		assertEquals(0,reg(3));
		assertEquals(0200,word(0177660)&0200); // the key is still ready
		assertEquals(0177777,reg(4));
	}

	@Test
	void byteWritesToTheScrollRegisterKeepTheOtherByte() {
		machine.writeWord(0177664,(short)01000);
		run(1,0112737,0330,0177664); // MOVB #330,@#177664
		assertEquals(01330,word(0177664));
		run(1,0112737,0,0177665); // MOVB #0,@#177665 clears the full-screen bit
		assertEquals(0330,word(0177664));
	}

	@Test
	void interruptsWaitWhilePswBit7IsSet() {
		machine.writeWord(0274,(short)04000);
		machine.writeWord(0276,(short)0);
		machine.writeWord(0100,(short)04100);
		machine.writeWord(0102,(short)0);
		machine.writeWord(0177660,(short)0); // enable the keyboard interrupt
		machine.keyboard.punch((byte)0201);
		cpu.irq();
		cpu.psw=0200;
		run(1,000240,000240);
		assertEquals(01002,reg(7));
		cpu.psw=0;
		cpu.exec_insn(); // irq first
		assertEquals(04100,reg(7));
		cpu.exec_insn(); // then the keyboard through its vector 0274
		assertEquals(04000,reg(7));
		assertEquals(04100,word(0670));
	}

	@Test
	void waitAdvancesTheCycles() {
		machine.writeWord(060,(short)04000);
		machine.writeWord(062,(short)0);
		cpu.psw=0;
		machine.writeWord(0177660,(short)0);
		run(1,000001);
		long cycles=cpu.getCycles();
		for (int i=0;i<10;i++) cpu.exec_insn();
		assertEquals(01002,reg(7));
		assertTrue(cpu.getCycles()>=cycles+100);
		machine.keyboard.punch((byte)'A');
		cpu.exec_insn();
		assertEquals(04000,reg(7));
	}

	@Test
	void fillsTheScreenFrameByFrame() {
		// MOV #40000,R0; MOV #20000,R1; MOV #-1,(R0)+; SOB R1,.-4; BR .
		run(0,012700,040000,012701,020000,012720,0177777,077103,000777);
		int frames=machine.getFrameCounter();
		while (machine.getFrameCounter()==frames) {
			cpu.exec_insn();
			machine.updateRaster();
		}
		// 57600 cycles of a 3 MHz frame
		assertTrue(cpu.getCycles()>=57600 && cpu.getCycles()<57700,"cycles "+cpu.getCycles());
		for (int i=0;i<10;i++) {
			frames=machine.getFrameCounter();
			while (machine.getFrameCounter()==frames) {
				cpu.exec_insn();
				machine.updateRaster();
			}
		}
		assertEquals(01016,reg(7));
		assertEquals(0177777,word(040000));
		assertEquals(0177777,word(077776));
		for (int i=0;i<32768;i++) assertEquals(raster[0],raster[i]); // the 64 lines shown
		assertNotEquals(0,raster[0]);
	}

	@Test
	void resetStartsAtTheAddressIn0177716() {
		machine.writeWord(0177706,(short)5);
		cpu.reset();
		assertEquals(0100000,reg(7));
		assertEquals(0340,cpu.psw);
		assertEquals(0x1200,word(0177706)); // the bus devices were reset
		machine.setFDD11MModel();
		cpu.reset();
		assertEquals(0140000,reg(7));
	}

	@Test
	void decoderAndDisassemblerAgree() {
		String[] expected={"MFPS R0","XOR R3,R5","MARK 000027","SXT R2","???","???","???","???",
				"NOP","SENZVC","CLC","START","S(TEP)","TRAP 000010","EMT 000377","???","SUB R1,R2"};
		int[] words={0106700,074305,006427,006702,0106500,075000,000007,000210,
				000240,000277,000241,000012,000016,0104410,0104377,0170000,0160102};
		for (int i=0;i<words.length;i++) {
			machine.writeWord(02000,(short)words[i]);
			assertEquals(expected[i],Disasm.disasm(machine,(short)02000,false));
		}
	}
}
