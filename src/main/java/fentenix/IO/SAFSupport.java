package fentenix.IO;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

/**
 * Access to a SAF tree through its file system path, where the system still allows it.
 */
public class SAFSupport {
    public static boolean enabled = false;
    /** Set while a game runs (EmuManager). */
    public static ContentResolver resolver;

    /** Uses the picked tree through its file system path; throws when that path is not there. */
    public static void set(Uri uri) throws Exception {
        String path = getFullPath(uri);
        if (!new File(path).isDirectory())
            throw new IOException("No file system path for " + uri);
        enabled = true;
    }

    /**
     * File system path of a tree or document URI of the external storage provider, e.g.
     * ".../tree/primary%3AGames" gives "/storage/emulated/0/Games".
     */
    public static String getFullPath(Uri uri) {
        String id = uri.getPath().contains("/document/")
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        int i = id.indexOf(':');
        String volume = i == -1 ? id : id.substring(0, i);
        String relative = i == -1 ? "" : id.substring(i + 1);
        String base = volume.equals("primary")
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
        return relative.isEmpty() ? base : base + "/" + relative;
    }
}
