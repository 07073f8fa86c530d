package bk2010.preferences;

/**
 * The AY-3-8910 choice: index 0 leaves the chip out, any other attaches it.
 */
public final class AYModes {
    public static final String[] modes = {"Off", "Enabled",};

    private AYModes() {}
}
