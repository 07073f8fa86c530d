/*
 * Names of monochrome display tints, with one int value per tint, indexed by the WHITE to BLUISH
 * constants.
 */
package bk2010.preferences;

public final class MonoColor {
    public static final String[] colors = {"White", "Green", "Amber", "Bluish white",};
    public static final int[] values = {0xff, 0x38, 0x25, 0xf6,};
    public static final int
        WHITE = 0,
        GREEN = 1,
        AMBER = 2,
        BLUISH = 3;

    private MonoColor() {}
}
