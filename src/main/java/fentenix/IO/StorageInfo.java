package fentenix.IO;

/**
 * One storage the app can use: a folder path or a SAF tree URI, with the code ("<name>") that
 * paths can start with instead of it.
 */
public class StorageInfo {
    public String diskTitle;
    public String path;
    public String code;
    public boolean readOnly;
    public boolean isPrivate;
    public boolean isSAF;
    public boolean isRoot;
}
