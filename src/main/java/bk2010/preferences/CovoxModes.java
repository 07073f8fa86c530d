package bk2010.preferences;

/**
 * The Covox choice, indexed as BaseBK001x.setCovoxMode takes it.
 */
public final class CovoxModes {
    /**
     * "Loopback" is the plain Covox that also reads back through 0177714.
     */
    public static final String[] modes = {"Off", "Plain", "Smart", "Loopback",};

    private CovoxModes() {}
}
