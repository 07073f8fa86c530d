package bk2010.hardware;

import bk2010.hardware.bus.QBusObserver;
import bk2010.hardware.bus.QBusProxy;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.QBusSlave;
import bk2010.hardware.bus.registers.CPUTimer;
import bk2010.hardware.bus.registers.Keyboard;
import bk2010.hardware.bus.registers.SystemRegs;
import bk2010.io.Joystick;
import bk2010.io.Mouse;
import bk2010.preferences.PathStrings;
import bk2010.sound.AY8910;
import bk2010.sound.SoundRenderer;
import bk2010.sound.WaveReader;
import bk2010.util.BootLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Address space is split into eight 8K pages (A15-A13), page 7 holds the I/O registers
/**
 * Memory map, I/O registers and video rendering for BK-0010 and BK-0011M
 */
public final class BaseBK001x extends  QBusProxy implements BKMemorySelector {

	protected static final int OF_RAMB10_120	= 0x4000;
	protected static final int OF_RAMB10_140	= 0x5000;
	protected static final int OF_ROMB10_100	= 0x10000;
	protected static final int OF_ROMBASIC10_120= 0x11000;
	protected static final int OF_ROMBASIC10_140= 0x12000;
	protected static final int OF_ROMBASIC10_160= 0x13000;
	protected static final int OF_ROMB11M_140	= 0x14000;
	protected static final int OF_ROMB11M_120	= 0x15000;
	protected static final int OF_ROMBASIC11M_1_100= 0x16000;
	protected static final int OF_ROMBASIC11M_0_100= 0x17000;
	protected static final int OF_ROMFDD		= 0x19000;
	protected static final int OF_MEMSIZE		= 0x1a000;

	
	protected static final int LEN_ROMBASIC10_160=8064;
	protected static final int LEN_ROMFDD_160	= 0x1000;

	
	protected short[] memory = new short[OF_MEMSIZE];
	
	protected static final int MMAP_IOPAGE=7;
	protected static final int MMAP_PAGES=8;
	protected int[] mmap=new int[MMAP_PAGES];
	protected boolean[] mmapReadable=new boolean[MMAP_PAGES];
	protected boolean[] mmapWriteable=new boolean[MMAP_PAGES];
	protected int rom160length = LEN_ROMBASIC10_160;
	
	// accumulates data written to 177716
	protected short syswritereg =0;
	// accumulates data sent to 177714
	protected short iowritereg =0; 
	// data returned when reading 177714, ORed with joystick and mouse state
	protected short ioreadreg =0; 
	protected static final short MOUSE_RESET_BIT=(short)(1<<3); /* bit 3 is position of mouse reset bit */
	// bits 0-7 - vertical scroll, bit 9 - full screen mode
	protected short scrollReg = 0;
	protected short paletteReg = 0x4000;
	
	protected static final int VM_1BIT=0; // BK-0010 or BK=0011 mode
	protected static final int VM_GRAY=1; // 4-level gray video
	protected static final int VM_RGB=2;  // 4-level RGB video
	protected static final int VM_LAST=VM_RGB;
	
	protected int videoMode=VM_RGB;
	protected boolean forceGray=false;
	protected boolean is11M=false; // whether current memory map is 11M
	
	protected int frameCounter=0; // increased every frame rendered by updateRaster

	protected List<QBusSlave> plugins=new ArrayList<QBusSlave>();
	
	protected List<QBusObserver> observers=new ArrayList<QBusObserver>();
	// plugins
	public final Keyboard keyboard=new Keyboard();
	public final Joystick joystick=new Joystick();
	public final Mouse mouse;
	public final CPUTimer timer=new CPUTimer();
	public final SystemRegs sregs=new SystemRegs();

	void readRom(String name,int offset,int count) throws IOException {
		String path=PathStrings.romsPath+name;
		BootLog.l("Loading ROM file %s",path);
		FileInputStream istr=new FileInputStream(path);
		count=(count+1)>>1; // byte count to word count
		for (int i=0;i<count;i++) {
			// A short file is padded with 0xff, since read() returns -1 at end of stream and the
			// mask keeps 0xff.
			memory[offset++]=(short)((istr.read()&0xff)|((istr.read()&0xff)<<8));
		}
		istr.close();
	}
	
	public BaseBK001x(Mouse mouse) throws IOException{
		this.mouse=mouse;
		
		// Only the four RAM pages start writable; pages 4-7 stay read-only until a model setter
		// changes them.
		mmapWriteable[0]=true;
		mmapWriteable[1]=true;
		mmapWriteable[2]=true;
		mmapWriteable[3]=true;
		Arrays.fill(mmapReadable, true);
		
		mmap[0]=0; // 000000
		mmap[1]=0x1000; // 020000
		mmap[2]=0x2000; // 040000
		mmap[3]=0x3000; // 60000
		mmap[4]=OF_ROMB10_100; // 100000
		mmap[5]=OF_ROMBASIC10_120; // 120000
		mmap[6]=OF_ROMBASIC10_140; // 140000
		mmap[7]=OF_ROMBASIC10_160; // 160000

		// initial RAM fill pattern
		for (int i=0;i<0x4000;i++) {
			// Words alternate between 0xffff and 0, and the pattern inverts every 128 words.
			memory[i]=(short)((((i>>7)^i)&1)==1?0xffff:0);
		}
		readRom("monit10.rom", OF_ROMB10_100,0x2000);
		// 0x5f80 bytes fill 120000, 140000 and the first 8064 bytes of 160000, which is the value
		// of LEN_ROMBASIC10_160.
		readRom("basic10.rom", OF_ROMBASIC10_120,0x5f80);

		readRom("b11m_bos.rom",OF_ROMB11M_140,0x2000);
		readRom("b11m_ext.rom",OF_ROMB11M_120,0x2000);
		readRom("bas11m_0.rom",OF_ROMBASIC11M_0_100,0x4000);
		readRom("bas11m_1.rom",OF_ROMBASIC11M_1_100,0x2000);
		
		readRom("fdd.rom", OF_ROMFDD, 0x1000);
		
		plugins.add(keyboard);
		plugins.add(timer);
		plugins.add(sregs);
	}
	
	public void setSynth(AY8910 newSynth) {
		synth=newSynth;
	}
	
	public void setTapeReader(WaveReader rdr) {
		tapeRdr=rdr;
	}
	
	@Override
	public void setBase10Model() {
		is11M=false;
		mmap[2]=0x2000; // 040000 - RAM
		mmap[3]=0x3000; // 060000 - RAM (BK-0010)
		mmap[4]=OF_ROMB10_100;
		
		// Pages 120000-177777 become unreadable here, so reads go to the bus proxy, though plugins
		// and registers on page 7 still answer.
		mmapReadable[4]=true;
		mmapReadable[5]=false;
		mmapReadable[6]=false;
		mmapReadable[7]=false;

		mmapWriteable[4]=false;
		mmapWriteable[5]=false;
		mmapWriteable[6]=false;
		mmapWriteable[7]=false;
	}
	
	@Override
	public void setFDD10Model() {
		is11M=false;
		mmap[2]=0x2000; // 040000 - RAM
		mmap[3]=0x3000; // 060000 - RAM (BK-0010)
		mmap[4]=OF_ROMB10_100;
		mmap[5]=OF_RAMB10_120;
		mmap[6]=OF_RAMB10_140;
		mmap[7]=OF_ROMFDD;
		
		mmapReadable[4]=true;
		mmapReadable[5]=true;
		mmapReadable[6]=true;
		mmapReadable[7]=true;
		
		mmapWriteable[4]=false;
		mmapWriteable[5]=true;
		mmapWriteable[6]=true;
		mmapWriteable[7]=false;
		// rom160length must change together with the page 7 mapping, since it bounds how far
		// memory is read from 160000.
		rom160length = LEN_ROMFDD_160;
	}

	@Override
	public void setBASIC10Model() {
		is11M=false;
		mmap[2]=0x2000; 
		mmap[3]=0x3000; 
		mmap[4]=OF_ROMB10_100;
		mmap[5]=OF_ROMBASIC10_120;
		mmap[6]=OF_ROMBASIC10_140;
		mmap[7]=OF_ROMBASIC10_160;
		
		mmapReadable[4]=true;
		mmapReadable[5]=true;
		mmapReadable[6]=true;
		mmapReadable[7]=true;
		
		mmapWriteable[4]=false;
		mmapWriteable[5]=false;
		mmapWriteable[6]=false;
		mmapWriteable[7]=false;
		rom160length = LEN_ROMBASIC10_160;
	}

	public void setFDD11MModel() {
		is11M=true;
		// 11M RAM is 8K-word banks from word 0; 0xc000 and 0x8000 are the banks that 177716
		// selects with field values 0 and 2.
		mmap[2]=0xc000; // 040000
		mmap[3]=mmap[2]+0x1000;
		mmap[4]=0x8000; // 100000
		mmap[5]=mmap[4]+0x1000;
		mmap[6]=OF_ROMB11M_140; // 140000
		mmap[7]=OF_ROMFDD;
		rom160length = LEN_ROMFDD_160;
		
		mmapReadable[4]=true;
		mmapReadable[5]=true;
		mmapReadable[6]=true;
		mmapReadable[7]=true;
		
		mmapWriteable[4]=true;
		mmapWriteable[5]=true;
		mmapWriteable[6]=false;
		mmapWriteable[7]=false;
	}
	
	public void attach(QBusSlave plugin) {
		plugins.add(plugin);
	}
	
	public void addObserver(QBusObserver observer) {
		observers.add(observer);
	}
	
	public void removeObserver(QBusObserver observer) {
		observers.remove(observer);
	}
	
	// last written state of the mouse reset bit
	boolean oldMouseReset=false;
	
	static private final byte BC_LGRAY=0x07;
    static private final byte BC_DGRAY=0x08;
    static private final byte BC_BLACK=0x10;
    static private final byte BC_BLUE=0x11;
    static private final byte BC_GREEN=0x12;
    static private final byte BC_RED=0x13;
    static private final byte BC_YELLOW=0x14;
    static private final byte BC_MAGENTA=0x15;
    static private final byte BC_CYAN=0x16;
    static private final byte BC_WHITE=0x17;
    static private final byte BC_MRED=0x18;
    static private final byte BC_DRED=0x19;
    static private final byte BC_YG=0x1a;
    static private final byte BC_LG=0x1b;
    static private final byte BC_VIOLET=0x1c;
    static private final byte BC_DARKVIOLET=0x1d;

	


	protected void checkMouseReset(int data) {
		boolean newReset=(data&MOUSE_RESET_BIT)!=0;
		// Movement is consumed on every write with bit 3 set, not only when the bit changes;
		// oldMouseReset is only recorded.
		if (newReset) mouse.consumeMove();
		oldMouseReset=newReset;
	}

	@Override
	public boolean readWord(int addr,QBusReadDTO result,boolean opcode) {
		addr&=0xffff;
		int page=addr>>13;
		// Each page is 0x1000 words. For example, 0120002 is page 5 and maps to mmap[5]+1.
		int mapped=mmap[page]+((addr&0x1fff)>>1);
		for (QBusObserver o:observers) o.memoryAccessNotification(addr,opcode?QBusObserver.EXEC:QBusObserver.READ,0);
		if (page<MMAP_IOPAGE) {
			if (mmapReadable[page]) {
				result.value=memory[mapped];
				return true;
			} else {
				return super.readWord(addr, result,opcode);
			}
		} 
		// Plugins are checked in attach order, and the first whose word range covers the address
		// handles it, ahead of ROM and the built-in registers.
		for (QBusSlave p:plugins) {
			int base=p.getBaseAddress()&0xffff;
			if (base<=addr && (addr-base)/2<p.getNumWords()) {
				return p.readWord(addr&~1, result,false);
			}
		}
		/* for addresses <160000 */
		if (mmapReadable[MMAP_IOPAGE] && addr<0xe000+(rom160length)) {
			result.value=memory[mapped];
			return true;
		} else if ((addr&~1)==0177714) {
			result.value=(short)(ioreadreg|joystick.getIO()|mouse.getIO());
			return true;
		} else if ((addr&~1)==0177716) {
			// Bit 5 stays set without a tape reader; with one, it is ANDed with the current
			// sample.
			int tape=0x20;
			if (tapeRdr!=null) {
				long cyc=ts.getCycles();
				long delta=cyc-lastTape;
				if ((syswritereg &0x80)!=0) delta=0; // tape does not advance while bit 7 of 177716 is set
				lastTape=cyc;
				// The tape advances one sample per 272 CPU cycles between reads. For example, a
				// read 600 cycles after the last one with no carry steps two samples and leaves 56
				// in tapeDelay. A gap of 27,200,000 cycles or more drops the backlog and steps a
				// single sample.
				if (delta+tapeDelay<TAPE_SPEED) {
					tapeDelay+=delta;
					tape&=tapeRdr.lastSample();
				} else if (delta<TAPE_SPEED*100000) {
					tapeDelay+=delta;
					while (tapeDelay>=TAPE_SPEED) {
						tapeRdr.nextSample();
						tapeDelay-=TAPE_SPEED;
					}
					tape&=tapeRdr.lastSample();
				} else {
					tapeDelay=0;
					tape&=tapeRdr.nextSample();
				}
			}
			// Bit 6 reads 1 while no key is held. The other constant bits differ between 11M
			// (0xc080) and BK-0010 (0x8090).
			result.value=(short)(tape|(keyboard.getKeyDown()?0:0x40)|(is11M?0xc080:0x8090));
			return true;
		} else if ((addr&~1)==0177664) {
			result.value=scrollReg;
			return true;
		}
		
		return super.readWord(addr, result,opcode);
	}

	@Override
	public boolean writeByteAsWord(int addr,short data) {
		addr&=0xffff;
		int page=addr>>13;
		int mapped=mmap[page]+((addr&0x1fff)>>1);
		for (QBusObserver o:observers) o.memoryAccessNotification(addr,QBusObserver.WRITEBYTE,data);
		// Rendering first makes the part of the screen the beam has passed show memory as it was
		// before this write.
		updateRaster();
		if (page<MMAP_IOPAGE) {
			if (mmapWriteable[page]) {
				// For an odd address the byte must already sit in the high half of data.
				if ((addr&1)==0) memory[mapped]=(short)((memory[mapped]&0xff00)|(data&0xff));
				else memory[mapped]=(short)((memory[mapped]&0xff)|(data&0xff00));
				return true;
			} else {
				return super.writeByteAsWord(addr, data);
			}
		}
		if (is11M && (addr&~1)==0177662) {
			// palette register
			paletteReg=data;
			return true;
		}
		for (QBusSlave p:plugins) {
			int base=p.getBaseAddress()&0xffff;
			if (base<=addr && (addr-base)/2<p.getNumWords()) {
				return p.writeByteAsWord(addr, data);
			}
		}
		/* for addresses <160000 */
		if (mmapWriteable[MMAP_IOPAGE] && addr<0xe000+(rom160length)) {
			if ((addr&1)==0) memory[mapped]=(short)((memory[mapped]&0xff00)|(data&0xff));
			else memory[mapped]=(short)((memory[mapped]&0xff)|(data&0xff00));
			return true;
		} else if (addr==0177714) {
			checkMouseReset(data);
		}
		if ((addr&~1)==0177714) {
			// with loopback, the written value is read back from the register
			// if write is low byte - latch value immediately and spit results to sound renderer
			// if write is high byte, modify possibly-already-written low byte and do nothing
			if (ioLoopback) {
				if ((addr&1)==0) ioreadreg=(short)((ioreadreg&0xff00)|(data&0xff));
				else ioreadreg=(short)((ioreadreg&0xff)|(data&0xff00));
			}

			if ((addr&1)==0) {
				if (srend!=null) {
					// Audio is rendered up to now with the old output values before this byte
					// changes them.
					srend.catchUp();
					if (covoxEnabled) {
						if (covoxSmart) {
							// whether lowbyte is really intended for Covox
							if ((((iowritereg^data)&0x000000ff))!=MOUSE_RESET_BIT && covoxByte) srend.updateCovox(data);
							covoxByte=true;
						} else {
							srend.updateCovox(data);
						}
					}
					// The AY data byte is written inverted. A word write instead selects the
					// register index, also inverted.
					if (synth!=null) synth.writeReg((byte)(~data));
				}
				iowritereg=(short)((iowritereg&0xff00)|(data&0xff));
			} else {
				iowritereg=(short)((iowritereg&(0xff))|(data&0xff00));
			}
				
			return true;
		} else if (addr==0177716) {
			syswritereg=(short)((syswritereg&(0xff00))|(data&0xff));
			if (srend!=null) srend.updateBit(data&0x40);
			return true;
		} else if (addr==0177717) {
			syswritereg=(short)((syswritereg&(0x00ff))|(data&0xff00));
			 return true;
		} else if ((addr&~1)==0177664) {
			// the written byte replaces its half, the other half keeps its value
			int mask=(addr&1)!=0?0xff00:0xff;
			scrollReg=(short)((scrollReg&~mask|data&mask)&0x2ff);
			return true;
		}

		return super.writeByteAsWord(addr, data);
	}
	
	@Override
	public boolean writeWord(int addr,short data) {
		addr&=0xffff;
		int page=addr>>13;
		int mapped=mmap[page]+((addr&0x1fff)>>1);
		for (QBusObserver o:observers) o.memoryAccessNotification(addr,QBusObserver.WRITE,data);

		updateRaster();
		if (page<MMAP_IOPAGE) {
			if (mmapWriteable[page]) {
				memory[mapped]=data;
				return true;		
			} else {
				return super.writeWord(addr, data);
			}
		} 
		if (is11M && (addr&~1)==0177662) {
			// sets palette register
			paletteReg=data;
			return true;
		}
		for (QBusSlave p:plugins) {
			int base=p.getBaseAddress()&0xffff;
			if (base<=addr && (addr-base)/2<p.getNumWords()) {
				return p.writeWord(addr, data);
			}
		}
		
		if (mmapWriteable[MMAP_IOPAGE] && addr<0xe000+(rom160length)) {
			memory[mapped]=data;
			return true;				
		} else if ((addr&~1)==0177714) {
			if (ioLoopback) ioreadreg=data;
			// spit data to sound module
			
			checkMouseReset(data);
			if (srend!=null) {
				if (covoxEnabled) {
					if (covoxSmart) {
						// A word goes to Covox only after a word write and only if it differs by
						// more than the mouse reset bit. Clearing covoxByte makes the next byte
						// write skip Covox.
						if (((iowritereg^data)&0x0000ffff)!=MOUSE_RESET_BIT && !covoxByte) {
							srend.updateCovox(data);
						}
						covoxByte=false;
					} else {
						srend.updateCovox(data);
					}
				}
				
				if (synth!=null) synth.setRegIndex(~data&0xff);
			}
			iowritereg=data;
			return true;
		} else if ((addr&~1)==0177716) {
			// on 11M, bit 11 set selects the memory mapping:
			// bits 12-14 choose the RAM page at 040000,
			// bits 0,1,3,4 choose ROM at 100000, or bits 8-10 choose the RAM page there
			if (is11M && (data&0x800)!=0) {
				// Only bits 0,1,3,4 select ROM, and bit 0 wins over bit 1. Bits 3 or 4 alone leave
				// 100000-137777 unreadable here, so reads fall through to the bus proxy. While bit
				// 11 is set on 11M, syswritereg and the sound bit are not updated.
				int sel=data&0x1b; 
				if (sel==0) {
					// zero sel makes banks RAM
					mmapWriteable[4]=true;
					mmapWriteable[5]=true;
					mmapReadable[4]=true;
					mmapReadable[5]=true;
					sel=(data>>8)&7;
					// The bank field is XORed with 6 and scaled to 8K-word banks. Field 0 gives
					// word offset 0xc000 and field 4 gives 0x4000, so the default 11M RAM at
					// 040000 corresponds to field 0.
					sel=(sel^6)<<13;
					mmap[4]=sel;
					mmap[5]=sel+0x1000;
				} else {
					// non-zero sel makes banks ROM
					mmapWriteable[4]=false;
					mmapWriteable[5]=false;					
					if ((sel&1)!=0) {
						mmapReadable[4]=true;
						mmapReadable[5]=true;
						mmap[4]=OF_ROMBASIC11M_0_100;
						mmap[5]=OF_ROMBASIC11M_0_100+0x1000;
					} else if ((sel&2)!=0) {
						mmapReadable[4]=true;
						mmapReadable[5]=true;
						mmap[4]=OF_ROMBASIC11M_1_100;
						mmap[5]=OF_ROMB11M_120;					
					} else {
						mmapReadable[4]=false;
						mmapReadable[5]=false;
					}
					
				}
				sel=(data>>12)&7;
				sel=(sel^6)<<13;
				mmap[2]=sel;
				mmap[3]=sel+0x1000;
			} else {
				syswritereg=data;
				if (srend!=null) srend.updateBit(data&0x40);
			}
			return true;
		} else if ((addr&~1)==0177664) {
			scrollReg=(short)(data&0x2ff);
			return true;
		}

		return super.writeWord(addr, data);
	}


	@Override
	public int getBaseAddress() {
		return 0;
	}

	@Override
	public int getNumWords() {
		// 32768 words cover the whole 64K byte address space.
		return 32768;
	}

	@Override
	public boolean gotInterrupt() {
		// The first plugin in list order with a pending interrupt wins, so the keyboard, added
		// first, has priority.
		for (QBusSlave p:plugins) {
			if (p.gotInterrupt()) return true;
		}
		return false;
	}

	@Override
	public byte interruptVector() {
		for (QBusSlave p:plugins) {
			if (p.gotInterrupt()) return p.interruptVector();
		}
		return -1;
	}

	@Override
	public void reset() {
		for (QBusSlave p:plugins) {
			p.reset();
		}
	}

	// sound renderer to use as output device 
	private SoundRenderer srend; 
	
	private AY8910 synth;
	
	// external buffered tape reader
	private WaveReader tapeRdr;
	// CPU cycles accumulated but not yet consumed by tape sampling
	private int tapeDelay=0;
	// last CPU clock cycle when tape register was read (to measure frequency)
	private long lastTape=0;
	private static final int TAPE_SPEED=272;
	
	private boolean covoxEnabled;
	// smart covox mode
	private boolean covoxSmart;
	// tracks whether a low byte was just written to the I/O register
	private boolean covoxByte;
	// written I/O register value is read back
	private boolean ioLoopback;
	// timer is enabled while bit 14 of the palette register is clear
	public boolean timerEnabled() {
		if ((paletteReg&0x4000)==0) return true;
		else return false;
	}
	
	public void setSoundRenderer(SoundRenderer sr) {
		srend=sr;
	}
	
	public void setCovoxMode(int mode) {
		switch (mode) {
			case 1:
				// plain covox
				covoxSmart=false;
				covoxEnabled=true;
				ioLoopback=false;
				break;
			case 2:
				// smart covox
				covoxSmart=true;
				covoxEnabled=true;
				ioLoopback=false;
				break;
			case 3:
				// plain covox with I/O register loopback
				covoxSmart=false;
				covoxEnabled=true;
				ioLoopback=true;
				break;
			// Any other mode only clears covoxEnabled; the smart and loopback flags keep their
			// earlier values.
			default:
				covoxEnabled=false;
		}
	}

	
	public void cycleVideomodes() {
		forceGray=false;
		if (is11M) {
			videoMode=(videoMode==VM_RGB)?VM_1BIT:VM_RGB;
		} else {
			// BK-0010 cycles through 1-bit, gray and RGB, while 11M toggles between 1-bit and RGB.
			videoMode=(videoMode >= VM_RGB)?VM_1BIT:(videoMode+1);
		}
		updateRaster();
	}

	public void forceGray() {
		forceGray=true;
		videoMode=VM_GRAY;
		updateRaster();
	}
	
	private static final byte[] monoColorMap = {
			BC_BLACK,BC_DGRAY,BC_LGRAY,BC_WHITE
	};
	
	private static final byte[] fullColorMap = {
			BC_BLACK,BC_BLUE,BC_GREEN,BC_RED,
			BC_BLACK,BC_YELLOW,BC_MAGENTA,BC_RED,
			BC_BLACK,BC_CYAN,BC_BLUE,BC_MAGENTA,
			BC_BLACK,BC_GREEN,BC_CYAN,BC_YELLOW,
			BC_BLACK,BC_MAGENTA,BC_CYAN,BC_WHITE,
			BC_BLACK,BC_WHITE,BC_WHITE,BC_WHITE,
			BC_BLACK,BC_MRED,BC_DRED,BC_RED,
			BC_BLACK,BC_YG,BC_LG,BC_YELLOW,
			BC_BLACK,BC_VIOLET,BC_DARKVIOLET,BC_MAGENTA,
			BC_BLACK,BC_LG,BC_DARKVIOLET,BC_DRED,
			BC_BLACK,BC_YG,BC_VIOLET,BC_MRED,
			BC_BLACK,BC_CYAN,BC_YELLOW,BC_RED,
			BC_BLACK,BC_RED,BC_GREEN,BC_CYAN,
			BC_BLACK,BC_CYAN,BC_YELLOW,BC_WHITE,
			BC_BLACK,BC_YELLOW,BC_GREEN,BC_WHITE,
			BC_BLACK,BC_CYAN,BC_GREEN,BC_WHITE
	};
	
	private static final int MPM_COUNT=18;
	// pixels per slot
	private static final int MPM_PPS=8;
	private static final int MPM_PPS_BITS=3;
	// colors per slot
	private static final int MPM_SIZE=256;
	// fills one mode slot of modePaletteMaps from a 4-color map (2 bits per pixel)
	private static void fillMPMEntry(int ofs,byte[] cmap,int mapofs){
		ofs*=MPM_SIZE<<MPM_PPS_BITS;
		for (int i=0;i<MPM_SIZE;i++) {
			// Each 2-bit pair, low pair first, gives one color drawn as two pixels. For example,
			// byte 0x1b starts with cmap[3] twice.
			for (int j=0;j<8;j+=2) {
				byte col=cmap[((i>>j)&3)+mapofs];
				modePaletteMaps[ofs++]=col;
				modePaletteMaps[ofs++]=col;
			}
		}
	}
	/**
	 * 18 slots times 256 byte values times 8 pixels gives 36864 bytes. Slot 0 is mono, slot 1 is
	 * gray, and slots 2-17 are the 16 color palettes.
	 */
	private static final byte[] modePaletteMaps = new byte[MPM_COUNT<<MPM_PPS_BITS<<8];
	
	static {
		for (int i=0;i<MPM_SIZE;i++) {
			for (int j=0;j<MPM_PPS;j++) {
				// In slot 0, bit j of the byte sets pixel j to 0xff or 0.
				modePaletteMaps[(i<<MPM_PPS_BITS)+j]=(byte)(((i>>j)&1)!=0?0xff:0);
			}
		}
		fillMPMEntry(VM_GRAY, monoColorMap, 0);
		for (int i=0;i<16;i++) {
			fillMPMEntry(VM_GRAY+1+i,fullColorMap,i*4);
		}
	}

	
// raster
	
	// one color index byte per pixel
	protected byte[] raster;
	protected static final int RS_WIDTH=48;
	protected static final int RS_SIZE=RS_WIDTH*320;
	/**
	 * Line 280 of 320 is where the scroll offset is latched for the next frame.
	 */
	protected static final int RS_ADDRSYNC=280*RS_WIDTH;
	protected static final int RS_TOPBLANK=40;
	protected static final int RS_LEFTBLANK=12;
	
	// these are initialized in setTimeSource
	TimeSource ts;
	int cpw; // cycles per beam position (one video word)
	int cpl; // cycles per scan line
	int cpf; // cycles per frame, including horizontal blanking
	long lastCycles; // absolute clock value when rendered till
	long lastFullFrame; // absolute clock value set in setTimeSource
	int lastBeamPos; // position of beam where rendering stopped last time
	int lastVidPos; // position of word in video buffer (memory/scrollreg) where 
	// rendering stopped last time, i.e. next word to be displayed
	int lastSubPos; // cycles left over that did not make up a whole beam position
	int scrollPos;
	
	/**
	 * The raster must hold at least 8192*16 = 131072 bytes, the end of the last fill.
	 */
	public void setRaster(byte[] newRaster) {
		raster=newRaster;
		lastVidPos=0;
	}
	
	/**
	 * This must run before any write, because writes call updateRaster, which reads ts.
	 */
	public void setTimeSource(TimeSource ts, int freq) {
		this.ts=ts;
		// For example, freq 3,000,000 gives cpw 3 (integer division) and cpf 46080.
		cpw=freq/768000;
		cpl=cpw*RS_WIDTH;
		cpf=cpw*RS_SIZE;
		lastCycles=lastFullFrame=ts.getCycles();
		lastBeamPos=lastSubPos=lastVidPos=0;
		// scroll offset in video words
		scrollPos=((scrollReg+40)&0xff)*32;
	}
	
	
	// renders video memory into raster up to the current beam position, always returns false
	public boolean updateRaster() {
		long cycles=ts.getCycles();  
		long step=cycles-lastCycles+lastSubPos; // how many cycles passed
		if (step<cpw) return false; // less than one beam position passed
		int newBeamPos;
		int newVidPos;
		// if more than frame passes, just render whole frame at once
		if (step>=cpf) {
			// cycles passed from last full frame processed
			frameCounter+=step/cpf;
			step%=cpf;
			lastSubPos=(int)(step%cpw);
			newBeamPos=lastBeamPos+(int)(step/cpw);
			// word address after rendering would be...
			newVidPos=8192;
		} else {
			// new beam position after render
			lastSubPos=(int)(step%cpw);
			newBeamPos=lastBeamPos+(int)(step/cpw);
			// new position would be at x word y scanline
			int y=newBeamPos/RS_WIDTH;
			int x=newBeamPos%RS_WIDTH;
			// The first 40 lines and the first 12 positions of each line are blanking; x is
			// clamped to the 32 words of a line.
			y=Math.max(y-RS_TOPBLANK,0);
			x=Math.max(Math.min(x-RS_LEFTBLANK,31),0);
			// word address after rendering
			newVidPos=Math.min(x+y*32,8192);
		}
		// if vsync started or overlapped last full frame time, move scroll offset
		if ((lastBeamPos<RS_ADDRSYNC && newBeamPos>=RS_ADDRSYNC) || (lastBeamPos>newBeamPos)) {
			scrollPos=((scrollReg+40)&0xff)*32;
		}
		lastBeamPos=newBeamPos;
		// draw if needed
		if (newVidPos>lastVidPos) {
			boolean shortScreen=(scrollReg&0x200)==0;
			// On 11M, bit 15 of the palette register clear selects the screen at word 0xe000;
			// otherwise the screen is at word 0x2000 (040000).
			int base=(is11M && (paletteReg&0x8000)==0)?0xe000:0x2000;
			int src=(scrollPos+lastVidPos)&0x1fff;
			int dst=lastVidPos*2*MPM_PPS;
			// With bit 9 of the scroll register clear, only 64 lines (2048 words) come from memory
			// and the rest up to newVidPos is filled with color 0. Once those are drawn, limit is
			// not positive and only the fill runs.
			int limit=shortScreen?64:256;
			int cmap;
			// On 11M RGB, bits 8-11 of the palette register pick one of 16 palettes. On BK-0010,
			// VM_RGB is slot 2, which is always palette 0.
			if (is11M && videoMode==VM_RGB) cmap=VM_GRAY+1+((paletteReg>>8)&0xf);
			else cmap=videoMode;
			// Each slot is 2048 bytes: 256 byte values times 8 pixels.
			cmap<<=MPM_PPS_BITS+8;
			limit=Math.min(limit*32, newVidPos)-lastVidPos;
			lastVidPos+=limit;
			while (limit-->0) {
				// reading word
				int word=memory[base+(src++)]&0xffff;
				// Each video byte becomes 8 raster bytes, so a word fills 16.
				System.arraycopy(modePaletteMaps,cmap+((word&0xff)<<MPM_PPS_BITS),raster,dst,MPM_PPS);
				dst+=MPM_PPS;
				System.arraycopy(modePaletteMaps,cmap+((word>>8)<<MPM_PPS_BITS),raster,dst,MPM_PPS);
				dst+=MPM_PPS;
				// if went out of scroll memory...
				src&=0x1fff;
			}
			if (lastVidPos<newVidPos) Arrays.fill(raster, dst, newVidPos*2*MPM_PPS, (byte)0);
			lastVidPos=newVidPos;
		}
		lastCycles=cycles;
		// A beam wrap ends the frame: the counter advances and the next draw starts at word 0.
		if (lastBeamPos>=RS_SIZE) { 
			frameCounter+=lastBeamPos/RS_SIZE;
			lastBeamPos%=RS_SIZE;
			lastVidPos=0;
		}
		return false;
	}

	
	public int getFrameCounter() {
		// this counters allows to easily compute timing of events
		return frameCounter;
	}
}
