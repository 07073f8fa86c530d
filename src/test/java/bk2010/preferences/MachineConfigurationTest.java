/*
 * Covers MachineConfiguration in two tests. The first saves every setting to config.ini in a
 * temporary folder and reads it back into a new instance. It then rewrites the file by hand to
 * show that comments survive a save and that an unreadable switch value is ignored. The second
 * drives parseCommandLine, which returns false for no arguments and true when options are given.
 * An option's value is taken only when it is valid, and otherwise the value is read as the next
 * option.
 */
package bk2010.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bk2010.preferences.storage.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's settings: config.ini round trip and the command line.
 */
class MachineConfigurationTest {

    @TempDir
    Path dir;

    @Test
    void everySettingComesBackFromTheFile() throws IOException {
        File ini = dir.resolve("config.ini").toFile();
        MachineConfiguration saved = new MachineConfiguration();
        // saveToFile and readFromFile both work on this configFile, so it has to be set on each
        // instance first.
        saved.configFile = new ConfigFile(ini);
        // Index 2 is "BK-0010 DISK BASIC" in MachineBase.modes.
        saved.machine.select(2);
        saved.AY.select(0);
        saved.Covox.select(3);
        saved.filterSound.setState(false);
        saved.noSound.setState(true);
        saved.fakeTape.setState(false);
        saved.debugger.setState(true);
        saved.diskA.imageFile = new File("disks/work.img");
        saved.diskA.readOnly.setState(true);
        saved.diskB.doMount.setState(false);
        saved.readTape.tapeFile = new File("game.wav");
        saved.readTape.useTape.setState(true);
        saved.writeTape.useTape.setState(false);
        // Index 2 is "768x576" in ScreenSizes.modes.
        saved.screenSize.select(2);
        saved.interpolateWhen.select(1);
        saved.monoColor.select(MonoColor.AMBER);
        assertTrue(saved.saveToFile());

        MachineConfiguration read = new MachineConfiguration();
        read.configFile = new ConfigFile(ini);
        assertTrue(read.readFromFile());
        assertEquals(saved.machine, read.machine);
        assertEquals(saved.AY, read.AY);
        assertEquals(saved.Covox, read.Covox);
        assertFalse(read.filterSound.getState());
        assertTrue(read.noSound.getState());
        assertFalse(read.fakeTape.getState());
        assertTrue(read.debugger.getState());
        assertEquals(saved.diskA, read.diskA);
        assertEquals(saved.diskB, read.diskB);
        assertEquals(new File("game.wav"), read.readTape.tapeFile);
        assertTrue(read.readTape.useTape.getState());
        // The write tape's file was never changed, so its out.wav default comes back.
        assertEquals(new File("out.wav"), read.writeTape.tapeFile);
        assertFalse(read.writeTape.useTape.getState());
        assertEquals(saved.screenSize, read.screenSize);
        assertEquals(saved.interpolateWhen, read.interpolateWhen);
        assertEquals(saved.monoColor, read.monoColor);

        // A comment survives the rewrite; an unknown switch value keeps the current state.
        Files.writeString(ini.toPath(), "# keep me\nsound.Filter = maybe\n");
        MachineConfiguration edited = new MachineConfiguration();
        edited.configFile = new ConfigFile(ini);
        edited.readFromFile();
        // The default stays on, because "maybe" is neither on nor off.
        assertTrue(edited.filterSound.getState());
        edited.saveToFile();
        // The save keeps the comment line above the setting it preceded and writes the switch as
        // "on".
        assertTrue(Files.readString(ini.toPath()).contains("# keep me\nsound.Filter = on\n"));
    }

    @Test
    void commandLineSetsMachineDrivesTapesAndSwitches() {
        MachineConfiguration mc = new MachineConfiguration();
        // With no tape option the read tape is off, so a missing in.wav is never opened.
        assertFalse(mc.readTape.useTape.getState());
        // No arguments means nothing was set.
        assertFalse(mc.parseCommandLine(new String[0]));

        // -bk10bd selects index 2. Giving -rt or -wt a file also turns that tape on. " SMART " is
        // matched to Covox index 2, and "800x600" is ScreenSizes index 3.
        assertTrue(mc.parseCommandLine(new String[] {"-bk10bd", "-a", "a1.img", "-db", "b1.img",
                "-rt", "in1.wav", "-wt", "out1.wav", "-filter", "off", "-nofaketape", "yes",
                "-covox", " SMART ", "-screensize", "800x600", "-interpolate", "never",
                "-monocolor", "green", "-silent"}));
        assertEquals(2, mc.machine.getSelected());
        assertEquals(new File("a1.img"), mc.diskA.imageFile);
        assertEquals(new File("b1.img"), mc.diskB.imageFile);
        assertEquals(new File("in1.wav"), mc.readTape.tapeFile);
        assertTrue(mc.readTape.useTape.getState());
        assertEquals(new File("out1.wav"), mc.writeTape.tapeFile);
        assertTrue(mc.writeTape.useTape.getState());
        assertFalse(mc.filterSound.getState());
        assertTrue(mc.noSound.getState());
        assertFalse(mc.fakeTape.getState());
        assertEquals(2, mc.Covox.getSelected());
        assertEquals(3, mc.screenSize.getSelected());
        assertEquals(1, mc.interpolateWhen.getSelected());
        assertEquals(MonoColor.GREEN, mc.monoColor.getSelected());

        // A value that is no choice, or no octal address, is not consumed: the next option counts.
        mc.parseCommandLine(new String[] {"-ay", "loud", "-monocolor", "-bk11m", "-trace", "-bk10"});
        // "loud" is no AY choice, so AY stays at 1 and "loud" is read as an option instead.
        assertEquals(1, mc.AY.getSelected());
        // -monocolor gets no colour, because -bk11m is no colour, and -bk11m is then applied
        // before -bk10 sets the machine to 0.
        assertEquals(MonoColor.GREEN, mc.monoColor.getSelected());
        assertEquals(0, mc.machine.getSelected());
        // -trace with no octal address after it leaves the trigger at 0.
        assertTrue(mc.doTrace);
        assertEquals(0, mc.traceTrigger);
        mc.parseCommandLine(new String[] {"-monocolor", "-bk11m"});
        // -bk11m is applied here because nothing after it overrides it.
        assertEquals(3, mc.machine.getSelected());

        // An on/off switch followed by another option is set from its prefix alone.
        MachineConfiguration fresh = new MachineConfiguration();
        // -silent is set even though the next argument is another option.
        assertTrue(fresh.parseCommandLine(new String[] {"-silent", "-bk10"}));
        assertTrue(fresh.noSound.getState());
        assertEquals(0, fresh.machine.getSelected());
        fresh.parseCommandLine(new String[] {"-nofilter", "-bk10"});
        // The -no prefix turns the Filter switch off.
        assertFalse(fresh.filterSound.getState());
    }
}
