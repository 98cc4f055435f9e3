package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileLister {

    public String path;

    public FileLister() {
    }

    /**
     * Non-absolute paths fall back to the root string; when the config is disabled, path stays
     * null.
     */
    public FileLister(String path) {
        ArrayUtil.check();
        if (ConfigParser.isEnabled()) {
            this.path = MathUtil.isAbsolute(path) ?
                    (Strings.endsWithSlash(path) ?
                            path :
                            Strings.substringFrom(
                                    path,
                                    1 + path.lastIndexOf('/', path.length() - 2)
                            )
                    ) :
                    BufferPool.longToString(47L);
        }
    }

    public final Vector listFiles() {
        Vector files = BufferPool.acquireVector();
        // At the root the file system roots are listed; otherwise the directory entries are
        // sorted.
        if (Strings.sameText(path, BufferPool.longToString(47L))) {
            try {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    files.addElement(Strings.internString((String) roots.nextElement()));
                }
            } catch (Throwable t) {
                addError(files, t);
            }
        } else {
            FileConnection fc = null;
            try {
                fc = (FileConnection) RecordStores.openConnection(Strings.withPrefix(1053962, path));
                Enumeration entries = fc.list();
                while (entries.hasMoreElements()) {
                    files.addElement(Strings.internString((String) entries.nextElement()));
                }
                Task.sortAll(files);
            } catch (Throwable t) {
                addError(files, t);
            } finally {
                RecordStores.closeQuietly(fc);
                // Runs in finally, so the first entry is inserted at index 0 even when an error
                // occurred, pushing any error text down to index 1.
                files.insertElementAt(Registry.getString(201991), 0);
            }
        }
        ArrayUtil.release();
        return files;
    }

    private static void addError(Vector files, Throwable t) {
        files.insertElementAt(Strings.describe(t), 0);
    }
}
