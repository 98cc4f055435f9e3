/*
 * Lists either the file system roots or the entries of one directory through the JSR-75
 * FileConnection API and returns them as a vector of interned strings. The constructor turns a
 * given path into a directory path, and listFiles picks roots or a directory by comparing that
 * path with a fixed root name. Errors become a text entry at the head of the vector rather than
 * being thrown.
 */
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
     * Without the file API, path stays null. An absolute path is kept if it ends with a slash;
     * otherwise it is cut after the last slash before its final character, so "/a/b/c" gives index
     * 5 and the prefix "/a/b/". A path that is not absolute becomes the root name.
     */
    public FileLister(String path) {
        Dispatcher.doNothing();
        if (ConfigParser.hasFileApi()) {
            this.path = Lists.isAbsolute(path) ?
                    (TileLoader.endsWithSlash(path) ?
                            path :
                            TileLoader.headIntern(
                                    path,
                                    1 + path.lastIndexOf('/', path.length() - 2)
                            )
                    ) :
                    BufferPool.buildLongName(47L);
        }
    }

    public final Vector listFiles() {
        Vector files = BufferPool.acquireVector();
        if (TileLoader.sameString(path, BufferPool.buildLongName(47L))) {
            try {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    files.addElement(TileLoader.internString((String) roots.nextElement()));
                }
            } catch (Throwable t) {
                addError(files, t);
            }
        } else {
            FileConnection fc = null;
            try {
                fc = (FileConnection) MenuController.openConnection(TileLoader.formatPrefixed(1053962, path));
                Enumeration entries = fc.list();
                while (entries.hasMoreElements()) {
                    files.addElement(TileLoader.internString((String) entries.nextElement()));
                }
                // Sorting happens before the head entry is inserted, so that entry always stays
                // first.
                Task.sortAll(files);
            } catch (Throwable t) {
                addError(files, t);
            } finally {
                MenuController.closeQuietly(fc);
                // Runs even after an error; because addError also inserts at 0, the error text
                // ends up at index 1 beneath this entry.
                files.insertElementAt(Registry.getString(201991), 0);
            }
        }
        Dispatcher.doNothing();
        return files;
    }

    /**
     * The entry is the app name concatenated with the throwable.
     */
    private static void addError(Vector files, Throwable t) {
        files.insertElementAt(TileLoader.concatObject(Registry.getAppName(), t), 0);
    }
}
