/*
 * Exercises AndroidFile inside the Robolectric app's files folder. The tests cover joining a
 * parent and a child, creating folders, writing and reading through streams, and listing. They
 * also check relative readable paths, the null streams of missing paths, and the folder
 * writability probe. The last test resolves paths that begin with a drive code through Storages.
 * It sets Global.context and Global.gamesPath before calling Storages.reset, and only then uses
 * the <games> code.
 */
package fentenix.IO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fentenix.Global;

/** AndroidFile on plain paths and on "<code>" paths of a plain storage. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFileTest {
    /**
     * Every test builds its files under this one absolute folder.
     */
    private final String base = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();

    @Test
    public void plainPathsJoinListWriteAndReadBack() throws Exception {
        // The parent's trailing slash is not doubled, so the joined path has a single slash before
        // DOOM.
        AndroidFile dir = new AndroidFile(base + "/Games/", "DOOM");
        assertEquals(base + "/Games/DOOM", dir.getAbsolutePath());
        assertTrue(dir.mkdirs());
        AndroidFile exe = new AndroidFile(dir, "DOOM.EXE");
        try (OutputStream out = exe.openOutputStream()) {
            out.write(new byte[]{'M', 'Z'});
        }

        AndroidFile[] list = new AndroidFile(base + "/Games").listFiles();
        assertEquals(1, list.length);
        assertEquals(dir.getAbsolutePath(), list[0].getAbsolutePath());
        assertTrue(list[0].isDirectory());
        byte[] back = new byte[2];
        try (InputStream in = list[0].listFiles()[0].openInputStream()) {
            assertEquals(2, in.read(back));
        }
        assertArrayEquals(new byte[]{'M', 'Z'}, back);
        // The relative path drops the given prefix and starts with a slash, and the prefix folder
        // itself maps to "/".
        assertEquals("/DOOM/DOOM.EXE", exe.getRelativeHumanReadablePath(base + "/Games/"));
        assertEquals("/", new AndroidFile(base + "/Games/").getRelativeHumanReadablePath(base + "/Games/"));
    }

    @Test
    public void missingPathsGiveNullStreamsAndOnlyAnExistingFolderIsWritable() throws Exception {
        AndroidFile missing = new AndroidFile(base, "none/x.txt");
        assertNull(missing.openInputStream());
        // A missing parent folder makes even the output stream null, so openOutputStream does not
        // create folders.
        assertNull(missing.openOutputStream());
        assertFalse(new AndroidFile(base, "none").isDirWriteable());
        File file = new File(base, "file.txt");
        file.createNewFile();
        // An existing plain file does not count as a writable folder.
        assertFalse(new AndroidFile(file.getPath()).isDirWriteable());

        assertTrue(new AndroidFile(base).isDirWriteable());
        // The probe writes into base, and the one remaining entry is file.txt, so the probe file
        // must have been deleted again.
        assertEquals("the probe file is removed", 1, new File(base).list().length);
    }

    @Test
    public void driveCodePathsResolveToTheStoragePath() throws Exception {
        Global.context = RuntimeEnvironment.getApplication();
        Global.gamesPath = base + "/Games";
        Storages.reset();
        new File(base, "Games/DOOM").mkdirs();
        new File(base, "Games/DOOM/DOOM.EXE").createNewFile();

        // The drive code stands for the storage root, so "<games>DOOM/DOOM.EXE" maps to
        // base/Games/DOOM/DOOM.EXE with the separator supplied.
        AndroidFile exe = new AndroidFile("<games>DOOM/DOOM.EXE");
        assertEquals(base + "/Games/DOOM/DOOM.EXE", exe.getAbsolutePath());
        assertTrue(exe.isFile());
        assertEquals("<games>", exe.getDriveCode());
        // A slash right after the code, as in "<games>/DOOM", gives the same path.
        assertEquals(exe.getAbsolutePath(), new AndroidFile("<games>/DOOM", "DOOM.EXE").getAbsolutePath());
        // Made relative to the <games> drive, the path keeps the code as its prefix.
        assertEquals("<games>/DOOM/DOOM.EXE", exe.getRelativeHumanReadablePath(Storages.getDriveByCode("<games>")));

        // A document tree URI is joined by appending the name with no slash, because its encoded
        // part already ends in primary%3A.
        String root = "content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A";
        assertEquals(root + "Games", new AndroidFile(root, "Games").getAbsolutePath());
    }
}
