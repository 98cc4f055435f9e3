/*
 * Stand-in for the host's "file://" URLs (JSR-75 FileConnection on the folders under
 * ~/.microemulator/filesystem/): MicroEmulator's Connector.open looks up org.microemu.cldc.<scheme>.Connection,
 * and this class comes before microemu-jsr-75's own on the class path. Its connection is the host's, but
 * openOutputStream(long) writes over the file from that offset, as JSR-75 has it, where the host's cuts the
 * file there first (the map's tile cache writes its index pointers into the middle of its files).
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    // the host's root listing (FileSystemRegistryImpl) asks which file system serves: the folders
    static int getConnectionType() {
        return 0;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new FileSystemFileConnection(null, name.substring("file://".length()), null) {
            public OutputStream openOutputStream(long byteOffset) throws IOException {
                // A missing file is created here; JSR-75 throws IOException when the target does
                // not exist.
                final RandomAccessFile file = new RandomAccessFile(new File(getRoot(null), getPath() + getName()), "rw");
                file.seek(Math.min(byteOffset, file.length()));
                return new OutputStream() {
                    public void write(int b) throws IOException {
                        file.write(b);
                    }

                    public void write(byte[] b, int off, int len) throws IOException {
                        file.write(b, off, len);
                    }

                    public void close() throws IOException {
                        file.close();
                    }
                };
            }
        };
    }
}
