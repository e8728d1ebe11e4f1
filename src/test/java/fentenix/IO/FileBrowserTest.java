/*
 * Builds a small ISO 9660 image in memory and opens it in FileBrowser through AppDriver. It then
 * checks what the grid lists and how the browser moves into a folder and back. It also checks the
 * path a pick returns. iso() lays out the sectors with record(), both16() and both32(), and
 * names() reads the item names straight from the grid's adapter.
 */
package fentenix.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.GridView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrolia.magicbox.AppDriver;
import ralrolia.magicbox.R;

/** FileBrowser on a disc image: its folders and programs are listed, entered, left and picked. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * ECMA-119 stores 16-bit fields in both byte orders: little-endian at at, big-endian at at +
     * 2.
     */
    private static void both16(ByteBuffer b, int at, int v) {
        b.order(ByteOrder.LITTLE_ENDIAN).putShort(at, (short) v);
        b.order(ByteOrder.BIG_ENDIAN).putShort(at + 2, (short) v);
    }

    /**
     * The same both-order layout for 32-bit fields, with the big-endian copy 4 bytes later.
     */
    private static void both32(ByteBuffer b, int at, int v) {
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(at, v);
        b.order(ByteOrder.BIG_ENDIAN).putInt(at + 4, v);
    }

    /** An ECMA-119 directory record; returns its length. */
    private static int record(ByteBuffer b, int at, int sector, int size, boolean dir, String name) {
        byte[] id = name.equals(".") ? new byte[]{0} : name.equals("..") ? new byte[]{1} : name.getBytes(StandardCharsets.US_ASCII);
        // A record is 33 bytes plus the identifier, padded by one byte when the identifier length
        // is even so the total is even; "DATA" gives 33 + 4 + 1 = 38, "GAME.EXE;1" gives 44.
        int length = 33 + id.length + (id.length % 2 == 0 ? 1 : 0);
        b.put(at, (byte) length);
        both32(b, at + 2, sector);
        both32(b, at + 10, size);
        // Bytes 18 to 20 give the recording date a valid year, month and day.
        b.put(at + 18, (byte) 100).put(at + 19, (byte) 1).put(at + 20, (byte) 1);
        // Flag bit 2 marks a directory, and 28 holds the volume sequence number.
        b.put(at + 25, (byte) (dir ? 2 : 0));
        both16(b, at + 28, 1);
        b.put(at + 32, (byte) id.length);
        for (int i = 0; i < id.length; i++) b.put(at + 33 + i, id[i]);
        return length;
    }

    /** Root: DATA/, GAME.EXE, README.TXT; DATA: SETUP.EXE. */
    static byte[] iso() {
        // Holds 25 sectors of 2048 bytes: the primary volume descriptor at 16, the terminator at
        // 17, the root folder at 20, DATA at 21, and the file contents at 22 to 24.
        ByteBuffer b = ByteBuffer.allocate(25 * 2048);
        int p = 16 * 2048;
        byte[] spaces = new byte[2048];
        Arrays.fill(spaces, (byte) ' ');
        // Fills the system and volume identifiers, and later the volume set through application
        // identifier fields, with spaces instead of zero bytes.
        b.position(p + 8);
        b.put(spaces, 0, 72);
        b.position(p + 190);
        b.put(spaces, 0, 623);
        // Sets the four descriptor date-times, each 17 bytes of 16 digits plus a zone byte.
        for (int i = 0; i < 4; i++) b.position(p + 813 + i * 17).put("0000000000000000".getBytes(StandardCharsets.US_ASCII));
        b.put(p, (byte) 1).position(p + 1);
        b.put("CD001".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
        // Volume space size is 25 sectors, the volume set size and sequence number are 1, and the
        // block size is 2048.
        both32(b, p + 80, 25);
        both16(b, p + 120, 1);
        both16(b, p + 124, 1);
        both16(b, p + 128, 2048);
        // The descriptor's embedded root record points at sector 20.
        record(b, p + 156, 20, 2048, true, ".");
        // File structure version 1.
        b.put(p + 881, (byte) 1);
        // Type 255 ends the descriptor set.
        b.put(17 * 2048, (byte) 255).position(17 * 2048 + 1);
        b.put("CD001".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);

        int r = 20 * 2048;
        // Both "." and ".." of the root point at the root itself, sector 20.
        r += record(b, r, 20, 2048, true, ".");
        r += record(b, r, 20, 2048, true, "..");
        r += record(b, r, 21, 2048, true, "DATA");
        r += record(b, r, 22, 2, false, "GAME.EXE;1");
        record(b, r, 24, 2, false, "README.TXT;1");
        r = 21 * 2048;
        r += record(b, r, 21, 2048, true, ".");
        r += record(b, r, 20, 2048, true, "..");
        record(b, r, 23, 2, false, "SETUP.EXE;1");
        return b.array();
    }

    private static List<String> names(AppDriver d) {
        GridView grid = (GridView) d.byId(R.id.file_browser_gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            names.add(((FileBrowserItem) grid.getItemAtPosition(i)).getName());
        return names;
    }

    @Test
    public void listsTheFoldersAndProgramsInsideAnIsoImage() throws Exception {
        AppDriver d = AppDriver.launch();
        File image = new File(d.activity.getFilesDir(), "game.iso");
        Files.write(image.toPath(), iso());
        final String[] picked = new String[1];
        FileBrowser browser = new FileBrowser(d.activity, image.getAbsolutePath(), null);
        browser.setOnPickFileEvent(path -> {
            picked[0] = path;
            return true;
        });
        browser.show();
        d.idle();

        // README.TXT is in the image but not listed; only the folder and the .EXE show.
        assertEquals(Arrays.asList("DATA", "GAME.EXE"), names(d));
        d.tap("DATA");
        assertEquals(Arrays.asList("SETUP.EXE"), names(d));
        d.tap(R.id.file_browser_back);
        assertNotNull(d.byText("GAME.EXE"));
        d.tap("GAME.EXE");
        // The pick returns a path relative to the image root that starts with a slash.
        assertEquals("/GAME.EXE", picked[0]);
        // Once the handler returns true, the grid is gone, so a handled pick closes the browser.
        assertNull(d.byId(R.id.file_browser_gridview));
    }
}
