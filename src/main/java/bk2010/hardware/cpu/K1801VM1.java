package bk2010.hardware.cpu;

import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.util.Trace;

/**
 * K1801VM1 processor: the PDP-11 basic instruction set with SOB, XOR, SXT, MARK, RTT, MTPS and
 * MFPS, its traps and interrupts, and a count of clock cycles that serves as the machine's clock.
 */
public final class K1801VM1 implements TimeSource {

	private static final int PSW_C=1;
	private static final int PSW_V=2;
	private static final int PSW_Z=4;
	private static final int PSW_N=8;
	private static final int PSW_T=020;
	private static final int PSW_I=0200;

	private static final int VEC_BUS=004;
	private static final int VEC_RESERVED=010;
	private static final int VEC_BPT=014;
	private static final int VEC_IOT=020;
	private static final int VEC_EMT=030;
	private static final int VEC_TRAP=034;
	private static final int VEC_IRQ=0100;

	// cycles of an instruction that only uses registers, and of each bus access on top of it
	private static final int CYCLES_INSN=12;
	private static final int CYCLES_BUS=8;

	/**
	 * Index of each instruction word's template in Disasm.asmTpl; exec_insn dispatches on it too.
	 */
	public static final byte[] opdec=new byte[65536];

	private static void decode(int from,int to,int index) {
		for (int i=from;i<=to;i++) opdec[i]=(byte)index;
	}

	static {
		decode(0,0177777,1); // reserved unless listed below
		decode(0,0,3); // HALT
		decode(1,1,4); // WAIT
		decode(2,2,5); // RTI
		decode(3,3,6); // BPT
		decode(4,4,7); // IOT
		decode(5,5,8); // RESET
		decode(6,6,9); // RTT
		decode(012,012,10); // START
		decode(016,016,11); // STEP
		decode(0100,0177,12); // JMP
		decode(0200,0207,13); // RTS
		decode(0240,0257,15); // CLx, NOP
		decode(0260,0277,14); // SEx
		decode(0300,0377,16); // SWAB
		for (int i=0;i<7;i++) decode(0400+i*0400,0777+i*0400,17+i); // BR..BLE
		decode(004000,004777,24); // JSR
		for (int i=0;i<12;i++) {
			decode(005000+i*0100,005077+i*0100,25+i); // CLR..ASL
			decode(0105000+i*0100,0105077+i*0100,57+i); // CLRB..ASLB
		}
		decode(006400,006477,37); // MARK
		decode(006700,006777,38); // SXT
		for (int i=0;i<6;i++) decode(010000+i*010000,017777+i*010000,39+i); // MOV..ADD
		decode(074000,074777,45); // XOR
		decode(077000,077777,46); // SOB
		for (int i=0;i<8;i++) decode(0100000+i*0400,0100377+i*0400,47+i); // BPL..BCS
		decode(0104000,0104377,55); // EMT
		decode(0104400,0104777,56); // TRAP
		decode(0106400,0106477,69); // MTPS
		decode(0106700,0106777,70); // MFPS
		for (int i=0;i<6;i++) decode(0110000+i*010000,0117777+i*010000,71+i); // MOVB..BISB, SUB
	}

	/** Thrown by a bus access that the bus refuses; exec_insn turns it into the trap to 4. */
	private static final class BusError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		BusError() {
			super(null,null,false,false);
		}
	}

	private static final BusError busError=new BusError();

	public final QBusProxy machine;
	// R0..R5, SP, PC
	public short[] regs=new short[8];
	public int psw;

	private final QBusReadDTO dto=new QBusReadDTO();
	private long cycles;
	private boolean waiting;
	private boolean irqPending;
	private boolean nmiPending;
	private boolean tracing;
	private int traceTrigger=-1;

	public K1801VM1(QBusProxy bus) {
		machine=bus;
	}

	@Override
	public long getCycles() {
		return cycles;
	}

	/**
	 * Resets the bus devices and starts at the address in the high byte of 0177716.
	 */
	public void reset() {
		machine.reset();
		irqPending=false;
		nmiPending=false;
		waiting=false;
		psw=0340;
		machine.readWord(0177716,dto,false);
		regs[7]=(short)(dto.value&0xff00);
	}

	/** Requests the interrupt through 0100; it stays pending until taken. */
	public void irq() {
		irqPending=true;
	}

	/** Requests the non-maskable trap through 4 (the STOP key). */
	public void nmi() {
		nmiPending=true;
	}

	public void toggleTracing() {
		tracing=!tracing;
	}

	public void enableTracing(boolean on) {
		tracing=on;
	}

	public void setTraceTrigger(short addr) {
		traceTrigger=addr&0xffff;
	}

	// bus access

	private int readWord(int addr) {
		cycles+=CYCLES_BUS;
		if (!machine.readWord(addr&0xffff,dto,false)) throw busError;
		return dto.getInt();
	}

	private int fetch() {
		cycles+=CYCLES_BUS;
		boolean ok=machine.readWord(regs[7]&0xffff,dto,true);
		regs[7]+=2;
		if (!ok) throw busError;
		return dto.getInt();
	}

	private void writeWord(int addr,int value) {
		cycles+=CYCLES_BUS;
		if (!machine.writeWord(addr&0xffff,(short)value)) throw busError;
	}

	private void push(int value) {
		regs[6]-=2;
		writeWord(regs[6],value);
	}

	private int pop() {
		int value=readWord(regs[6]);
		regs[6]+=2;
		return value;
	}

	/**
	 * Pushes PSW and PC and loads both from the vector. Refused accesses are not checked here, so a
	 * trap always completes.
	 */
	private void trap(int vector) {
		cycles+=CYCLES_BUS*4;
		regs[6]-=2;
		machine.writeWord(regs[6]&0xffff,(short)psw);
		regs[6]-=2;
		machine.writeWord(regs[6]&0xffff,regs[7]);
		machine.readWord(vector,dto,false);
		regs[7]=dto.value;
		machine.readWord(vector+2,dto,false);
		psw=dto.value&0377;
	}

	// operands

	/**
	 * Returns the address of the operand in the six-bit mode and register field, or -1-r for
	 * register r. Byte operations step by 1 in modes 2 and 4, except with SP and PC.
	 */
	private int operand(int field,boolean byteOp) {
		int r=field&7;
		int addr;
		switch (field&070) {
		case 000:
			return -1-r;
		case 010:
			return regs[r]&0xffff;
		case 020:
			addr=regs[r]&0xffff;
			regs[r]+=(byteOp && r<6)?1:2;
			return addr;
		case 030:
			addr=regs[r]&0xffff;
			regs[r]+=2;
			return readWord(addr);
		case 040:
			regs[r]-=(byteOp && r<6)?1:2;
			return regs[r]&0xffff;
		case 050:
			regs[r]-=2;
			return readWord(regs[r]);
		case 060:
			addr=fetch();
			return (addr+regs[r])&0xffff;
		default:
			addr=fetch();
			return readWord(addr+regs[r]);
		}
	}

	private int read(int loc,boolean byteOp) {
		if (loc<0) return regs[-1-loc]&(byteOp?0xff:0xffff);
		if (!byteOp) return readWord(loc);
		cycles+=CYCLES_BUS;
		if (!machine.readByte(loc,dto)) throw busError;
		return dto.value;
	}

	private void write(int loc,int value,boolean byteOp) {
		if (loc<0) {
			int r=-1-loc;
			regs[r]=(short)(byteOp?(regs[r]&0xff00)|(value&0xff):value);
		} else if (!byteOp) {
			writeWord(loc,value);
		} else {
			cycles+=CYCLES_BUS;
			if (!machine.writeByte(loc,(byte)value)) throw busError;
		}
	}

	/** Sets N and Z from the result and V and C as given. */
	private void flags(int result,boolean byteOp,boolean v,boolean c) {
		int sign=byteOp?0x80:0x8000;
		psw&=~(PSW_N|PSW_Z|PSW_V|PSW_C);
		if ((result&sign)!=0) psw|=PSW_N;
		if ((result&(sign*2-1))==0) psw|=PSW_Z;
		if (v) psw|=PSW_V;
		if (c) psw|=PSW_C;
	}

	private boolean carry() {
		return (psw&PSW_C)!=0;
	}

	private boolean branchTaken(int op) {
		boolean n=(psw&PSW_N)!=0, z=(psw&PSW_Z)!=0, v=(psw&PSW_V)!=0, c=carry();
		switch (op) {
		case 17: return true; // BR
		case 18: return !z; // BNE
		case 19: return z; // BEQ
		case 20: return n==v; // BGE
		case 21: return n!=v; // BLT
		case 22: return !z && n==v; // BGT
		case 23: return z || n!=v; // BLE
		case 47: return !n; // BPL
		case 48: return n; // BMI
		case 49: return !c && !z; // BHI
		case 50: return c || z; // BLOS
		case 51: return !v; // BVC
		case 52: return v; // BVS
		case 53: return !c; // BCC
		default: return c; // BCS
		}
	}

	/**
	 * Takes a pending interrupt or executes one instruction. While WAIT holds, a call only
	 * advances the cycles.
	 */
	public void exec_insn() {
		boolean busPending=machine.gotInterrupt();
		if (waiting && (nmiPending || irqPending || busPending)) waiting=false;
		if (nmiPending) {
			nmiPending=false;
			trap(VEC_BUS);
			return;
		}
		if ((psw&PSW_I)==0 && (irqPending || busPending)) {
			if (irqPending) {
				irqPending=false;
				trap(VEC_IRQ);
			} else {
				trap(machine.interruptVector()&0xff);
			}
			return;
		}
		cycles+=CYCLES_INSN;
		if (waiting) return;

		int pc=regs[7]&0xffff;
		if (pc==traceTrigger) tracing=true;
		if (tracing) {
			Trace.appendLine(String.format("%06o: %-32s R0=%06o R1=%06o R2=%06o R3=%06o R4=%06o R5=%06o SP=%06o PSW=%03o",
					pc,Disasm.disasm(machine,(short)pc,false),regs[0]&0xffff,regs[1]&0xffff,regs[2]&0xffff,
					regs[3]&0xffff,regs[4]&0xffff,regs[5]&0xffff,regs[6]&0xffff,psw));
		}
		boolean traceTrap=(psw&PSW_T)!=0;
		try {
			int insn=fetch();
			int op=opdec[insn];
			if (execute(insn,op)) traceTrap=false;
			if (op==5) traceTrap=(psw&PSW_T)!=0; // RTI traps at once when it sets T
		} catch (BusError e) {
			trap(VEC_BUS);
		}
		if (traceTrap) trap(VEC_BPT);
	}

	/**
	 * Executes one decoded instruction; returns true only for RTT, which holds off the T-bit trap
	 * until after the next instruction.
	 */
	private boolean execute(int insn,int op) {
		boolean byteOp=op>=57 && op<=75;
		int loc,src,dst,res;
		switch (op) {
		case 3: // HALT
			trap(VEC_BUS);
			break;
		case 4: // WAIT
			waiting=true;
			break;
		case 5: // RTI
		case 9: // RTT
			regs[7]=(short)pop();
			psw=pop()&0377;
			return op==9;
		case 6: // BPT
			trap(VEC_BPT);
			break;
		case 7: // IOT
			trap(VEC_IOT);
			break;
		case 8: // RESET
			machine.reset();
			break;
		case 12: // JMP
		case 24: // JSR
			loc=operand(insn,false);
			if (loc<0) { // no address in register mode
				trap(VEC_BUS);
				break;
			}
			if (op==24) {
				int r=(insn>>6)&7;
				push(regs[r]);
				regs[r]=regs[7];
			}
			regs[7]=(short)loc;
			break;
		case 13: // RTS
			regs[7]=regs[insn&7];
			regs[insn&7]=(short)pop();
			break;
		case 14: // SEx
			psw|=insn&017;
			break;
		case 15: // CLx
			psw&=~(insn&017);
			break;
		case 16: // SWAB
			loc=operand(insn,false);
			dst=read(loc,false);
			res=((dst>>8)|(dst<<8))&0xffff;
			write(loc,res,false);
			flags(res,true,false,false);
			break;
		case 17: case 18: case 19: case 20: case 21: case 22: case 23:
		case 47: case 48: case 49: case 50: case 51: case 52: case 53: case 54:
			if (branchTaken(op)) regs[7]+=(byte)insn*2;
			break;
		case 25: case 57: // CLR
			write(operand(insn,byteOp),0,byteOp);
			flags(0,byteOp,false,false);
			break;
		case 38: // SXT
			write(operand(insn,false),(psw&PSW_N)!=0?0xffff:0,false);
			psw=(psw&~(PSW_Z|PSW_V))|((psw&PSW_N)!=0?0:PSW_Z);
			break;
		case 69: // MTPS
			src=read(operand(insn,true),true);
			psw=(psw&PSW_T)|(src&~PSW_T&0377);
			break;
		case 70: // MFPS
			loc=operand(insn,true);
			if (loc<0) write(loc,(byte)psw,false);
			else write(loc,psw,true);
			flags(psw,true,false,carry());
			break;
		case 26: case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36:
		case 58: case 59: case 60: case 61: case 62: case 63: case 64: case 65: case 66: case 67: case 68:
			singleOperand(insn,byteOp?op-32:op,byteOp);
			break;
		case 37: // MARK
			regs[6]=(short)(regs[7]+(insn&077)*2);
			regs[7]=regs[5];
			regs[5]=(short)pop();
			break;
		case 39: case 71: // MOV
			src=read(operand(insn>>6,byteOp),byteOp);
			loc=operand(insn,byteOp);
			if (byteOp && loc<0) write(loc,(byte)src,false);
			else write(loc,src,byteOp);
			flags(src,byteOp,false,carry());
			break;
		case 40: case 41: case 42: case 43: case 44: case 76:
		case 72: case 73: case 74: case 75:
			doubleOperand(insn,byteOp?op-32:op,byteOp);
			break;
		case 45: // XOR
			src=regs[(insn>>6)&7]&0xffff;
			loc=operand(insn,false);
			res=src^read(loc,false);
			write(loc,res,false);
			flags(res,false,false,carry());
			break;
		case 46: // SOB
			if (--regs[(insn>>6)&7]!=0) regs[7]-=(insn&077)*2;
			break;
		case 55: // EMT
			trap(VEC_EMT);
			break;
		case 56: // TRAP
			trap(VEC_TRAP);
			break;
		default: // reserved codes, START and STEP
			trap(VEC_RESERVED);
			break;
		}
		return false;
	}

	/** COM..ASL and their byte forms; op is the word form's index. */
	private void singleOperand(int insn,int op,boolean byteOp) {
		int mask=byteOp?0xff:0xffff;
		int sign=byteOp?0x80:0x8000;
		int loc=operand(insn,byteOp);
		int dst=read(loc,byteOp);
		int res;
		boolean c=carry();
		boolean v=false;
		switch (op) {
		case 26: // COM
			res=~dst;
			c=true;
			break;
		case 27: // INC
			res=dst+1;
			v=dst==sign-1;
			break;
		case 28: // DEC
			res=dst-1;
			v=dst==sign;
			break;
		case 29: // NEG
			res=-dst;
			v=dst==sign;
			c=dst!=0;
			break;
		case 30: // ADC
			res=dst+(c?1:0);
			v=c && dst==sign-1;
			c=c && dst==mask;
			break;
		case 31: // SBC
			res=dst-(c?1:0);
			v=dst==sign;
			c=c && dst==0;
			break;
		case 32: // TST
			flags(dst,byteOp,false,false);
			return;
		case 33: // ROR
			res=(dst>>1)|(c?sign:0);
			c=(dst&1)!=0;
			v=((res&sign)!=0)^c;
			break;
		case 34: // ROL
			res=(dst<<1)|(c?1:0);
			c=(dst&sign)!=0;
			v=((res&sign)!=0)^c;
			break;
		case 35: // ASR
			res=(dst>>1)|(dst&sign);
			c=(dst&1)!=0;
			v=((res&sign)!=0)^c;
			break;
		default: // ASL
			res=dst<<1;
			c=(dst&sign)!=0;
			v=((res&sign)!=0)^c;
			break;
		}
		res&=mask;
		write(loc,res,byteOp);
		flags(res,byteOp,v,c);
	}

	/** CMP, BIT, BIC, BIS, ADD, SUB and the byte forms; op is the word form's index. */
	private void doubleOperand(int insn,int op,boolean byteOp) {
		int mask=byteOp?0xff:0xffff;
		int sign=byteOp?0x80:0x8000;
		int src=read(operand(insn>>6,byteOp),byteOp);
		int loc=operand(insn,byteOp);
		int dst=read(loc,byteOp);
		int res;
		switch (op) {
		case 40: // CMP
			res=(src-dst)&mask;
			flags(res,byteOp,((src^dst)&(src^res)&sign)!=0,src<dst);
			return;
		case 41: // BIT
			flags(src&dst,byteOp,false,carry());
			return;
		case 42: // BIC
			res=dst&~src;
			flags(res,byteOp,false,carry());
			break;
		case 43: // BIS
			res=dst|src;
			flags(res,byteOp,false,carry());
			break;
		case 44: // ADD
			res=(src+dst)&mask;
			flags(res,byteOp,(~(src^dst)&(src^res)&sign)!=0,src+dst>mask);
			break;
		default: // SUB
			res=(dst-src)&mask;
			flags(res,byteOp,((src^dst)&(dst^res)&sign)!=0,dst<src);
			break;
		}
		write(loc,res,byteOp);
	}
}
