package bk2010.preferences;

import java.io.File;

/**
 * Folders the emulator reads and writes, relative to the working directory like config.ini.
 */
public final class PathStrings {
    public static final String romsPath = "roms" + File.separator;
    public static final String binFilesPath = "bin" + File.separator;
    public static final String screenshotsPath = "screenshots";

    private PathStrings() {}
}
