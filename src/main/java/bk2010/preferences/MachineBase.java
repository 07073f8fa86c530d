package bk2010.preferences;

/**
 * The machines the emulator builds. Emulator reads the name: "DISK" attaches the floppy
 * controller, "DISK" with "BASIC" lets it switch the memory model, "11M" makes a BK-0011M.
 */
public final class MachineBase {
    /**
     * The order is the command line's: -bk10, -bk10d, -bk10bd, -bk11m.
     */
    public static final String[] modes = {"BK-0010", "BK-0010 DISK", "BK-0010 DISK BASIC", "BK-0011M",};

    private MachineBase() {}
}
