package bk2010.preferences;

/**
 * When Emulator smooths the scaled screen, by index into ScreenSizes.
 */
public final class InterpolateWhen {
    /**
     * Always, never, for sizes below 3, for sizes below 5, for every size but 5.
     */
    public static final String[] conditions = {"Always", "Never", "UpTo768x576", "Below1024x768", "Not1024x768",};

    private InterpolateWhen() {}
}
