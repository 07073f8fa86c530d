package bk2010.preferences;

/**
 * The main window sizes, as names and as {width, height} pairs.
 */
public final class ScreenSizes {
    /**
     * Entries in modes and sizes line up. Index 5 is the default, and Emulator's interpolation
     * rule takes it as the size that needs no smoothing: 1024x768 is 2x3 times the 512x256 screen.
     */
    public static final String[] modes = {"512x384", "640x480", "768x576", "800x600", "960x720", "1024x768", "1280x960",};
    public static final int[][] sizes = {{512, 384}, {640, 480}, {768, 576}, {800, 600}, {960, 720}, {1024, 768}, {1280, 960},};

    private ScreenSizes() {}
}
