/*
 * Runs DirectoryCopy on real folders under the app's files directory. Its listener records the
 * total from onStart, the last progress count and the result from onFinish. The copy helper starts
 * a run and then drains the main looper until a result arrives. The test checks a move onto an
 * existing folder and a copy from a missing source.
 */
package fentenix.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A folder moved over an existing one: progress ends at the announced total, and a failed copy says so. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryCopyTest {
    private final File base = RuntimeEnvironment.getApplication().getFilesDir();
    private int total, last;
    /**
     * Stays null until onFinish reports, which is how copy knows the run has ended.
     */
    private Integer result;

    private void copy(String source, String destination, boolean move) throws Exception {
        // Cleared first so a result from an earlier run can't end the wait early.
        result = null;
        DirectoryCopy copy = new DirectoryCopy();
        copy.setOnDirectoryCopyEventListener(new DirectoryCopy.DirectoryCopyEventListener() {
            public void onCalculate() {}
            public void onStart(int itemsTotalCount) { total = itemsTotalCount; }
            public void onProgress(int itemsCurrentCount) { last = itemsCurrentCount; }
            public void onFinishCopy() {}
            public void onFinish(int r) { result = r; }
        });
        copy.copy(new File(base, source).getPath(), new File(base, destination).getPath(), move, move);
        // Each round runs queued main-looper tasks and sleeps 10 ms. After 500 rounds, about 5
        // seconds, the loop gives up and result may still be null.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aMovedTreeEndsAtItsTotalAndAFailedCopyIsNoSuccess() throws Exception {
        new File(base, "src/sub").mkdirs();
        new File(base, "src/a").createNewFile();
        new File(base, "src/sub/b").createNewFile();
        new File(base, "dst/old").mkdirs();
        new File(base, "dst/old/c").createNewFile();

        copy("src", "dst", true);
        // 0 means success, and dst/old is gone, so the move replaces the destination instead of
        // merging into it.
        assertEquals(Integer.valueOf(0), result);
        assertTrue(new File(base, "dst/sub/b").exists());
        assertFalse(new File(base, "dst/old").exists());
        assertFalse(new File(base, "src").exists());
        assertEquals("2 files copied and deleted, 1 old file deleted", 5, total);
        // The last progress count must land exactly on the total announced at the start.
        assertEquals(total, last);

        copy("missing", "dst2", false);
        // A source that doesn't exist reports -1.
        assertEquals(Integer.valueOf(-1), result);
    }
}
