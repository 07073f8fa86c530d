/*
 * Builds an emulated machine from a MachineConfiguration and runs it one 50 Hz video frame at a
 * time. The constructor picks a CPU, disks, sound, tape, palette and debugger from the
 * configuration, then may preload a program. runEmulator repeats four steps: runFrame executes
 * instructions until the machine's frame counter advances, the frame buffer is copied into the
 * displayed image, the loop paces itself, and processInput polls the input. Pacing uses the sound
 * pipeline when audio works, or wall-clock sleeps when it does not. main reads the configuration,
 * opens the window, builds the Emulator and exits once the loop returns.
 */
package bk2010;

import bk2010.gui.BK2010DisplayPanel;
import bk2010.gui.DiskChangeDialog;
import bk2010.gui.LauncherHWConfigurationDialog;
import bk2010.gui.Palette;
import bk2010.gui.debugger.DebuggerFrame;
import bk2010.gui.debugger.memscape.MemScapePanel;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.FakeTape;
import bk2010.io.FloppyDisk;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.io.Mouse;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.MonoColor;
import bk2010.preferences.ScreenSizes;
import bk2010.preferences.types.Disk;
import bk2010.sound.AY8910;
import bk2010.sound.NoSoundException;
import bk2010.sound.SoundRenderer;
import bk2010.sound.StreamOutput;
import bk2010.sound.WaveReader;
import bk2010.sound.WaveWriter;
import bk2010.util.BootLog;
import bk2010.util.Log;
import bk2010.util.ScreenshotSaver;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JFrame;
import javax.swing.UIManager;

public final class Emulator
{
	static final int maxSkippedFrames=4;

	/**
	 * CPU cycles in one 1/50 s frame: 3000000/50 = 60000, or 4000000/50 = 80000 for the 11M.
	 */
	long cyclesPerFrame;
	/**
	 * True means runEmulator paces itself with sleeps. It becomes false only once a SoundRenderer
	 * has been built without an exception.
	 */
	static boolean isSilent = true;
	static int screenshots = 0;

	protected DebuggerFrame debugger;
	protected MemScapePanel msp;
	/**
	 * While true, runFrame hands control to the debugger before each instruction until
	 * invokeDebugger returns false.
	 */
	protected boolean debuggerOn;

	protected MachineConfiguration hwConf;
	protected BK2010DisplayPanel panel;
	protected BaseBK001x machine;
	protected K1801VM1 cpu;
	protected AY8910 synth;
	protected TimeSource clock12MHz;
	protected FloppyDisk driveA;
	protected FloppyDisk driveB;
	protected byte[] frameBuffer;
	protected boolean fakeTape;
	protected boolean cfg11M; 
	BufferedImage display;

	SoundRenderer sr;
	StreamOutput so;

	public Emulator (long CPUfreq, MachineConfiguration hwc, BK2010DisplayPanel bdp) throws IOException
	{
		hwConf=hwc;
		panel=bdp;

		String machineConf=hwConf.machine.getSelectedName();

		// The options are picked by substrings of the machine name. Any name with "11M" gets
		// disks, loses disk BASIC, and overrides the CPU frequency below.
		boolean cfgDisk=machineConf.indexOf("DISK")>=0;
		boolean cfgDiskBasic=cfgDisk && machineConf.indexOf("BASIC")>=0;

		if (machineConf.indexOf("11M")>=0)
		{
			cfgDisk=true;
			cfgDiskBasic=false;
			cfg11M=true;
		} else
			cfg11M=false;

		if (cfg11M)
			CPUfreq=4000000L;

		cyclesPerFrame=CPUfreq/50l;

		machine=new BaseBK001x(panel.getMouse());
		cpu=new K1801VM1(machine);

		machine.timer.setTimeSource(cpu);
		// The ratio is an integer division: 12000000/3000000 = 4 and 12000000/4000000 = 3. A
		// frequency that does not divide 12 MHz evenly is truncated.
		clock12MHz=new TimeScaler(cpu,(int)(12000000l/CPUfreq));
		machine.setTimeSource(clock12MHz,12000000);

		if (!cfg11M)
			machine.forceGray();

		if (cfgDisk)
		{
			driveA=new FloppyDisk(CPUfreq);
			driveB=new FloppyDisk(CPUfreq);

			// TO-DO: make drive controller selectable
			FDDController fdc=new FDDController(driveA,driveB,cpu);

			machine.attach(fdc);

			// attach disk images
			if (hwConf.diskA.doMount.getState())
				driveA.mountImage(hwConf.diskA.imageFile,hwConf.diskA.readOnly.getState());

			if (hwConf.diskB.doMount.getState())
				driveB.mountImage(hwConf.diskB.imageFile,hwConf.diskB.readOnly.getState());
			
			// The FDD10 model is set first in every disk setup; the 11M then replaces it with its
			// own model.
			machine.setFDD10Model();

			// only the DISK/BASIC configuration lets the disk controller select memory banks
			if (cfgDiskBasic)
				fdc.setMemorySelector(machine);	
			
			if (cfg11M)
				machine.setFDD11MModel();
			else
			{
				// As a 16-bit word, -020000 is 0160000, the jump target named above.
				machine.writeWord((short)0120000,(short)0137);	// jmp @#160000
				machine.writeWord((short)0120002,(short)-020000);
			}
		}

		fakeTape=hwc.fakeTape.getState();

		if (hwc.readTape.useTape.getState())
			machine.setTapeReader(new WaveReader(hwc.readTape.tapeFile));

		if (!hwc.noSound.getState())
		{
			try
			{
				// The last argument is the number of CPU cycles per 48 kHz output sample:
				// 3000000/48000 = 62.5.
				sr=new SoundRenderer(so=new StreamOutput(),
						cpu,(float)(CPUfreq/48000.0));
				sr.setFilterEnable(hwc.filterSound.getState());

				if (hwc.AY.getSelected()!=0)
				{
					synth=new AY8910(62.5f);
					machine.setSynth(synth);
					sr.setSynth(synth);
				}

				machine.setSoundRenderer(sr);
				machine.setCovoxMode(hwc.Covox.getSelected());

				// This is cleared before the tape writer is opened, so a failing tape file still
				// leaves sound, and sound pacing, on.
				isSilent=false;
				if (hwc.writeTape.useTape.getState())
					try
					{
						so.setWaveWriter(new WaveWriter(hwc.writeTape.tapeFile));
					} catch (IOException ioe)
					{
						Log.error("Can't write to the tape file "+hwc.writeTape.tapeFile.getCanonicalPath());
					}
			} catch (NoSoundException nse)
			{
				Log.error("Cannot initialize audio");
				// On any audio failure, runEmulator falls back to sleep pacing.
				isSilent=true;
			} catch (Exception e)
			{
				Log.error("Cannot initialize audio: unexpected exception "+e.getMessage());
				isSilent=true;
			}
		} else
			isSilent=true;

		// One byte per pixel: 512*256 = 131072 palette indices, the same size as frameBuffer.
		// The 1-bit mode draws lit pixels with index 0xff, which shows the chosen monochrome
		// color, a BGR 2:3:3 index from MonoColor.
		int[] rgb=new int[256];
		Palette.getBK2010ColorModel().getRGBs(rgb);
		rgb[0xff]=Palette.getBGR233Model().getRGB(MonoColor.values[hwc.monoColor.getSelected()]);
		display=new BufferedImage(512,256,BufferedImage.TYPE_BYTE_INDEXED,new IndexColorModel(8,256,rgb,0,false,-1,DataBuffer.TYPE_BYTE));
		panel.setDisplay(display);

		frameBuffer=new byte[512*256];

		machine.setRaster(frameBuffer);

		// The reset comes before the forced load below, so the PC and SP set there are the values
		// execution starts from.
		cpu.reset();

		if (hwc.debugger.getState())
		{
			BootLog.l("Enabling debugger mode");
			debugger=new DebuggerFrame(cpu);
			msp=MemScapePanel.createFramed();
			machine.addObserver(msp.display);
		}

		String bin=hwc.launchBin;
		if (bin!=null&&!bin.isEmpty())
		{
			BootLog.l("Forcing load of "+bin);
			int loadaddr=FakeTape.forceLoad(machine,bin,cfg11M);
			// A return of -1 means no program was loaded, and memory and registers are left as
			// they are.
			if (loadaddr!=-1)
			{
				// Masking keeps an even 16-bit address. For example, 01001 becomes 01000.
				loadaddr&=0xFFFE;
				// fill the low memory below the program with the reset address
				short resetAddr=(short)(cfg11M?0140000:0120000);
				int fillTo=Math.min(loadaddr,01000);
				for (int addr=0;addr<fillTo;addr+=2)
					machine.writeWord(addr,resetAddr);
				// Example: for a load at 0600, words 0 to 0576 get the reset address, SP =
				// max(0600,0732) = 0732, and the PC is read from 0732 with SP set to 0734. For a
				// load at 02000, words 0 to 0776 are filled, PC = 02000 and SP = 0776.
				if (loadaddr<01000)
				{
					// if loading below 01000, take the start address from the stack
					int sp=Math.max(loadaddr,0732)&0xFFFE;
					QBusReadDTO dto=new QBusReadDTO();
					machine.readWord(sp,dto,false);
					cpu.regs[7]=dto.value;
					cpu.regs[6]=(short)(sp+2); // popped
				}
				else // loading above 01000, set up the registers to run
				{
					// stack just below 01000
					cpu.regs[7]=(short)loadaddr;
					cpu.regs[6]=0776;
				}
			}
		}
	}

	protected void runFrame()
	{
		// Runs until the machine reports a new frame, so the frame length is set by the machine's
		// counter and not by cyclesPerFrame.
		int oldFrame=machine.getFrameCounter();
		if (cfg11M)
			while (machine.getFrameCounter()==oldFrame)
			{
				if (debuggerOn)
				{
					debuggerOn=debugger.invokeDebugger();
					if (!debuggerOn) // regain keyboard focus once the debugger exits
						panel.requestFocus();
				}
				cpu.exec_insn();
				// special processing for M11 tape load
				if (fakeTape&&(cpu.regs[7]&0xFFFF)==0154614)
					FakeTape.fakeTape(machine,cpu.regs,true);
				machine.updateRaster();
			}
		else
			while (machine.getFrameCounter()==oldFrame)
			{
				if (debuggerOn)
				{
					debuggerOn=debugger.invokeDebugger();
					if (!debuggerOn) // hack to allow acquiring keyboard focus once the debugger exits
						panel.requestFocus();
				}
				cpu.exec_insn();
				// special processing for BK style tape load
				if (fakeTape&&(cpu.regs[7]&0xFFFF)==0116076)
					FakeTape.fakeTape(machine,cpu.regs,false);
				machine.updateRaster();
			}
		// On the 11M, the timer interrupt is raised at most once per frame, after the frame's
		// instructions have run.
		if (cfg11M&&machine.timerEnabled())
			cpu.irq();
	}

	/**
	 * Returns false only on a quit request (EVT_QUIT). The joystick is not updated in that
	 * case.
	 */
	protected boolean processInput()
	{
		// check and process input
		KeyMapper km=panel.getKeyMapper();

		// A queued key press takes precedence; only when none is queued is the held-key state
		// passed on.
		int key=km.pollKey();
		if (key>-1)
			machine.keyboard.punch((byte)key);
		else
			machine.keyboard.setKeyDown(km.pollKeyHold());

		// The events form a bit mask, so one poll can carry several events, and each is handled in
		// turn.
		key=km.pollEvents();
		// change disk in drive A
		if ((key & KeyMapper.EVT_LDISK)!=0 && driveA!=null)
		{
			Disk dc=hwConf.diskA;
			Disk ndc=DiskChangeDialog.doIt("Drive A:",dc);
			// If the dialog returns an equal setting, the current image stays mounted untouched.
			if (!dc.equals(ndc))
			{
				hwConf.diskA=ndc;
				driveA.unmountImage();
				if (ndc.doMount.getState())
					driveA.mountImage(ndc.imageFile,ndc.readOnly.getState());
			}
		}

		// change disk in drive B
		if ((key & KeyMapper.EVT_RDISK)!=0 && driveB!=null)
		{
			Disk dc=hwConf.diskB;
			Disk ndc=DiskChangeDialog.doIt("Drive B:",dc);
			if (!dc.equals(ndc))
			{
				hwConf.diskB=ndc;
				driveB.unmountImage();
				if (ndc.doMount.getState())
					driveB.mountImage(ndc.imageFile,ndc.readOnly.getState());
			}
		}

		if ((key & KeyMapper.EVT_STOP)!=0)
			cpu.nmi();

		if ((key & KeyMapper.EVT_VIDEOMODE)!=0)
			machine.cycleVideomodes();

		if ((key & KeyMapper.EVT_FORCEGRAY)!=0)
			machine.forceGray();

		if ((key & KeyMapper.EVT_RESET)!=0)		
			cpu.reset();

		if ((key & KeyMapper.EVT_SCREENSHOT)!=0)
			takeScreenShot();

		if ((key & KeyMapper.EVT_CLIPSHOT)!=0)
			takeClipboardScreenShot();

		// The debugger object exists only when this option was set at start-up, so debuggerOn must
		// never become true without it.
		if (hwConf.debugger.getState())
		{
			if ((key & KeyMapper.EVT_TRACETOGGLE)!=0)
				cpu.toggleTracing();	

			if ((key & KeyMapper.EVT_DEBUG)!=0)			
				debuggerOn=true;
		}

		// quit request
		if ((key & KeyMapper.EVT_QUIT)!=0)
			return false;

		machine.joystick.setState(km.getJoystickState());
		return true;
	}

	/**
	 * FRAME_NANOS = 20,000,000 ns (20 ms). MAX_SLACK_NANOS = 100 ms.
	 */
	static final long FRAME_NANOS = 1000000000l/50l;
	static final long FRAMESKIP_SLACK_NANOS = FRAME_NANOS+FRAME_NANOS/2;
	static final long MAX_SLACK_NANOS = 5l*FRAME_NANOS;
	
	/**
	 * the main emulation loop
	 * just runs the machine, synchronizes and gets the user input
	 */
	public void runEmulator ()
	{
		BootLog.l("Entering emulation loop");
		// expectedTimeNanos is when the current frame should end. It grows by one frame per loop
		// pass.
		long expectedTimeNanos = System.nanoTime();
		while (!Thread.interrupted())
		{
			runFrame();
			
			// Flip display memory
			machine.updateRaster();
			// The frame buffer is copied after the final updateRaster, so the repainted image
			// holds the whole frame.
			display.getRaster().setDataElements(0, 0, 512, 256, frameBuffer);
			panel.repaint(0);
			if (msp!=null)
				msp.display.newFrame();

			expectedTimeNanos+=FRAME_NANOS;
			if (isSilent)
			{
				long currentTimeNanos = System.nanoTime();
				// A positive slack means emulation is ahead of real time; a negative slack means
				// it lags.
				long slack = expectedTimeNanos-currentTimeNanos;
				// if lagging too far behind, give up catching up with the actual time
				if (slack<-MAX_SLACK_NANOS)
				{
					// Subtracting a negative slack moves the target to the current time, so a 150
					// ms stall does not cause a burst of unpaced frames.
					expectedTimeNanos-= slack;
					Log.l("Stalled for %d us\n",(int)(-slack/1000l));
				}
				else if (slack>FRAME_NANOS)
					try
					{
						Thread.sleep(slack/1000000l);
					} catch (InterruptedException irq1)
					{
						// regular quit, return
						break;
					}
			}
			else
				// push the sound out to the pipeline
				// the buffering code will keep readjusting and regulating the output as needed
				sr.push();
		
			if (!processInput())
				break;
		} /* while */
		// getFrameCounter is the machine's own frame count.
		Log.l("\nRendered %d frames\n",machine.getFrameCounter());
	}


	void takeScreenShot()
	{
		Log.l("Saving screenshot ...");
		ScreenshotSaver.save(display);
	}

	void takeClipboardScreenShot()
	{
		Log.l("Saving screenshot to clipboard");
		ScreenshotSaver.saveToClipBoard(display);
	}

	public static void main (String[] args) throws IOException
	{
		BootLog.l("BK2010 emulator version 0.6-alpha-5\n");
		BootLog.l("Current date/time is "+DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));

		// UI look and feel
		String systemLaF=UIManager.getSystemLookAndFeelClassName();

		try	
		{
			UIManager.setLookAndFeel(systemLaF);
			BootLog.l("Using the %s LaF as the system default.\n",systemLaF);
		} catch (Exception e)
		{
			Log.warning("Found the %s LaF as the system default, but could not use it because of: %s\n",systemLaF, e.getMessage());
		}

		// Saved settings are loaded first, then the command line may change them.
		MachineConfiguration hwConf=new MachineConfiguration();
		hwConf.readFromFile();

		// parse the command line options
		if (!hwConf.parseCommandLine(args))
			LauncherHWConfigurationDialog.invoke(hwConf);

		if (!hwConf.doLaunch)
			System.exit(0);

		String machineName=hwConf.machine.getSelectedName();

		BootLog.l("Starting up as "+machineName);

		// build input preprocessors that forward to the emulated environment
		JoystickMapper joyMapper=new JoystickMapper();
		KeyMapper keyMapper=new KeyMapper(joyMapper);
		Mouse mouse=new Mouse();

		// select the window size
		int screenSizeIndex=hwConf.screenSize.getSelected();
		int[] screenSize=ScreenSizes.sizes[screenSizeIndex];

		BootLog.l("Creating a %dx%d main window",screenSize[0],screenSize[1]);

		BK2010DisplayPanel panel=new BK2010DisplayPanel(keyMapper,mouse, screenSize[0],screenSize[1]);
		// hide the on-screen HUD if requested
		if (hwConf.noHUD)
			panel.hideHUD();

		// final decision of pixel interpolation
		boolean interpolated=false;

		// Selection 1 never interpolates, and any value other than 1 to 4 always does. Selections
		// 2 to 4 decide from the screen size index; for example, with 2, index 2 interpolates and
		// index 3 does not.
		switch (hwConf.interpolateWhen.getSelected())
		{
		default:
			interpolated=true;
			break;
		case 1:
			break;
		case 2:
			interpolated=screenSizeIndex<3;
			break;
		case 3:
			interpolated=screenSizeIndex<5;
			break;
		case 4:
			interpolated=screenSizeIndex!=5;
			break;
		}

		BootLog.l("Pixel interpolation "+(interpolated?"enabled":"disabled"));

		panel.setInterpolate(interpolated);

		JFrame jfr=new BK2010DisplayPanel.SimpleFrame(panel);

		jfr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Dimension winsize=jfr.getSize();
		Dimension scrsize=jfr.getToolkit().getScreenSize();
		// Centers the window on the screen.
		jfr.setLocation((scrsize.width-winsize.width)/2,(scrsize.height-winsize.height)/2);

		jfr.setTitle(machineName);
		jfr.setVisible(true);

		// start the emulation
		Emulator emu=new Emulator(3000000,hwConf,panel);

		// handle tracing
		if (hwConf.doTrace)
		{
			short triggerAddress=hwConf.traceTrigger;
			// A trigger of 0 starts tracing at once; any other value starts it at that address.
			if (triggerAddress==0)
				emu.cpu.enableTracing(true);
			else
				emu.cpu.setTraceTrigger(triggerAddress);
		}

		jfr.toFront();

		emu.runEmulator();

		// Exits the JVM when the loop ends, which runs the registered shutdown hooks.
		System.exit(0);
	}
}
