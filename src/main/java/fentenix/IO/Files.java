/*
 * Copies, reads, writes, compares and deletes files through AndroidFile streams, so callers can
 * pass a plain File or an AndroidFile. Openings that fail come back as a null stream, which each
 * method turns into false or an IOException. Text is always read and written as UTF-8.
 */
package fentenix.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import fentenix.Global;

/**
 * File helpers that work for plain paths and SAF documents alike (through AndroidFile streams).
 */
public class Files {

    public static AndroidFile toAndroidFile(File file) {
        // An AndroidFile is used as it is; any other File is rebuilt from its absolute path.
        return file instanceof AndroidFile ? (AndroidFile) file : new AndroidFile(file.getAbsolutePath());
    }

    /**
     * Returns false when the source cannot be opened, the target cannot be opened, or an IO error
     * occurs during the copy.
     */
    public static boolean fileCopy(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = toAndroidFile(source).openInputStream();
            if (in == null) return false;
            out = toAndroidFile(target).openOutputStream();
            if (out == null) return false;
            byte[] buffer = new byte[8192];
            int length;
            // The loop stops when read returns -1 at end of stream; read returns 0 only for an
            // empty buffer.
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Deletes the folder with everything inside it. */
    public static boolean deleteDirectory(File dir) {
        AndroidFile folder = toAndroidFile(dir);
        AndroidFile[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, and then only the delete of the
        // folder itself is tried.
        if (files != null)
            for (AndroidFile f : files) {
                // Children go first because a folder that still has entries cannot be deleted.
                if (f.isDirectory())
                    deleteDirectory(f);
                else
                    f.delete();
            }
        return folder.delete();
    }

    /** Keeps the pictures of the collection out of the device's gallery. */
    public static void createNoMediaFile() {
        // The marker is created only when gamesRootPath has none yet; a failure is just printed.
        AndroidFile file = new AndroidFile(Global.gamesRootPath, ".nomedia");
        if (file.exists()) return;
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream in = toAndroidFile(file).openInputStream();
        if (in == null) throw new IOException("Cannot read " + file.getAbsolutePath());
        try {
            // The whole file is held in memory, so this suits small files only.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String readTextFile(File file) throws IOException {
        // The bytes are decoded as UTF-8, the same encoding writeTextFile uses.
        return new String(readBytes(file), "UTF-8");
    }

    public static void writeTextFile(File file, String text) throws IOException {
        OutputStream out = toAndroidFile(file).openOutputStream();
        if (out == null) throw new IOException("Cannot write " + file.getAbsolutePath());
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static boolean filesEquals(File file1, File file2) {
        try {
            // Compares full contents byte by byte. Any read error, including a missing file on
            // either side, gives false.
            return Arrays.equals(readBytes(file1), readBytes(file2));
        } catch (IOException e) {
            return false;
        }
    }

    /** "a.png" gives "png"; a name without a dot gives "". */
    public static String getFileExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", and ".nomedia" gives "nomedia".
        return i == -1 ? "" : fileName.substring(i + 1);
    }

    public static String getFileNameWithoutExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        // Keeps everything before the last dot, so "a.tar.gz" gives "a.tar".
        return i == -1 ? fileName : fileName.substring(0, i);
    }
}
