/*
 * Checks the commands that DosboxConfig.saveToFile writes after its [autoexec] header for a
 * profile that runs DOOM.EXE from drive C, and also the cycles label. doom() sets up an
 * app-private Games folder as Global.gamesPath, so "<games>" in profile paths is written out as
 * that folder. autoexec() sets the static config and start program, saves the file and returns the
 * text after the header.
 */
package fentenix.dosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Storages;
import fentenix.core.CDROMItem;
import fentenix.core.EStartProgram;

/** The [autoexec] part of the emulator config that saveToFile writes for a game's profile. */
@RunWith(RobolectricTestRunner.class)
public class DosboxConfigTest {
    private String games;

    private DosboxConfig doom() {
        Global.context = RuntimeEnvironment.getApplication();
        games = new File(Global.context.getFilesDir(), "Games").getAbsolutePath();
        new File(games, "DOOM").mkdirs();
        Global.gamesPath = games;
        Storages.reset();
        DosboxConfig profile = new DosboxConfig();
        profile.setDriveC("<games>/DOOM");
        profile.setMainProgram("DOOM.EXE");
        return profile;
    }

    private String autoexec(DosboxConfig profile) throws Exception {
        DosboxConfig.config = profile;
        Global.startProgram = EStartProgram.main;
        File out = new File(Global.context.getFilesDir(), "dosbox.conf");
        DosboxConfig.saveToFile(new AndroidFile(out.getAbsolutePath()));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // 11 is the length of "[autoexec]\n", so the result starts on the first command line.
        return text.substring(text.indexOf("[autoexec]\n") + 11);
    }

    private static CDROMItem image(String path, boolean checked) throws Exception {
        // The path holds "<games>", so its angle brackets are escaped to keep the XML well formed.
        return new Persister().read(CDROMItem.class, "<cdrom><driveLetter>d:</driveLetter><checked>" + checked
                + "</checked><mappedImage>true</mappedImage><sourcePath>" + path.replace("<", "&lt;").replace(">", "&gt;")
                + "</sourcePath></cdrom>");
    }

    @Test
    public void theProgramsFreeSpaceAndParametersAreWritten() throws Exception {
        DosboxConfig profile = doom();
        // Expected on the mount line as " -freesize 500".
        profile.mainProgramFreeSize = 500;
        // The outer spaces are expected to be dropped: the last line reads "DOOM.EXE -warp 1".
        profile.mainProgramParams = " -warp 1 ";
        String autoexec = autoexec(profile);
        assertTrue(autoexec, autoexec.contains("/DOOM\" -freesize 500\n") && autoexec.endsWith("\nDOOM.EXE -warp 1\n"));
    }

    /** A chosen custom performance shows its cycles, whatever the old automatic flag says. */
    @Test
    public void theCyclesInfoFollowsThePerformance() {
        DosboxConfig profile = new DosboxConfig();
        assertEquals("Auto", profile.getCyclesInfo());
        profile.setPerformance(PerformanceType.cycles_custom);
        // A custom performance is expected to report 3000 cycles.
        assertEquals("3000", profile.getCyclesInfo());
    }

    @Test
    public void aCheckedCdImageIsMountedWithTheOtherExistingImagesOfItsDrive() throws Exception {
        DosboxConfig profile = doom();
        // Only CD2 exists on disk. The checked CD1 is mounted first and CD2 is added, while CD3,
        // unchecked and absent, is left out; several images are mounted together with -t cdrom.
        new File(games, "DOOM/CD2.ISO").createNewFile();
        profile.setCdromEnabled(true);
        profile.cdromlist.add(image("<games>/DOOM/CD1.ISO", true));
        profile.cdromlist.add(image("<games>/DOOM/CD2.ISO", false));
        profile.cdromlist.add(image("<games>/DOOM/CD3.ISO", false));
        assertEquals("mount c: \"" + games + "/DOOM\"\nimgmount d: \"" + games + "/DOOM/CD1.ISO\" \"" + games
                + "/DOOM/CD2.ISO\" -t cdrom\nc:\nDOOM.EXE\n", autoexec(profile));

        // A fresh profile with just one checked image, which is expected to be mounted alone with
        // -t iso.
        profile = doom();
        profile.setCdromEnabled(true);
        profile.cdromlist.add(image("<games>/DOOM/CD1.ISO", true));
        assertEquals("mount c: \"" + games + "/DOOM\"\nimgmount d: \"" + games + "/DOOM/CD1.ISO\" -t iso\nc:\nDOOM.EXE\n",
                autoexec(profile));
    }
}
