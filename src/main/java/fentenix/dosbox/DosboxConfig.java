/*
 * Holds one game's DOSBox settings as an XML-mapped bean and turns them into DOSBox configuration
 * text. load reads the current game's XML file into the static config field, and save writes it
 * back and clears the static modified flag; setters given an update flag also push the new value
 * to the running emulator through EmuManager. saveToFile either writes the user's own expert
 * command text or calls generateDosboxConfig, which emits fixed sections followed by an [autoexec]
 * block built by generateMainCommand or generateSetupCommand. Before anything is written,
 * replacePaths swaps storage codes of the form <name> for real paths, resolving SAF storages
 * through SAFSupport.
 */
package fentenix.dosbox;

import android.net.Uri;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.SAFSupport;
import fentenix.IO.StorageInfo;
import fentenix.IO.Storages;
import fentenix.core.CDROMItem;
import fentenix.core.EStartProgram;
import fentenix.core.EmuManager;
import fentenix.core.NativeOption;
import fentenix.logging.Log;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets Simple XML skip elements in the file that have no matching field. Every
 * element below is marked not required, so a file missing a field keeps that field's initializer
 * default.
 */
@Root(name = "config", strict = false)
public class DosboxConfig {

    @Element(name = "title", required = false)
    private String title = "";
    /**
     * data = true stores the command as CDATA, so raw configuration text containing characters
     * such as < or & survives a round trip through the XML file.
     */
    @Element(data = true, name = "command", required = false)
    private String command = "";
    @Element(name = "memorySize", required = false)
    private int memorySize = 16;
    @Element(name = "cycles", required = false)
    private int cycles = 3000;
    @Element(name = "frameskip", required = false)
    private int frameskip = 2;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Values above 64 are reported as 64 without changing the stored field. A stored 128 is
     * therefore still saved as 128, but generateDosboxConfig writes memsize=64.
     */
    public int getMemorySize() {
        if (memorySize > 64)
            return 64;
        return memorySize;
    }

    public void setMemorySize(int memorySize) {
        this.memorySize = memorySize;
    }

    public int getCycles() {
        return cycles;
    }

    /**
     * Returns "Auto" whenever the resolved performance mode is automatic, even if a cycles value
     * is stored; otherwise a stored 3000 yields "3000".
     */
    public String getCyclesInfo() {
        return isAutomaticPerformance() ? "Auto" : cycles + "";
    }

    public void setCycles(int cycles) {
        setCycles(cycles, false);
    }

    /**
     * Storing explicit cycles clears the automaticPerformance flag, which only matters to
     * getPerformance while performance is still unset. With update true, the value is also sent to
     * the running emulator through EmuManager. The static modified flag is set either way, and the
     * method returns true in every case.
     */
    public boolean setCycles(int cycles, boolean update) {
        this.cycles = cycles;
        this.automaticPerformance = false;
        if (update)
            EmuManager.setNativeOption(NativeOption.cycles, cycles, null);
        setModified(true);
        return true;
    }

    public void setFrameskip(int frameskip) {
        setFrameskip(frameskip, false);
    }

    /**
     * Works like setCycles: the value is stored, pushed to the emulator only when update is true,
     * and the shared modified flag is set regardless.
     */
    public void setFrameskip(int frameskip, boolean update) {
        this.frameskip = frameskip;
        if (update)
            EmuManager.setNativeOption(NativeOption.frameskip, frameskip, null);
        setModified(true);
    }

    public int getFrameskip() {
        return frameskip;
    }

    /**
     * The audio fields below feed the [speaker], [sblaster], [gus] and [mixer] sections. Rate and
     * block size are ignored there when automatic performance is on, which substitutes fixed lower
     * values.
     */
    @Element(name = "pcspeakerOn", required = false)
    private boolean pcspeakerOn = false;
    @Element(name = "audioRate", required = false)
    private int audioRate = 22050;
    @Element(name = "audioBlockSize", required = false)
    private int audioBlockSize = 1024;
    @Element(name = "audioPreBuffer", required = false)
    private int audioPreBuffer = 15;

    public boolean isPCspeakerOn() {
        return pcspeakerOn;
    }

    public void setPCspeakerOn(boolean pcspeakerOn) {
        this.pcspeakerOn = pcspeakerOn;
    }

    public boolean isXmsOn() {
        return xmsOn;
    }

    public void setXmsOn(boolean xmsOn) {
        this.xmsOn = xmsOn;
    }

    public boolean isEmsOn() {
        return emsOn;
    }

    public void setEmsOn(boolean emsOn) {
        this.emsOn = emsOn;
    }

    public boolean isUmbOn() {
        return umbOn;
    }

    public void setUmbOn(boolean umbOn) {
        this.umbOn = umbOn;
    }

    @Element(name = "xmsOn", required = false)
    private boolean xmsOn = true;
    @Element(name = "emsOn", required = false)
    private boolean emsOn = true;
    @Element(name = "umbOn", required = false)
    private boolean umbOn = true;

    public String getSoundBlaster() {
        return soundBlaster;
    }

    public void setSoundBlaster(String soundBlaster) {
        this.soundBlaster = soundBlaster;
    }

    @Element(name = "soundBlaster", required = false)
    private String soundBlaster = "sb16";

    /**
     * Written verbatim into the core= line of the [cpu] section.
     */
    @Element(name = "cpuCore", required = false)
    private String cpuCore = "dynamic";

    public String getCpuCore() {
        return cpuCore;
    }

    @Element(name = "core", required = false)
    public String core;

    /**
     * Consulted only by generateMainCommand. generateSetupCommand looks at cdromlist whether or
     * not this flag is set.
     */
    @Element(name = "cdrom_enabled", required = false)
    private boolean cdrom_enabled = false;
    /**
     * List order matters: both command builders take the first checked entry, unless the setup
     * path has a setupMountID to match against.
     */
    @ElementList(name = "cdromlist", required = false)
    public List<CDROMItem> cdromlist = new ArrayList<>();

    @Element(name = "driveC", required = false)
    private String driveC = "";

    public String getCore() {
        return core;
    }

    public void setCpuCore(String cpuCore) {
        this.cpuCore = cpuCore;
    }

    public boolean isCdromEnabled() {
        return cdrom_enabled;
    }

    public void setCdromEnabled(boolean cdrom_enabled) {
        this.cdrom_enabled = cdrom_enabled;
    }

    /**
     * Exactly 250 adds no -freesize option to the C: mount; any other value, such as 500, appends
     * " -freesize 500".
     */
    @Element(name = "mainProgramFreeSize", required = false)
    public int mainProgramFreeSize = 250;
    /**
     * A slash-separated path relative to drive C:. Every segment except the last becomes a cd
     * command, and the last segment is run.
     */
    @Element(name = "mainProgram", required = false)
    private String mainProgram = "";
    @Element(name = "mainProgramParams", required = false)
    public String mainProgramParams = "";

    public String getMainProgram() {
        return mainProgram;
    }

    public void setMainProgram(String mainProgram) {
        this.mainProgram = mainProgram;
    }

    /**
     * generateSetupCommand compares this against 250 rather than against its own default, so the
     * default 750 produces " -freesize 750".
     */
    @Element(name = "setupProgramFreeSize", required = false)
    public int setupProgramFreeSize = 750;

    public String getSetupProgram() {
        return setupProgram;
    }

    public void setSetupProgram(String setupProgram) {
        this.setupProgram = setupProgram;
    }

    @Element(name = "setupProgram", required = false)
    private String setupProgram = "";
    @Element(name = "setupProgramParams", required = false)
    public String setupProgramParams = "";

    public String getDriveC() {
        return driveC;
    }

    public void setDriveC(String driveC) {
        this.driveC = driveC;
    }

    /**
     * When true, saveToFile writes the free-form command text, after path replacement, instead of
     * the generated configuration.
     */
    @Element(name = "expertEnabled", required = false)
    private boolean expertEnabled = false;
    /**
     * Consulted only by getPerformance, to resolve an unset performance value.
     */
    @Element(name = "automaticPerformance", required = false)
    private boolean automaticPerformance = true;
    @Element(name = "performance", required = false)
    private PerformanceType performance = PerformanceType.unset;
    @Element(name = "unlockSaveState", required = false)
    private boolean unlockSaveState = false;

    public boolean isExpertEnabled() {
        return expertEnabled;
    }

    public void setExpertEnabled(boolean expertEnabled) {
        this.expertEnabled = expertEnabled;
    }

    public String getSetupMountID() {
        return setupMountID;
    }

    public void setSetupMountID(String setupMountID) {
        this.setupMountID = setupMountID;
    }

    /**
     * When set, generateSetupCommand mounts the CD whose id matches and switches to that CD's
     * drive letter instead of C:. When null, it falls back to the first checked CD.
     */
    @Element(name = "setupMountID", required = false)
    String setupMountID = null;

    /**
     * Goes through getPerformance, so calling it may also resolve and store an unset performance
     * value.
     */
    public boolean isAutomaticPerformance() {
        return getPerformance() == PerformanceType.automatic;
    }

    /**
     * Has an effect only while performance is still unset; once getPerformance has resolved a
     * mode, this flag is no longer read.
     */
    public void setAutomaticPerformance(boolean automaticPerformance) {
        this.automaticPerformance = automaticPerformance;
    }

    public int getAudioRate() {
        return audioRate;
    }

    public void setAudioRate(int audioRate) {
        this.audioRate = audioRate;
    }

    public int getAudioBlockSize() {
        return audioBlockSize;
    }

    public void setAudioBlockSize(int audioBlockSize) {
        this.audioBlockSize = audioBlockSize;
    }

    public int getAudioPreBuffer() {
        return audioPreBuffer;
    }

    public void setAudioPreBuffer(int audioPreBuffer) {
        this.audioPreBuffer = audioPreBuffer;
    }

    public boolean isSaveStateUnlocked() {
        return unlockSaveState;
    }

    @Element(name = "midiEnabled", required = false)
    public boolean midiEnabled = false;
    /**
     * Only mt32 and synth produce an active MIDI device; any other type writes mpu401=none even
     * when midiEnabled is true.
     */
    @Element(name = "MidiType", required = false)
    public MidiType midiType = MidiType.mt32;
    @Element(name = "midiROMPath", required = false)
    public String midiMT32ROMPath;
    @Element(name = "midiSynthROMPath", required = false)
    public String midiSynthROMPath;

    /**
     * The MT-32 tuning values below are used only when automatic performance is off. Automatic
     * mode writes fixed values of analog 0, dac 0 and prebuffer 32 instead.
     */
    @Element(name = "midiRunInThread", required = false)
    public boolean midiMT32RunInThread = true;
    @Element(name = "midiDAC", required = false)
    public int midiMT32DAC = 0;
    @Element(name = "midiAnalog", required = false)
    public int midiMT32Analog = 0;
    @Element(name = "midiPrebuffer", required = false)
    public int midiMT32Prebuffer = 32;

    /**
     * Lazily resolves an unset value from the automaticPerformance flag: true gives automatic and
     * false gives cycles_custom. The result is stored back into the field, so later calls and the
     * next save keep that choice.
     */
    public PerformanceType getPerformance() {
        if (performance == PerformanceType.unset) {
            if (automaticPerformance)
                performance = PerformanceType.automatic;
            else
                performance = PerformanceType.cycles_custom;
        }
        return performance;
    }

    public void setPerformance(PerformanceType performance) {
        this.performance = performance;
    }

    /**
     * Only the modem setting opens port 1. A modem port above 0 adds a listen port, so 5000
     * produces "serial1=modem listenport:5000".
     */
    @Element(name = "serialPort1", required = false)
    public SerialPort serialPort1 = SerialPort.disabled;
    @Element(name = "serialPort1ModemPort", required = false)
    public int serialPort1ModemPort = 0;

    @Element(name = "gusPath", required = false)
    public String gusPath;
    @Element(name = "gusEnabled", required = false)
    public boolean gusEnabled = false;

    /**
     * Has no XML annotation, so it is never saved. When true, it suppresses both ipx=true and the
     * ipxnet commands even if ipxEnabled is set.
     */
    public boolean ipxSkipped = false;
    @Element(name = "ipxAskAtStart", required = false)
    public boolean ipxAskAtStart = true;
    @Element(name = "ipxEnabled", required = false)
    public boolean ipxEnabled = false;
    /**
     * True makes the autoexec connect to ipxClientToIP:ipxClientToPort; false makes it start a
     * server on ipxServerPort.
     */
    @Element(name = "ipxClientOn", required = false)
    public boolean ipxClientOn = true;
    @Element(name = "ipxServerPort", required = false)
    public int ipxServerPort = 2000;
    @Element(name = "ipxClientToIP", required = false)
    public String ipxClientToIP = "127.0.0.1";
    @Element(name = "ipxClientToPort", required = false)
    public int ipxClientToPort = 2000;

    /**
     * Enabling this writes joysticktype=2axis, with timed taken from nativeJoystickTimed;
     * otherwise the joystick type is none.
     */
    @Element(name = "nativeJoystickEnabled", required = false)
    public boolean nativeJoystickEnabled = false;
    @Element(name = "nativeJoystickTimed", required = false)
    public boolean nativeJoystickTimed = false;

    /**
     * The flag is static, so it is shared across every DosboxConfig instance rather than kept per
     * object. setCycles and setFrameskip raise it, and only a successful save clears it.
     */
    public static boolean isModified() {
        return modified;
    }

    public static void setModified(boolean modified) {
        DosboxConfig.modified = modified;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The current game's configuration. load replaces it, and save and saveToFile read from it.
     */
    public static DosboxConfig config;
    private static boolean modified;

    /**
     * Creates the game's temp folder with a single mkdir before parsing, then replaces config with
     * the parsed file. Any failure is rethrown unchecked as a RuntimeException; because the
     * assignment never runs in that case, config keeps its previous value.
     */
    public static void load() {
        AndroidFile confFile = new AndroidFile(Global.currentGameConfigFile);
        try {
            AndroidFile workFolder = new AndroidFile(Global.currentGameTempPath);
            if (!workFolder.exists())
                workFolder.mkdir();
            config = Global.loadXml(DosboxConfig.class, confFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the whole gamesDataPath folder chain if it is missing, then writes config as XML.
     * The modified flag is cleared only after the write succeeds. Failures are printed and logged
     * in debug builds, but never thrown to the caller.
     */
    public static void save() {
        AndroidFile configFolder = new AndroidFile(Global.gamesDataPath);
        if (!configFolder.exists())
            configFolder.mkdirs();
        AndroidFile configFile = new AndroidFile(Global.currentGameConfigFile);
        try {
            Global.writeXml(config, configFile);
            setModified(false);
        } catch (Exception e) {
            e.printStackTrace();
            if (Log.DEBUG)
                Log.log("DosboxConfig save failed");
        }
    }

    /**
     * In expert mode this also sets Global.startProgram to expert as a side effect, and writes
     * nothing to the file when the command is empty. Otherwise it generates a full configuration
     * for the current Global.startProgram, with storage codes replaced. Any exception is printed
     * and swallowed.
     */
    public static void saveToFile(AndroidFile file) {
        try {
            PrintStream dosboxConfig = new PrintStream(file.openOutputStream());
            if (config.isExpertEnabled()) {
                Global.startProgram = EStartProgram.expert;
                if (!config.getCommand().equals("")) {
                    dosboxConfig.println(replacePaths(config.getCommand()));
                }
            } else {
                DosboxConfig.generateDosboxConfig(dosboxConfig, config, Global.startProgram, true);
            }
            dosboxConfig.flush();
            dosboxConfig.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every line, including the last, ends with '\n'.
     */
    private static void addLine(StringBuilder data, String line) {
        data.append(line + '\n');
    }

    private static void addLine(StringBuilder data) {
        data.append('\n');
    }

    /**
     * The whole text is assembled in one StringBuilder and printed once at the end, so
     * replacePaths sees every section, including the autoexec commands. autoPerf and boostPerf are
     * computed once and drive the choice between fixed values and the user's settings below.
     */
    public static void generateDosboxConfig(PrintStream dosboxConfig, DosboxConfig config, EStartProgram mode, boolean urisToPaths) {
        boolean autoPerf = config.isAutomaticPerformance();
        boolean boostPerf = config.getPerformance().equals(PerformanceType.cycles_max);

        StringBuilder data = new StringBuilder();
        addLine(data, "[dosbox]");
        addLine(data, "memsize=" + config.getMemorySize());
        addLine(data, "#vmemsize=2");
        addLine(data, "#vmemsizekb=0");
        addLine(data, "machine=svga_s3");

        addLine(data);
        addLine(data, "[render]");
        addLine(data, "aspect=false");
        addLine(data, "frameskip=" + config.getFrameskip());

        addLine(data);
        addLine(data, "[cpu]");
        addLine(data, "core=" + config.getCpuCore());
        addLine(data, "cputype=auto");
        // Both automatic and cycles_max modes write "cycles=max 105%". A cycles_custom mode with
        // 3000 stored writes "cycles=3000".
        if (autoPerf || boostPerf)
            addLine(data, "cycles=max 105%");
        else
            addLine(data, "cycles=" + config.getCycles());
        addLine(data, "cycleup=500");
        addLine(data, "cycledown=500");

        addLine(data);
        addLine(data, "[speaker]");
        addLine(data, "pcspeaker=" + config.isPCspeakerOn());
        // Automatic mode uses fixed lower rates here and in the other audio sections, while manual
        // mode reuses audioRate; for example, the default 22050 gives pcrate=22050.
        if (autoPerf)
            addLine(data, "pcrate=8000");
        else
            addLine(data, "pcrate=" + config.getAudioRate());
        addLine(data, "tandy=off");
        addLine(data, "tandyrate=22050");
        addLine(data, "disney=false");

        addLine(data);
        addLine(data, "[midi]");
        if (!config.midiEnabled) {
            addLine(data, "mpu401=none");
        } else {
            if (config.midiType == MidiType.mt32) {
                addLine(data, "mpu401=intelligent");
                addLine(data, "mididevice=mt32");

                // The ROM path is quoted because it may contain spaces; it can also contain a
                // storage code that replacePaths later expands.
                addLine(data, String.format("mt32.romdir=\"%s\"", config.midiMT32ROMPath));
                addLine(data, "mt32.thread=" + (config.midiMT32RunInThread ? "on" : "off"));
                if (autoPerf) {
                    addLine(data, "mt32.analog=0");
                    addLine(data, "mt32.dac=0");
                    addLine(data, "mt32.prebuffer=32");
                } else {
                    addLine(data, "mt32.analog=" + config.midiMT32Analog);
                    addLine(data, "mt32.dac=" + config.midiMT32DAC);
                    addLine(data, "mt32.prebuffer=" + config.midiMT32Prebuffer);
                }
            } else if (config.midiType == MidiType.synth) {
                addLine(data, "mpu401=intelligent");
                addLine(data, "mididevice=synth");
                addLine(data, "midiconfig=\"" + config.midiSynthROMPath + "\"");
            } else {
                addLine(data, "mpu401=none");
            }
        }

        addLine(data);
        addLine(data, "[gus]");
        addLine(data, "gus=" + (config.gusEnabled ? "true" : "false"));
        // The ultradir and gusrate lines are written only when GUS is enabled; otherwise the
        // section holds just gus=false.
        if (config.gusEnabled) {
            addLine(data, "ultradir=" + config.gusPath);
            if (autoPerf)
                addLine(data, "gusrate=16000");
            else
                addLine(data, "gusrate=" + config.getAudioRate());
        }

        addLine(data);
        addLine(data, "[sblaster]");
        addLine(data, "sbtype=" + config.getSoundBlaster());
        addLine(data, "mixer=true");
        addLine(data, "oplmode=auto");
        addLine(data, "oplemu=fast");
        if (autoPerf)
            addLine(data, "oplrate=16000");
        else
            addLine(data, "oplrate=" + config.getAudioRate());

        addLine(data);
        addLine(data, "[mixer]");
        addLine(data, "nosound=false");
        addLine(data, "prebuffer=" + config.getAudioPreBuffer());
        if (autoPerf) {
            addLine(data, "rate=16000");
            addLine(data, "blocksize=512");
        } else {
            addLine(data, "rate=" + config.getAudioRate());
            addLine(data, "blocksize=" + config.getAudioBlockSize());
        }

        addLine(data);
        addLine(data, "[ipx]");
        // The IPX line is true only when IPX is enabled and was not skipped for this session.
        addLine(data, "ipx=" + (config.ipxEnabled && !config.ipxSkipped ? "true" : false));

        addLine(data);
        addLine(data, "[serial]");
        // Only the first serial port can be configured; the other three are always written as
        // disabled.
        if (config.serialPort1 == SerialPort.modem) {
            addLine(data, "serial1=modem" +
                    (config.serialPort1ModemPort > 0 ? (" listenport:" + config.serialPort1ModemPort) : ""));
        } else {
            addLine(data, "serial1=disabled");
        }
        addLine(data, "serial2=disabled");
        addLine(data, "serial3=disabled");
        addLine(data, "serial4=disabled");

        addLine(data);
        addLine(data, "[dos]");
        addLine(data, "xms=" + config.isXmsOn());
        addLine(data, "ems=" + config.isEmsOn());
        addLine(data, "umb=" + config.isUmbOn());

        addLine(data);
        addLine(data, "[joystick]");
        if (config.nativeJoystickEnabled) {
            addLine(data, "joysticktype=2axis");
            addLine(data, "timed=" + (config.nativeJoystickTimed ? "true" : false));
        } else {
            addLine(data, "joysticktype=none");
        }

        addLine(data);
        // Only the main mode uses generateMainCommand; setup and every other mode fall through to
        // generateSetupCommand. An empty command leaves [autoexec] with no lines.
        addLine(data, "[autoexec]");
        String startCommand;
        if (mode == EStartProgram.main)
            startCommand = generateMainCommand(config);
        else
            startCommand = generateSetupCommand(config);
        if (!startCommand.equals(""))
            addLine(data, startCommand);
        // When urisToPaths is false, storage codes such as <games> reach the output unchanged.
        if (urisToPaths)
            dosboxConfig.print(replacePaths(data.toString()));
        else
            dosboxConfig.print(data.toString());
    }

    /**
     * Each storage whose code is non-empty and wrapped in angle brackets has every occurrence of
     * that code replaced by its path. For SAF storages, the stored path is a content URI, which is
     * converted to a full filesystem path first. With a storage coded <games> at /sdcard/games,
     * "<games>/MidiROM" becomes "/sdcard/games/MidiROM".
     */
    private static String replacePaths(String result) {
        for (StorageInfo storage : Storages.getStorages()) {
            if (storage.code == null || storage.code.isEmpty())
                continue;
            if (!storage.code.startsWith("<") || !storage.code.endsWith(">"))
                continue;
            if (storage.isSAF)
                result = result.replace(storage.code, SAFSupport.getFullPath(Uri.parse(storage.path)));
            else
                result = result.replace(storage.code, storage.path);
        }
        return result;
    }

    /**
     * Builds the autoexec lines in a fixed order: optional IPX networking, the C: mount, an
     * optional CD mount, then a switch to C:, the cd commands and the program itself.
     */
    public static String generateMainCommand(DosboxConfig config) {
        StringBuilder result = new StringBuilder();

        // Start IPX
        if (config.ipxEnabled && !config.ipxSkipped) {
            if (!config.ipxClientOn)
                result.append("ipxnet startserver " + config.ipxServerPort + '\n');
            else
                result.append("ipxnet connect " + config.ipxClientToIP + " " + config.ipxClientToPort + '\n');
        }

        String additionalParams;
        if (config.mainProgramFreeSize == 250)
            additionalParams = "";
        else
            additionalParams = " -freesize " + config.mainProgramFreeSize;
        result.append(String.format("mount c: \"%s\"%s\n", config.getDriveC(), additionalParams));

        // A CD is mounted only when the CD option is enabled, and only the first checked list
        // entry is used.
        if (config.isCdromEnabled()) {
            CDROMItem activeCDROM = null;
            for (CDROMItem cdrom : config.cdromlist) {
                if (cdrom.isChecked()) {
                    activeCDROM = cdrom;
                    break;
                }
            }

            if (activeCDROM != null) {
                // For an image, other list entries on the same drive letter whose source path
                // exists are appended to one imgmount. For example, active a.cue on D plus an
                // existing b.cue on D gives: imgmount D "a.cue" "b.cue" -t cdrom. A lone image
                // uses -t iso instead.
                if (activeCDROM.isMappedImage()) {
                    // further existing images on the same drive letter are mounted together
                    String otherImages = "";
                    for (CDROMItem imageItem : config.cdromlist) {
                        if (imageItem == activeCDROM || !imageItem.getDriveLetter().equals(activeCDROM.getDriveLetter()))
                            continue;
                        AndroidFile imageDir = new AndroidFile(imageItem.sourcePath);
                        if (imageDir.exists())
                            otherImages += String.format(" \"%s\"", imageItem.sourcePath);
                    }

                    result.append(String.format("imgmount %s \"%s\"%s -t %s\n",
                            activeCDROM.getDriveLetter(), activeCDROM.sourcePath, otherImages,
                            otherImages.equals("") ? "iso" : "cdrom"));
                } else
                    result.append(String.format("mount %s \"%s\" -t cdrom -label \"%s\"\n",
                            activeCDROM.getDriveLetter(), activeCDROM.sourcePath, activeCDROM.label));
            }
        }

        if (!config.getMainProgram().equals("")) {
            // This mutates the config itself, and the change persists if the config is saved
            // later. The mount line above was already built from the path without the trailing
            // slash.
            if (!config.getDriveC().endsWith("/"))
                config.setDriveC(config.getDriveC() + "/");
            result.append("c:\n"); // mount always at c

            // The parameters are trimmed, and a single leading space is added only when something
            // remains.
            String params = config.mainProgramParams == null ? "" : config.mainProgramParams.trim();
            params = params.isEmpty() ? "" : (" " + params);

            // "GAMES/DOOM/doom.exe" with params "-x" yields cd GAMES, cd DOOM, then "doom.exe -x".
            // A leading or doubled slash produces empty segments, which are skipped. A name with
            // no slash is appended without a trailing newline.
            String[] arguments = config.getMainProgram().split("/");
            if (arguments.length > 1) {
                for (int i = 0; i < arguments.length - 1; i++) {
                    if (arguments[i].trim().equals("")) // skip empty path segments
                        continue;
                    result.append(String.format("cd %s\n", arguments[i]));
                }
                result.append(arguments[arguments.length - 1] + params + '\n');
            } else {
                result.append(config.getMainProgram() + params);
            }
        } else
            result.append("c:\n"); // mount always at c

        return result.toString();
    }

    /**
     * Mirrors generateMainCommand, with four differences: CD selection ignores the cdrom_enabled
     * flag, setupMountID can pick the CD, images are always mounted alone with -t iso, and the
     * setup program line is written even when the setup program is empty.
     */
    public static String generateSetupCommand(DosboxConfig config) {
        StringBuilder result = new StringBuilder();

        // Start IPX
        if (config.ipxEnabled && !config.ipxSkipped) {
            if (!config.ipxClientOn)
                result.append("ipxnet startserver " + config.ipxServerPort + '\n');
            else
                result.append("ipxnet connect " + config.ipxClientToIP + " " + config.ipxClientToPort + '\n');
        }

        String additionalParams;
        if (config.setupProgramFreeSize == 250)
            additionalParams = "";
        else
            additionalParams = " -freesize " + config.setupProgramFreeSize;
        result.append(String.format("mount c: \"%s\"%s\n", config.getDriveC(), additionalParams));

        CDROMItem activeCDROM = null;
        // A null or empty list skips CD handling entirely and switches to C:.
        if (config.cdromlist != null && config.cdromlist.size() > 0) {
            if (config.getSetupMountID() != null) {
                for (CDROMItem cdrom : config.cdromlist) {
                    if (cdrom.getId().equals(config.getSetupMountID())) {
                        activeCDROM = cdrom;
                        break;
                    }
                }
            } else {
                // otherwise use the first checked CD, if any
                for (CDROMItem cdrom : config.cdromlist) {
                    if (cdrom.isChecked()) {
                        activeCDROM = cdrom;
                        break;
                    }
                }
            }

            if (activeCDROM != null) {
                if (activeCDROM.isMappedImage())
                    result.append(String.format("imgmount %s \"%s\" -t iso\n",
                            activeCDROM.getDriveLetter(), activeCDROM.sourcePath));
                else
                    result.append(String.format("mount %s \"%s\" -t cdrom -label \"%s\"\n",
                            activeCDROM.getDriveLetter(), activeCDROM.sourcePath, activeCDROM.label));
                // Without a setupMountID, the program runs from C:. With one, the following cd and
                // run lines execute on the chosen CD's drive letter.
                if (config.getSetupMountID() == null)
                    result.append("c:\n");
                else
                    result.append(activeCDROM.getDriveLetter() + '\n');
            } else {
                result.append("c:\n");
            }
        } else
            result.append("c:\n");

        String setupParams = config.setupProgramParams == null ? "" : config.setupProgramParams.trim();
        setupParams = setupParams.isEmpty() ? "" : (" " + setupParams);

        // Uses the same path splitting as the main program. An empty setup program splits to one
        // empty segment, so only the parameters, if any, are written.
        String[] arguments = config.getSetupProgram().split("/");
        if (arguments.length > 1) {
            for (int i = 0; i < arguments.length - 1; i++) {
                if (arguments[i].trim().equals("")) // skip empty path segments
                    continue;
                result.append(String.format("cd %s\n", arguments[i]));
            }
            result.append(arguments[arguments.length - 1] + setupParams + '\n');
        } else {
            result.append(config.getSetupProgram() + setupParams);
        }

        return result.toString();
    }

    /**
     * Returns a fixed template that depends on no config instance. Its <games> codes are left as
     * they are, because this method does not call replacePaths.
     */
    public static String generateDefaultDosboxConfig() {
        return "" +
                "[dosbox]\n" +
                "machine=svga_s3\n" +
                "memsize=16\n" +
                "#Amount of video memory in megabytes (0-8).\n" +
                "#  The maximum resolution and color depth the svga_s3 will be able to display\n" +
                "#  is determined by this value.\n" +
                " #  0: 512k (800x600  at 256 colors)\n" +
                "#  1: 1024x768  at 256 colors or 800x600  at 64k colors\n" +
                "#  2: 1600x1200 at 256 colors or 1024x768 at 64k colors or 640x480 at 16M colors\n" +
                "#  4: 1600x1200 at 64k colors or 1024x768 at 16M colors\n" +
                "#  8: up to 1600x1200 at 16M colors\n" +
                "#vmemsize=2\n" +
                "#Amount of video memory in kilobytes, in addition to vmemsize\n" +
                "#vmemsizekb=0\n" +
                "\n" +
                "[render]\n" +
                "frameskip=2\n" +
                "aspect=false\n" +
                "\n" +
                "[cpu]\n" +
                "core=dynamic\n" +
                "#valid cputypes (Jsmith SVN):\n" +
                "#  a)auto\n" +
                "#  b)386\n" +
                "#  c)486\n" +
                "#  d)pentium\n" +
                "#  e)386_prefetch\n" +
                "cputype=auto\n" +
                "cycles=3000\n" +
                "\n" +
                "[mixer]\n" +
                "androidFasterAudio=true\n" +
                "blocksize=1024\n" +
                "prebuffer=10\n" +
                "rate=22050\n" +
                "\n" +
                "[midi]\n" +
                "mpu401=none\n" +
                "#mpu401=intelligent\n" +
                "mididevice=mt32\n" +
                "mt32.romdir=<games>/MidiROM\n" +
                "mt32.thread=on\n" +
                "mt32.analog=0\n" +
                "\n" +
                "[speaker]\n" +
                "pcspeaker=true\n" +
                "pcrate=11025\n" +
                "tandy=off\n" +
                "disney=false\n" +
                "\n" +
                "[sblaster]\n" +
                "sbtype=sb2\n" +
                "sbmixer=true\n" +
                "oplmode=opl2\n" +
                "oplemu=fast\n" +
                "oplrate=22050\n" +
                "\n" +
                "[ipx]\n" +
                "ipx=false\n" +
                "\n" +
                "[serial]\n" +
                "serial1=disabled\n" +
                "serial2=disabled\n" +
                "serial3=disabled\n" +
                "serial4=disabled\n" +
                "\n" +
                "[dos]\n" +
                "xms=true\n" +
                "ems=true\n" +
                "umb=true\n" +
                "keyboardlayout=auto\n" +
                "\n" +
                "[joystick]\n" +
                "joysticktype=none\n" +
                "\n" +
                "[autoexec]\n" +
                "@Echo Off\n" +
                "mount c: <games>\n" +
                "c:\n";
    }

}
