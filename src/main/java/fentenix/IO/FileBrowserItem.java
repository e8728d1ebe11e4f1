package fentenix.IO;

import java.io.File;

/**
 * One entry of the file browser: a file or folder, or an entry inside a disc image.
 */
public class FileBrowserItem {

    private final String name;
    private final boolean isDir;
    private final String path;
    public boolean isPictureFile;

    public FileBrowserItem(File file) {
        this(file.getName(), file.isDirectory(), file.getAbsolutePath());
        String lower = name.toLowerCase();
        isPictureFile = !isDir && (lower.endsWith(".png") || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp"));
    }

    public FileBrowserItem(String name, boolean isDir, String path) {
        this.name = name;
        this.isDir = isDir;
        this.path = path;
    }

    public boolean isDirectory() {
        return isDir;
    }

    public String getAbsolutePath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /** "/A/X" gives "/A", "/X" gives "/" (no trailing slash). */
    public String getParentDirectory() {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }
}
