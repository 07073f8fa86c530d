/*
 * Holds the emulator's settings as option objects, fills them from command-line switches, and
 * stores them in a configuration file. The constructor sets a few defaults and registers most
 * on/off and choice options in two maps keyed by switch name. parseCommandLine tries its fixed
 * switch cases first and falls back to those maps for any other dash argument. saveToFile and
 * readFromFile visit the same options with the same section prefixes, so keys written by one are
 * found by the other. The boolean that parseCommandLine returns is also what sets doLaunch.
 */
package bk2010.preferences;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.types.Choice;
import bk2010.preferences.types.Disk;
import bk2010.preferences.types.OnOff;
import bk2010.preferences.types.Tape;
import bk2010.util.BootLog;
import bk2010.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class MachineConfiguration implements Serializable {
    private static final long serialVersionUID = 669313841258972864L;
    /**
     * The relative path resolves against the process working directory, and this one object is
     * shared by both saveToFile and readFromFile.
     */
    ConfigFile configFile = new ConfigFile(new File("config.ini"));

    /**
     * This choice is not registered in swChoice, so the command line can set it only through the
     * fixed machine switches in parseCommandLine.
     */
    public Choice machine = new Choice("Machine type", MachineBase.modes);
    public Choice AY =      new Choice("AY-3-8910", AYModes.modes);
    public Choice Covox =   new Choice("Covox", CovoxModes.modes);
    public OnOff filterSound =   new OnOff("Filter", true);
    public OnOff noSound =       new OnOff("No sound");
    public OnOff fakeTape =      new OnOff("Tape<->.bin", true);
    public Disk diskA =     new Disk("a.img");
    public Disk diskB =     new Disk("b.img");
    public Tape readTape =  new Tape("in.wav", false);
    public Tape writeTape = new Tape("out.wav", true);
    public Choice screenSize =  new Choice("Screen Size", ScreenSizes.modes);
    public Choice interpolateWhen = new Choice("Interpolate when ...", InterpolateWhen.conditions);
    public Choice monoColor = new Choice("Monochrome", MonoColor.colors);
    public OnOff debugger = new OnOff("debugger");

    public boolean doLaunch = true;
    public boolean noHUD = false;
    public boolean doTrace = false;
    public short traceTrigger = 0;
    public String launchBin;

    /**
     * Keys are lower-case switch names without the dash; the default branch strips an optional
     * "no" prefix before lookup, so "-nofilter" finds "filter".
     */
    HashMap<String, OnOff> swOO = new HashMap<>(5);
    /**
     * A choice switch takes its value from the next argument, for example "-covox" followed by a
     * mode name.
     */
    HashMap<String, Choice> swChoice = new HashMap<>(7);

    public MachineConfiguration() {
        // select defaults
        Covox.select(0);
        screenSize.select(5);
        monoColor.select(MonoColor.WHITE);

        // register for parsing command line
        swOO.put("filter", filterSound);
        swOO.put("silent", noSound);
        swOO.put("faketape", fakeTape);
        swOO.put("debug", debugger);

        swChoice.put("ay", AY);
        swChoice.put("covox", Covox);
        swChoice.put("screensize", screenSize);
        swChoice.put("interpolate", interpolateWhen);
        swChoice.put("monocolor", monoColor);
    }

    public boolean parseCommandLine(String[] args)
    {
        // Returns before touching any option or doLaunch.
        if(args == null || args.length < 1)
            return false;   // all defaults, or wait for user to change them.

        int total = args.length;
        boolean skipConfigurationDialog = false;
        for(int i = 0; i < total; i++)
        {
            String cname = args[i];
            // The empty check must come first so that charAt(0) cannot throw. Words without a dash
            // are only logged, never applied.
            if(cname.isEmpty() || cname.charAt(0) != '-')
            {
                BootLog.l("Invalid command line argument: " + cname);
                continue;
            }

            switch(cname)
            {
                case "-tapeout":
                case "-wt":
                case "-writetape":
                    // The pre-increment consumes the next argument as the value. If the switch is
                    // last, the option is left unchanged but the dialog is still skipped.
                    if(++i < total)
                        writeTape = new Tape(args[i], true);
                    skipConfigurationDialog = true;
                    continue;

                case "-debug":
                    debugger.setState(true);
                    // Both -debug and -verbose set console logging, so the later one wins; "-debug
                    // -verbose" ends with the console on.
                    Log.enableConsole(false);
                    break;

                case "-log":
                    Log.setLogFile(new File("bk2010.log"));
                    break;

                case "-run":
                    skipConfigurationDialog = true;
                    break;

                case "-verbose":
                    Log.enableConsole(true);
                    break;

                case "-a":
                case "-da":
                case "-drivea":
                case "-diska":
                case "-deva":
                case "-fda":
                    if(++i < total)
                        diskA = new Disk(args[i]);
                    skipConfigurationDialog = true;
                    continue;

                case "-b":
                case "-db":
                case "-diskb":
                case "-driveb":
                case "-devb":
                case "-fdb":
                    if(++i < total)
                        diskB = new Disk(args[i]);
                    skipConfigurationDialog = true;
                    continue;

                case "-rt":
                case "-readtape":
                case "-tapein":
                    if(++i < total)
                        readTape = new Tape(args[i], true);
                    skipConfigurationDialog = true;
                    continue;

                case "-bk10":
                case "-b10":
                case "-bk0010":
                    // Indexes 0 to 3 of machine modes are picked by alias groups; the -bk11 and
                    // -bk11m spellings all select index 3.
                    machine.select(0);
                    skipConfigurationDialog = true;
                    break;
                case "-bk10d":
                case "-b10d":
                case "-bk0010d":
                    machine.select(1);
                    skipConfigurationDialog = true;
                    break;
                case "-bk10bd":
                case "-b10bd":
                case "-bk0010bd":
                    machine.select(2);
                    skipConfigurationDialog = true;
                    break;
                case "-bk11":
                case "-b11":
                case "-bk0011":
                case "-bk11m":
                case "-b11m":
                case "-bk0011m":
                    machine.select(3);
                    skipConfigurationDialog = true;
                    break;

                case "-nohud":
                    noHUD = true;
                    break;

                case "-bin":
                    // The path is stored only; it also turns off the HUD.
                    if(++i < total)
                        launchBin = args[i];
                    noHUD = true;
                    skipConfigurationDialog = true;
                    continue;

                case "-trace":
                    doTrace = true;
                    // The address is optional and parsed as unsigned octal, so "-trace 1000" gives
                    // 512. The short cast keeps the low 16 bits, so octal 200000 (65536) becomes
                    // 0.
                    if(++i < total) {
                        String strAddr = args[i];
                        try {
                            this.traceTrigger = (short)Integer.parseUnsignedInt(strAddr, 8);
                        } catch (NumberFormatException e) {
                            // When the next word is not octal, such as "-run", stepping back lets
                            // the loop parse it as its own switch.
                            i--;
                        }
                    }
                    break;

                default:
                {
                    // Explicit cases such as "-nohud" and "-debug" never reach here, but
                    // "-nodebug" does, because "debug" is in swOO.
                    String stripped = cname.substring(1).toLowerCase();
                    boolean raise = true;
                    if(stripped.startsWith("no")) {
                        raise = false;
                        stripped = stripped.substring(2);
                    }
                    OnOff oosw = swOO.get(stripped);
                    if(oosw != null) {
                        // If no on/off word follows, the switch is set from the prefix alone.
                        if(i+1 < total) {
                            // A following word is consumed only if it is a known on/off word. An
                            // off word inverts the prefix result, so "-nofilter off" leaves filter
                            // on. Any other word is left for the next pass.
                            switch (args[i+1].toLowerCase()) {
                                case "on", "yes", "true", "1" -> i++;
                                case "off", "no", "false", "0" -> { raise = !raise; i++; }
                                default -> { }
                            }
                        }
                        oosw.setState(raise);
                        skipConfigurationDialog = true;
                        continue;
                    }
                    Choice csw = swChoice.get(stripped);
                    // If the value is rejected by select, it is not consumed and is parsed next,
                    // where a word without a dash is logged as invalid. Unknown switches fall
                    // through to break and are ignored silently.
                    if(csw != null && i + 1 < total) {
                        String choice = args[i + 1];
                        if(csw.select(choice)) {
                            skipConfigurationDialog = true;
                            i++;
                        }
                        continue;
                    }
                    break;
                }
            }
        }

        // doLaunch is only ever set to true here, never cleared, so a run without effective
        // switches keeps its current value.
        if(skipConfigurationDialog)
            doLaunch = true;
        return skipConfigurationDialog;
    }

    public boolean saveToFile() {
        // machine and debugger share the "general." prefix; the other options are grouped by
        // sound, disk, tape and screen.
        machine.saveTo(configFile, "general.");

        AY.saveTo(configFile, "sound.");
        Covox.saveTo(configFile, "sound.");
        filterSound.saveTo(configFile, "sound.");
        noSound.saveTo(configFile, "sound.");
        fakeTape.saveTo(configFile, "sound.");

        diskA.saveTo(configFile, "diskA.");
        diskB.saveTo(configFile, "diskB.");

        readTape.saveTo(configFile, "readTape.");
        writeTape.saveTo(configFile, "writeTape.");

        screenSize.saveTo(configFile, "screen.");
        interpolateWhen.saveTo(configFile, "screen.");
        monoColor.saveTo(configFile, "screen.");
        debugger.saveTo(configFile, "general.");

        // Options are only staged in configFile above; the result of this single disk write is
        // what the caller gets.
        return configFile.writeToDisk();
    }

    public boolean readFromFile() {
        // On a failed read, no option is touched and all keep their current values, including any
        // set from the command line.
        if(configFile.readFromDisk() == false)
            return false;

        machine.readFrom(configFile, "general.");

        AY.readFrom(configFile, "sound.");
        Covox.readFrom(configFile, "sound.");
        filterSound.readFrom(configFile, "sound.");
        noSound.readFrom(configFile, "sound.");
        fakeTape.readFrom(configFile, "sound.");

        diskA.readFrom(configFile, "diskA.");
        diskB.readFrom(configFile, "diskB.");

        readTape.readFrom(configFile, "readTape.");
        writeTape.readFrom(configFile, "writeTape.");

        screenSize.readFrom(configFile, "screen.");
        interpolateWhen.readFrom(configFile, "screen.");
        monoColor.readFrom(configFile, "screen.");
        debugger.readFrom(configFile, "general.");

        return true;
    }
};
