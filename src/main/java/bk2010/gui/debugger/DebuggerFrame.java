/*
 * Window that holds the emulation thread while the user inspects it. invokeDebugger refreshes the
 * disassembly at the current PC, shows the frame, and blocks until a key release or closing the
 * window lets it go. Key releases reach keyReleased through a global dispatcher. The volatile
 * dbgState carries the user's choice from the Swing event thread to the waiting thread.
 */
package bk2010.gui.debugger;

import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeSource;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.io.Mouse;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.swing.JFrame;

public class DebuggerFrame extends JFrame
		implements KeyListener  {
	private static final long serialVersionUID = 1L;

	transient K1801VM1 cpu;
	DisasmPanel disasmPanel;
	RegistersPanel registersPanel;

	private static final int DBG_OFF = 0;
	private static final int DBG_TRACE = 1;
	private static final int DBG_LOCK = 2;
	/**
	 * Holds DBG_OFF, DBG_TRACE or DBG_LOCK. It is volatile because the event thread writes it
	 * while invokeDebugger polls it.
	 */
	volatile int dbgState = DBG_OFF;

	public DebuggerFrame(K1801VM1 cpu) {
		super("Debugger");
		this.cpu = cpu;
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		add(disasmPanel  = new DisasmPanel(new MemoryModel(cpu.machine)),
				BorderLayout.CENTER);
		add(registersPanel = new RegistersPanel(cpu), BorderLayout.EAST);
		pack();
		setFocusable(true);
		setAutoRequestFocus(true);
		// AWT hands keys to the focus owner only, so they are taken for the whole window here.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_RELEASED && isFocused()) keyReleased(e);
			// Returning false lets the event continue its normal delivery.
			return false;
		});
		disasmPanel.requestFocusInWindow();
	}

	public void resync() {
		disasmPanel.purge();
		// Flags are dropped first so instruction boundaries are worked out again from current
		// memory; register 7 is the PC.
		disasmPanel.setPC(cpu.regs[7]);
	}

	/**
	 * Blocks its caller, polling every 30 ms, so it must not run on the Swing event thread that
	 * delivers the releasing keys. Returns true after Space sets DBG_TRACE, and false after G or
	 * when the window is hidden.
	 */
	public boolean invokeDebugger() {
		resync();
		dbgState = DBG_LOCK;
		setVisible(true);
		repaint();
		while (dbgState == DBG_LOCK) {
                        try {Thread.sleep(30L);}
                        catch (InterruptedException ex) {
                            // Restore interrupted state...
                            Thread.currentThread().interrupt();
                        }
			if (!isVisible()) { dbgState = DBG_OFF; }
		}
		if (dbgState == DBG_TRACE) { return true; }
		return false;
	}

	@Override public void keyPressed(KeyEvent e) { }

	@Override public void keyReleased(KeyEvent e) {
		if (dbgState == DBG_LOCK) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_SPACE:
				dbgState = DBG_TRACE;
				break;
			case KeyEvent.VK_G:
				dbgState = DBG_OFF;
				break;
			}
		}
	}

	@Override public void keyTyped(KeyEvent e) { }

	/**
	 * Standalone test run on a machine whose time source always reports zero cycles; closing the
	 * window ends the program.
	 */
	public static void main(String[] args) throws IOException {
		BaseBK001x machine = new BaseBK001x(new Mouse());
		TimeSource stillTime = new TimeSource() {
			@Override public long getCycles() { return 0L; }
		};
		machine.setTimeSource(stillTime, 1000000);
		machine.timer.setTimeSource(stillTime);
		K1801VM1 cpu = new K1801VM1(machine);
		DebuggerFrame fr = new DebuggerFrame(cpu);
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		fr.resync();
		fr.setVisible(true);
	}

}
