/*
 * Gives the program one File type over two kinds of storage: plain filesystem paths, which may
 * start with a "<code>" drive prefix that Storages maps to a real directory, and Storage Access
 * Framework documents addressed by percent-encoded tree/document URI strings. The constructors
 * pick the mode once, normalise the path and fill path, uri or helper, and each overridden File
 * method then branches on _isSAF. Non-SAF calls go to helper when a drive code was resolved,
 * otherwise to File itself. SAF calls use DocumentsContract queries through Global.context, which
 * must be set first, and string arithmetic on the "%2F" and "%3A" separators. SAF output streams
 * buffer into a cache file and reach the document only on close.
 */
package fentenix.IO;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import fentenix.Global;
import fentenix.core.NativeCore;
import fentenix.core.RandomStringGenerator;

/**
 * File backed either by a regular path or by a Storage Access Framework document URI.
 *
 */
public class AndroidFile extends File {

    /**
     * Writes go to a plain temp file in the cache directory rather than to the document, and
     * nothing reaches the document until close runs. detachFd hands the raw descriptor number to
     * nativeCopy, after which the ParcelFileDescriptor no longer owns it.
     */
    class AndroidFileOutputStream extends FileOutputStream {
        private String  tempPath;
        private ParcelFileDescriptor pfd;
        public AndroidFileOutputStream(String tempPath,ParcelFileDescriptor pfd) throws FileNotFoundException {
            super(tempPath);
            this.pfd=pfd;
            this.tempPath=tempPath;
        }
        public void close() throws IOException {
            // Closing the temp stream first flushes every written byte to disk, so nativeCopy
            // reads the complete file.
            super.close();
            try {
                if(pfd==null) throw new IOException("Descriptor is not open");
                int copyResult=nativeCopy(pfd.detachFd(),tempPath);
                if(copyResult<0) throw new IOException("File was not copied");
            } finally {
                // Runs even when pfd is null or the copy fails, so the temp file never outlives
                // the stream.
                new File(tempPath).delete();
            }

        }
    }
    /**
     * Reads directly from the document's descriptor, and close also releases the
     * ParcelFileDescriptor that owns it.
     */
    class AndroidFileInputStream extends FileInputStream {
        private ParcelFileDescriptor pfd;
        public AndroidFileInputStream(ParcelFileDescriptor pfd) {
            super(pfd.getFileDescriptor());
            this.pfd=pfd;
        }

        public void close() throws IOException {
            super.close();
            if(pfd!=null){
                pfd.close();
            }
        }
    }
    /**
     * Decided once in the constructor; every overridden method branches on it.
     */
    private boolean _isSAF = false;
    /**
     * Null means not yet known. isDirectory caches its query result here, and the listing
     * constructor sets it from the child's MIME type.
     */
    private Boolean _isSAFDirectory = null;
    /**
     * Set only in SAF mode, parsed from path. renameTo and openOutputStream replace it with the
     * URI the provider returns.
     */
    private Uri uri;
    /**
     * In SAF mode this is the encoded document URI string; otherwise it is the resolved filesystem
     * path.
     */
    private String path;
    /**
     * Holds the "<...>" prefix including both angle brackets, or null.
     */
    private String driveCode = null;
    /**
     * Holds the text between "documents/tree/" and the first "%3A", for example "primary".
     */
    private String volumeCode = null;
    /**
     * Non-null only for a non-SAF path that came through a drive code. File's own path still holds
     * the unresolved "<code>..." string, so operations must go here instead of to super.
     */
    private File helper = null;

    /**
     * Undoes percent-encoding, so "Games%2Fa%20b.bin" becomes "Games/a b.bin".
     */
    public static String decodePath(String encodedPath) {
        return Uri.decode(encodedPath);
    }

    public AndroidFile(String pathname) {
        super(pathname);
        extractDriveCode(pathname);

        // When driveCode is null, or Storages finds nothing for it, storage stays null and
        // pathname is used as written.
        StorageInfo storage = null;
        if (driveCode != null) {
            storage = Storages.getDriveByCode(driveCode);
        }
        _isSAF = (pathname.startsWith("content://") || (storage != null && storage.isSAF));
        if (!_isSAF) {
            if (storage != null) {
                // Example: drive "<A>" stored at "/storage/x" with pathname "<A>roms" gives
                // realPath "roms"; neither side has a slash, so path becomes "/storage/x/roms".
                String realPath = pathname.substring(driveCode.length());
                if (!realPath.isEmpty() && !storage.path.endsWith("/") && !realPath.startsWith("/")) {
                    realPath = "/" + realPath;
                }
                path = storage.path + realPath;
                helper = new File(path);
            } else {
                path = pathname;
            }
        } else {
            if (storage != null) {
                String realPath = pathname.substring(driveCode.length());

                // A volume-root storage path already ends at the "%3A" separator, so a leading
                // slash would otherwise be encoded as an extra "%2F".
                if (storage.path.endsWith("%3A") && realPath.startsWith("/")) {
                    realPath = realPath.substring(1);
                }
                // Uri.encode also turns "/" into "%2F", so "Games/a.bin" is appended as
                // "Games%2Fa.bin".
                path = storage.path + Uri.encode(realPath);
            } else {
                extractVolumeCode(pathname);
                // A bare tree URI gets a document segment by repeating its last segment, e.g.
                // ".../documents/tree/primary%3AGames" becomes
                // ".../documents/tree/primary%3AGames/document/primary%3AGames".
                if (!pathname.contains("document/" + volumeCode)) {
                    int indexSlash = pathname.lastIndexOf("/");
                    pathname = pathname + "/" + "document" + pathname.substring(indexSlash);
                }
                path = pathname;
            }
            uri = Uri.parse(path);
        }
    }

    /**
     * Resolves the parent the same way as the single-string constructor, then joins the child with
     * exactly one separator: "/" for file paths, "%2F" for document URIs, none after a volume
     * root's "%3A".
     */
    public AndroidFile(String parent, String child) {
        super(parent, child);

        extractDriveCode(parent);

        StorageInfo storage = null;
        if (driveCode != null) {
            storage = Storages.getDriveByCode(driveCode);
        }
        _isSAF = (parent.startsWith("content://") || (storage != null && storage.isSAF));
        if (!_isSAF) {
            if (storage != null) {
                String realPath = parent.substring(driveCode.length());
                if (!realPath.isEmpty() && !storage.path.endsWith("/") && !realPath.startsWith("/")) {
                    realPath = "/" + realPath;
                }

                String basePath = storage.path + realPath;
                String childPart = child;
                // Example: base "/storage/x/roms" and child "a.bin" give "/storage/x/roms/a.bin";
                // a slash already on either side is not doubled.
                if (!basePath.endsWith("/") && !child.startsWith("/")) {
                    childPart = "/" + childPart;
                }

                path = basePath + childPart;
                helper = new File(path);
            } else {
                // Uses the path File itself joined from parent and child in super(parent, child).
                path = getPath();
            }
        } else {
            if (storage != null) {
                String realPath = parent.substring(driveCode.length());

                if (storage.path.endsWith("%3A") && realPath.startsWith("/")) {
                    realPath = realPath.substring(1);
                }

                String basePath = storage.path + Uri.encode(realPath);
                String separator = "";
                // A child with a leading "/" skips the separator, but Uri.encode turns that slash
                // into "%2F", so exactly one separator still appears.
                if (!basePath.endsWith("%2F") && !basePath.endsWith("%3A") && !child.startsWith("/")) {
                    separator = "%2F";
                }
                path = basePath + separator + Uri.encode(child);
            } else {
                extractVolumeCode(parent);
                if (!parent.contains("document/" + volumeCode)) {
                    int indexSlash = parent.lastIndexOf("/");
                    parent = parent + "/" + "document" + parent.substring(indexSlash);
                }

                String separator = "";
                if (!parent.endsWith("%2F") && !parent.endsWith("%3A") && !child.startsWith("/")) {
                    separator = "%2F";
                }
                path = parent + separator + Uri.encode(child);
            }
            uri = Uri.parse(path);
        }
    }

    public AndroidFile(File parent, String child) {
        // For an AndroidFile parent, the overridden getAbsolutePath supplies the resolved path or
        // the document URI string, so the child inherits the parent's mode.
        this(parent.getAbsolutePath(), child);
    }

    /**
     * The parameters are swapped relative to the public (File, String) form, so the result is
     * child under directory parent. listFiles relies on this order.
     */
    private AndroidFile(String child, File parent) {
        this(parent.getAbsolutePath(), child);
    }

    public AndroidFile(URI fileUri) {
        // path and helper stay null, so the overridden File methods delegate to File itself.
        super(fileUri);
        _isSAF = false;
    }

    public AndroidFile(Uri documentUri) {
        // Applies the same document-segment normalisation as the string constructor; whether it is
        // a directory is left to be queried later.
        super(documentUri.toString());
        _isSAF = true;
        String documentPath = documentUri.toString();
        extractVolumeCode(documentPath);
        if (!documentPath.contains("document/" + volumeCode)) {
            int indexSlash = documentPath.lastIndexOf("/");
            documentPath = documentPath + "/" + "document" + documentPath.substring(indexSlash);
        }

        path = documentPath;
        uri = Uri.parse(path);
    }

    /**
     * Takes the directory flag up front, as listUri does from each row's MIME type, so isDirectory
     * needs no extra query.
     */
    public AndroidFile(Uri documentUri, boolean isDirectory) {
        super(documentUri.toString());
        _isSAF = true;
        String documentPath = documentUri.toString();
        extractVolumeCode(documentPath);
        if (!documentPath.contains("document/" + volumeCode)) {
            int indexSlash = documentPath.lastIndexOf("/");
            documentPath = documentPath + "/" + "document" + documentPath.substring(indexSlash);
        }

        path = documentPath;
        uri = Uri.parse(path);
        _isSAFDirectory = isDirectory;
    }

    public boolean isSaf() {
        return _isSAF;
    }

    // Нативное копирование временного файла в дескриптор; отрицательный результат означает ошибку.
    public native int nativeCopy(int fd, String path);


    /**
     * Example: "<SD>/roms" yields "<SD>". A path starting with "<" but lacking ">" leaves
     * driveCode null.
     */
    private void extractDriveCode(String path) {
        if (path.startsWith("<")) {
            int codeEnd = path.indexOf(">");
            if (codeEnd > -1) {
                driveCode = path.substring(0, codeEnd + 1);
            }
        }
    }

    /**
     * 15 is the length of "documents/tree/". Without a "%3A", everything after that prefix becomes
     * the volume code.
     */
    private void extractVolumeCode(String path) {
        int treeIndex = path.indexOf("documents/tree/");
        int volumeEnd = path.indexOf("%3A");

        if (volumeEnd == -1) {
            volumeCode = path.substring(treeIndex + 15);
        } else {
            volumeCode = path.substring(treeIndex + 15, volumeEnd);
        }
    }

    /**
     * In SAF mode this returns the encoded URI string, which child constructors then receive as
     * their parent.
     */
    @Override
    public String getAbsolutePath() {

        if (!_isSAF) {
            if (helper == null) {
                return super.getAbsolutePath();
            } else {
                return helper.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Strips one trailing "%2F", so a directory path written with a final separator yields a clean
     * last segment.
     */
    private String getPathWithoutLastSlash() {
        String trimmed = path;
        if (trimmed.endsWith("%2F")) {
            trimmed = trimmed.substring(0, trimmed.length() - 3);
        }
        return trimmed;
    }

    @Override
    public boolean mkdirs() {
        if (!_isSAF) {
            if (helper == null) {
                return super.mkdirs();
            } else {
                return helper.mkdirs();
            }
        }
        // An existing target returns false, just as File.mkdirs does.
        if (uriExists(Uri.parse(path))) {
            return false;
        }

        // Instances built through a drive code never ran extractVolumeCode, so it is computed here
        // before the offsets need it.
        if (volumeCode == null) extractVolumeCode(path);
        int documentIndex = path.indexOf("document/" + volumeCode);

        // Without a document segment, the offsets below cannot be located.
        if (documentIndex == -1) return false;
        int treeIndex = path.indexOf("tree/" + volumeCode);

        // The offsets count "tree/" (5) or "document/" (9), plus the volume code, plus "%3A".
        // For "...documents/tree/primary%3AGames/document/primary%3AGames%2FA%2FB",
        // rootPath is "Games", remaining is "A%2FB", and selectedPath ends at the Games document.
        String rootPath = path.substring(treeIndex + 8 + volumeCode.length(), documentIndex - 1);
        String remaining = path.substring(documentIndex + 12 + volumeCode.length() + rootPath.length() + 3);
        String selectedPath = path.substring(0, path.length() - remaining.length() - 3);

        // Each "%2F"-separated segment below the tree root is handled in order, each becoming a
        // child of the one before.
        String[] segments = remaining.split("%2F");

        for (String segment : segments) {
            try {
                // Segments that already exist are only walked past, so a partly present chain is
                // completed rather than rejected.
                if (uriExists(Uri.parse(selectedPath + "%2F" + segment))) {
                    selectedPath += "%2F" + segment;
                    continue;
                }
                Uri newDir = DocumentsContract.createDocument(resolver(), Uri.parse(selectedPath), DocumentsContract.Document.MIME_TYPE_DIR, segment);

                if (newDir != null) {
                    selectedPath += "%2F" + segment;
                } else {
                    // Directories created before a failure stay in place; the method simply
                    // reports false.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mkdir() {
        if (!_isSAF) {
            if (helper == null) {
                return super.mkdir();
            } else {
                return helper.mkdir();
            }
        }
        // Creates only the last segment, and only inside an existing parent. Example:
        // ".../primary%3AGames%2FNew" creates "New" in ".../primary%3AGames". A path with no "%2F"
        // returns false.
        String trimmed = getPathWithoutLastSlash();
        int lastSeparator = trimmed.lastIndexOf("%2F");

        if (lastSeparator == -1) return false;

        String rootPath = trimmed.substring(0, lastSeparator);
        String remaining = trimmed.substring(lastSeparator + 3);

        Uri newDir = null;

        try {
            newDir = DocumentsContract.createDocument(resolver(), Uri.parse(rootPath), DocumentsContract.Document.MIME_TYPE_DIR, remaining);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return (newDir != null);
    }

    @Override
    public boolean exists() {
        if (!_isSAF) {
            if (helper == null) {
                return super.exists();
            } else {
                return helper.exists();
            }
        }

        // A document exists when a query for its ID returns at least one row.
        return uriExists(uri);

    }

    @Override
    public boolean renameTo(File dest) {
        if (!_isSAF) {
            if (helper == null) {
                return super.renameTo(dest);
            } else {
                return helper.renameTo(dest);
            }
        }
        // In SAF mode dest must be an AndroidFile; any other File type throws ClassCastException.
        AndroidFile target = (AndroidFile) dest;

        if (dest.exists()) return false;

        String srcParent = getParent();
        String targetParent = target.getParent();
        // Same parent means a plain rename. On success, uri and path follow the provider's
        // returned URI, so later calls address the renamed document.
        if (targetParent.equals(srcParent)) {
            String newName = target.getName();
            Uri newUri = null;
            try {
                newUri = DocumentsContract.renameDocument(resolver(), getUri(), newName);
                if (newUri != null) {
                    uri = newUri;
                    path = uri.toString();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // Across parents only files are moved, and only their parent changes; the name carried by
        // dest is not applied on this path.
        if (isDirectory()) return false;

        Uri newUri = null;
        try {
            newUri = DocumentsContract.moveDocument(resolver(), uri, Uri.parse(getParent()), Uri.parse(target.getParent()));

            if (newUri != null) {
                uri = newUri;
                path = uri.toString();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean delete() {
        if (!_isSAF) {
            if (helper == null) {
                return super.delete();
            } else {
                return helper.delete();
            }
        }
        boolean result = false;
        try {
            // Provider errors are printed and reported as false.
            result = DocumentsContract.deleteDocument(resolver(), uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String[] list() {
        if (!_isSAF) {
            if (helper == null) {
                return super.list();
            } else {
                return helper.list();
            }
        }

        // Names come from getName on each child, so they are already percent-decoded.
        AndroidFile[] files = listUri(uri);
        String[] result = new String[files.length];
        for (int i = 0, n = result.length; i < n; i++) {
            result[i] = files[i].getName();
        }
        return result;

    }

    @Override
    public AndroidFile[] listFiles() {
        if (!_isSAF) {

            String[] origList;
            if (helper == null) {
                origList = super.list();
            } else {
                origList = helper.list();
            }
            // Returns null when the directory cannot be listed, matching File.list.
            if (origList == null) return null;
            AndroidFile[] result = new AndroidFile[origList.length];

            for (int i = 0, n = result.length; i < n; i++) {
                // The private (child, File) constructor joins each name onto this file's resolved
                // path, so children of a drive-code path resolve the same way.
                result[i] = new AndroidFile(origList[i], this);
            }
            return result;
        }
        // In SAF mode the result is never null; a failed query yields an empty or partial array.
        return listUri(uri);
    }

    @Override
    public boolean isDirectory() {
        if (!_isSAF) {
            if (helper == null) {
                return super.isDirectory();
            } else {
                return helper.isDirectory();
            }
        }
        // The first answer is cached, including a false caused by a failed query.
        if (_isSAFDirectory != null) return _isSAFDirectory;
        _isSAFDirectory = isSAFDirectory(uri);
        return _isSAFDirectory;
    }

    @Override
    public String getName() {
        if (!_isSAF) {
            if (helper == null) {
                return super.getName();
            } else {
                return helper.getName();
            }
        }
        // Example: ".../primary%3AGames%2Fa%20b.bin" gives "a b.bin", and a volume root ending in
        // "%3A" gives "".
        int separatorIndex = path.lastIndexOf("%2F");
        if (separatorIndex == -1) {
            separatorIndex = path.lastIndexOf("%3A");
            if (separatorIndex == -1) {
                return "";
            }
        }
        return Uri.decode(path.substring(separatorIndex + 3));
    }

    @Override
    public String getParent() {
        if (!_isSAF) {
            if (helper == null) {
                return super.getParent();
            } else {
                return helper.getParent();
            }
        }
        String trimmed = path;

        // Example: ".../primary%3AGames%2Fa.bin" gives ".../primary%3AGames", and
        // ".../primary%3AGames" gives ".../primary%3A", keeping the "%3A" so the result is still a
        // usable document URI.
        if (trimmed.endsWith("%2F")) trimmed = trimmed.substring(0, trimmed.length() - 3);
        int parentEnd = trimmed.lastIndexOf("%2F");
        if (parentEnd == -1) {
            parentEnd = trimmed.lastIndexOf("%3A");
            if (parentEnd == -1) {
                return "";
            }
            parentEnd = parentEnd + 3;
        }

        return trimmed.substring(0, parentEnd);

    }

    @Override
    public long length() {
        if (!_isSAF) {
            if (helper == null) {
                return super.length();
            } else {
                return helper.length();
            }
        }
        // Read from OpenableColumns.SIZE; it is 0 when the column is empty or the query fails.
        return fileSize();
    }

    @Override
    public boolean isFile() {
        if (!_isSAF) {
            if (helper == null) {
                return super.isFile();
            } else {
                return helper.isFile();
            }
        }
        // Everything that is not a directory counts as a file, including a document that is
        // missing.
        return isDirectory() == false;
    }

    @Override
    public boolean createNewFile() throws IOException {
        if (!_isSAF) {
            if (helper == null) {
                return super.createNewFile();
            } else {
                return helper.createNewFile();
            }
        }

        // Existence is not checked first. createDocument's FileNotFoundException propagates as the
        // declared IOException.
        Uri newFile = DocumentsContract.createDocument(resolver(), Uri.parse(getParent()), "application/octet-stream", getName());
        return (newFile != null);
    }

    @Override
    public long lastModified() {
        if (!_isSAF) {
            if (helper == null) {
                return super.lastModified();
            } else {
                return helper.lastModified();
            }
        }
        // Milliseconds since the epoch from COLUMN_LAST_MODIFIED, or 0 when unknown.
        return fileLastModified();
    }

    /**
     * Probes writability by creating a randomly named temp file inside the directory and deleting
     * it. The result reflects only whether the creation succeeded.
     */
    public boolean isDirWriteable() {
        boolean result = false;

        if (isDirectory() && exists()) {
            String cache = "mdbx_" + RandomStringGenerator.generateRandomString(5, RandomStringGenerator.Mode.ALPHANUMERIC) + ".temp";
            AndroidFile testFile = new AndroidFile(path, cache);
            try {
                result = testFile.createNewFile();
                testFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public int getFD(String mode) throws FileNotFoundException {
        // Non-SAF files return -1. For documents the descriptor is detached, so the caller owns it
        // and must close it.
        if (!_isSAF) return -1;
        ParcelFileDescriptor pfd = resolver().openFileDescriptor(uri, mode);
        return pfd.detachFd();
    }

    /**
     * Replaces the storage's path prefix with its code and decodes the rest. Example: storage path
     * ".../document/primary%3A" with code "<A>" turns ".../primary%3AGames%2Fa.bin" into
     * "<A>/Games/a.bin", since the added "%2F" supplies the slash. Without a prefix match, or when
     * the code is null, path is returned as is.
     */
    public String getRelativeHumanReadablePath(StorageInfo storage) {
        if (storage == null) return path;
        String resultPath = path;
        if (storage.code != null && path.startsWith(storage.path)) {

            String replacer = storage.code;
            if (isSaf() && storage.path.endsWith("%3A")) {
                replacer = replacer + "%2F";
            }

            resultPath = Uri.decode(path.replace(storage.path, replacer));
        }
        return resultPath;
    }

    public String getRelativeHumanReadablePath(String rootPath) {

        // Assumes path begins with rootPath; the prefix is cut by length alone.
        String subPath = path.substring(rootPath.length());

        if (isSaf()) {
            return Uri.decode(subPath);
        } else {
            // Normalised to one leading slash and no trailing slash except for "/" itself.
            // Example: root "/storage/x" and path "/storage/x/roms/" give "/roms".
            if (!subPath.startsWith("/")) {
                subPath = "/" + subPath;
            }
            if (subPath.endsWith("/") && subPath.length() > 1) {
                subPath = subPath.substring(0, subPath.length() - 1);
            }
            return subPath;
        }

    }

    public Uri getUri() {
        if (!_isSAF) {
            // From Android N on, a FileProvider content URI is returned. Its authority, the package
            // name plus ".provider", must match the provider the app declares.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return FileProvider.getUriForFile(Global.context, Global.context.getApplicationContext().getPackageName() + ".provider", this);
            } else {
                return Uri.fromFile(this);
            }
        }
        return uri;
    }

    public OutputStream openOutputStream() {
        // "rwt" opens for writing and truncates existing content.
        return openOutputStream("rwt");
    }

    public OutputStream openOutputStream(String accessMode) {
        if (!_isSAF) {
            try {
                return new FileOutputStream(getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        // A missing document is created under the text before the last "%2F", and uri switches to
        // the provider's returned URI. The result is null when there is no separator or the
        // creation fails.
        if (!uriExists(uri)) {
            try {
                int pos = path.lastIndexOf("%2F");
                if (pos == -1) {
                    return null;
                }
                String parentUri = path.substring(0, pos);
                String name = getName();
                Uri createdUri = DocumentsContract.createDocument(resolver(), Uri.parse(parentUri), "application/octet-stream", name);
                if (createdUri != null) {
                    uri = createdUri;
                } else {
                    return null;
                }
                return getUriOutputStream(uri, accessMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        try {
            return getUriOutputStream(uri, accessMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The descriptor is opened now, but the data is copied into it only when the returned stream
     * is closed; a stream that is never closed leaves the document unwritten.
     */
    private AndroidFileOutputStream getUriOutputStream(Uri uri, String accessMode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = Global.context.getContentResolver().openFileDescriptor(uri, accessMode);
        File cacheFile = new File(Global.context.getCacheDir(), UUID.randomUUID().toString());
        return new AndroidFileOutputStream(cacheFile.getAbsolutePath(),pfd);
    }


    public InputStream openInputStream() {
        if (!_isSAF) {
            try {
                return new FileInputStream(getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Returns null for a missing document or on any open failure; the returned stream closes
        // the ParcelFileDescriptor itself.
        if (!uriExists(uri)) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = Global.context.getContentResolver().openFileDescriptor(uri, "r");
            return new AndroidFileInputStream(pfd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDriveCode() {
        return driveCode;
    }


    /**
     * Loads the whole document into memory through NativeCore using a detached descriptor; non-SAF
     * files give null.
     */
    private InputStream getInputStreamFromByteArray() throws FileNotFoundException {
        int fd = getFD("r");
        if (fd == -1) return null;
        byte[] bytesArray = NativeCore.nativeGetFileBytes(fd);
        return new ByteArrayInputStream(bytesArray);
    }


    private long fileSize() {
        String result = null;
        ContentResolver cr = resolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            // A null cursor throws inside the try, so it falls to the catch and the size becomes
            // 0.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    result = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        if (result == null) {
            result = "0";
        }
        return Long.parseLong(result);
    }

    private long fileLastModified() {
        String result = null;
        ContentResolver cr = resolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null);
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    result = cursor.getString(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        if (result == null) {
            result = "0";
        }
        return Long.parseLong(result);
    }

    /**
     * Any exception, including a null cursor or a denied permission, is treated as a missing
     * document.
     */
    private boolean uriExists(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception e) {

        } finally {
            closeQuietly(cursor);
        }
        return false;
    }

    private boolean isSAFDirectory(Uri uri) {
        String result = null;

        ContentResolver cr = resolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    result = cursor.getString(0);
                }
            }

            // Only an exact MIME_TYPE_DIR match counts; a missing row, a null MIME type or an
            // exception gives false.
            if (result != null) {
                if (result.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        return false;
    }


    /**
     * Null is ignored. Runtime exceptions propagate, while checked close failures are swallowed.
     */
    private void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Depends on Global.context being set before any SAF operation runs.
     */
    private ContentResolver resolver() {
        return Global.context.getContentResolver();
    }

    private AndroidFile[] listUri(Uri uri) {
        List<AndroidFile> list = new LinkedList<>();

        // uri must be a tree-based document URI; its document ID selects which children are
        // listed.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                uri, DocumentsContract.getDocumentId(uri));


        Cursor c = null;
        try {
            c = resolver().query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);
            while (c.moveToNext()) {
                // Each child URI is built under the same tree, and its MIME type fixes the
                // directory flag, so no extra query is needed per child.
                final Uri file = DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0));
                list.add(new AndroidFile(file,c.getString(1).equals(DocumentsContract.Document.MIME_TYPE_DIR)));
            }
        } catch (Exception e) {
            // On failure the rows collected so far are still returned.
            e.printStackTrace();

        } finally {
            closeQuietly(c);
        }
        AndroidFile[] result = new AndroidFile[list.size()];
        for (int i = 0, n = result.length; i < n; i++) {
            result[i] = list.get(i);
        }


        return result;

    }
}
