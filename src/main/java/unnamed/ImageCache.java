/*
 * Caches tile images in files under a storage root taken from Registry slot 233. A table in
 * Registry slot 1403 maps each file name to a two-element slot holding an open store handle and
 * the file's first 44 header bytes. init fills that table under Dispatcher lock 2, but only when
 * the root exists and has room. getImage and storeImage then pick the first file whose header
 * covers the task's kind, zoom and tile range, and storeImage can create a new file through
 * resolveKey. Opening any handle first closes every other one, and errors become null or 0.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class ImageCache {
    /**
     * Set once the storage root exists; stays true even without space, in which case the table
     * stays empty and getImage finds nothing.
     */
    public static boolean ready;
    /**
     * True when the root has at least 4194304 bytes available; both loading headers and storing
     * images need it.
     */
    public static boolean large;
    private static boolean memoryEnabled;
    private static boolean persistentEnabled;
    private static int writeCount;
    private static int failedWrites;

    private static final Hashtable getEntries() {
        return (Hashtable) Registry.getSlot(1403);
    }

    /**
     * A fresh table replaces the old one on each call, so slots from an earlier init are dropped;
     * any exception leaves the flags as they were before this call, and the lock is still
     * released.
     */
    public static final void init() {
        if (ConfigParser.isProbed()) {
            try {
                Dispatcher.acquireLock(2);
                Registry.setSlot(1403, new Hashtable());
                boolean memoryFlag = Registry.isTrue(256);
                boolean persistFlag = Registry.isTrue(257);
                if (isEnabled()) {
                    tryLoad(Registry.getString(233), persistFlag);
                }
                // The memory flag needs only an existing root, while persistence also needs enough
                // free space.
                memoryEnabled = memoryFlag && ready;
                persistentEnabled = persistFlag && ready && large;
            } catch (Throwable th) {
            } finally {
                Dispatcher.releaseLock(2);
            }
        }
    }

    private static final void tryLoad(String path, boolean persist) {
        // With persist set, prepareStore first creates missing parent directories, so a fresh root
        // can become ready here.
        if (path != null && prepareStore(path, persist)) {
            ready = true;
            if (isLarge(path)) {
                large = true;
                loadEntries(path);
            }
        }
    }

    /**
     * Goes backwards through the names, and only files that pass loadChecked's magic check get a
     * slot; their handle starts null and is opened on first use.
     */
    private static final void loadEntries(String path) {
        Hashtable table = getEntries();
        table.clear();
        Vector names = listMatching(path);
        int size = names.size();
        while (--size >= 0) {
            // slot[0]: open store handle, slot[1]: header bytes
            Object[] slot = new Object[2];
            String name = (String) names.elementAt(size);
            byte[] data = loadChecked(TileLoader.concat(path, name));
            if (data != null) {
                slot[1] = data;
                table.put(name, slot);
            }
        }
    }

    public static final boolean isEnabled() {
        if (!Registry.isTrue(257) && !Registry.isTrue(256)) {
            return false;
        }
        return true;
    }

    public static final boolean isMemoryEnabled() {
        if (FileStore.noFailure() && memoryEnabled) {
            return true;
        }
        return false;
    }

    public static final boolean isPersistentEnabled() {
        if (FileStore.noFailure() && persistentEnabled) {
            return true;
        }
        return false;
    }

    /**
     * ready and large are kept, so getImage and storeImage still work; only a later init sets the
     * two flags again.
     */
    public static final void reset() {
        memoryEnabled = false;
        persistentEnabled = false;
    }

    public static final Image getImage(Task task) {
        try {
            if (ready) {
                return readImage(task, findEntry(task));
            }
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Tries an existing file first and creates one only when none covers the task; the result is
     * the file position of the new entry, or 0 when not ready, not large, no key, or on any
     * exception.
     */
    public static final int storeImage(Task task, byte[] data, int offset) {
        try {
            if (ready && large) {
                String key = findEntry(task);
                if (key == null) {
                    key = resolveKey(task);
                }
                if (key == null) {
                    return 0;
                }
                int written = storeEntry(task, key, data, offset);
                // writeCount counts successful writes and failedWrites counts thrown writes; neither is
                // read in this class.
                writeCount++;
                return written;
            }
            return 0;
        } catch (Throwable th) {
            failedWrites++;
            return 0;
        }
    }

    /**
     * offset is written as a length prefix and then passed as the byte count to writeBytes, the
     * same way chunk is used for zeros below.
     */
    private static final int writeRecord(FileStore store, Task task, byte[] header, byte[] data, int offset) throws IOException {
        int[] columns = parseHeader(header);
        byte minZoom = header[24];
        byte maxZoom = header[25];
        long recordPos = recordOffset(header, columns, task, minZoom);
        store.seek(recordPos, 0);
        int used = store.readInt();
        // A zero pointer means no block yet; the new block goes at the end of the file and holds
        // blockSize(min,max) bytes, e.g. zooms 11..16 give (64+256+1024+4096+16384+65536)*4 =
        // 349440 bytes.
        if (used == 0) {
            // no block yet for this record: append one and fill its index with zeros
            long start = store.size();
            store.seekTo(recordPos);
            store.writeInt((int) start);
            store.closeStreams();
            used = (int) start;
            store.seekTo(start);
            byte[] zeros = BufferPool.newBuffer(1024);
            for (int remaining = blockSize(minZoom, maxZoom); remaining != 0;) {
                int chunk = Lists.min(remaining, zeros.length);
                store.writeBytes(zeros, chunk);
                remaining -= chunk;
            }
            BufferPool.releaseBuffer(zeros);
            store.closeStreams();
        }
        // The entry slot gets the current end of the file, and the length-prefixed data is
        // appended there; writing again for the same tile appends new data and repoints the slot.
        store.seekTo((long) entryOffset(columns, task, minZoom, used));
        long end = store.size();
        store.writeInt((int) end);
        store.closeStreams();
        store.seekTo(end);
        store.writeInt(offset);
        store.writeBytes(data, offset);
        store.closeStreams();
        return (int) end;
    }

    /**
     * Opens the store on first use after closing all other handles, and caches it in slot[0] for
     * later reads and writes.
     */
    private static final Image readImage(Task task, String key) throws IOException {
        if (key == null) {
            return null;
        }
        Hashtable table = getEntries();
        Object[] slot = (Object[]) table.get(key);
        FileStore store = (FileStore) slot[0];
        if (store == null) {
            releaseHandles();
            store = MenuController.openFileStore(pathFor(key));
            slot[0] = store;
        }
        return readImage(store, task, (byte[]) slot[1]);
    }

    /**
     * Follows two pointers: the record gives the block start, then the entry gives the absolute
     * position of a length-prefixed image; a zero at either step means nothing is stored.
     */
    private static final Image readImage(FileStore store, Task task, byte[] header) throws IOException {
        int[] columns = parseHeader(header);
        byte zoom = header[24];
        long recordPos = recordOffset(header, columns, task, zoom);
        store.seek(recordPos, 0);
        int used = store.readInt();
        if (used == 0) {
            return null;
        }
        long entry = entryOffset(columns, task, zoom, used);
        // Seek mode 1 is relative to store.position, while recordOffset is sought absolutely with
        // mode 0.
        store.seek(entry - store.position, 1);
        long length = store.readInt();
        if (length == 0) {
            return null;
        }
        store.seek(length - store.position, 1);
        return store.readInto(BufferPool.newPacket(), store.readInt()).readImage();
    }

    // four little-endian ints at bytes 8..23 of the header
    private static final int[] parseHeader(byte[] header) {
        // The ints are ordered as covers reads them: 0 and 2 bound tileX, 3 and 1 bound tileY.
        return Lists.arrayOf(
                (header[8] & 255) | ((header[9] & 255) << 8) | ((header[10] & 255) << 16) | (header[11] << 24),
                (header[12] & 255) | ((header[13] & 255) << 8) | ((header[14] & 255) << 16) | (header[15] << 24),
                (header[16] & 255) | ((header[17] & 255) << 8) | ((header[18] & 255) << 16) | (header[19] << 24),
                (header[20] & 255) | ((header[21] & 255) << 8) | ((header[22] & 255) << 16) | (header[23] << 24));
    }

    private static final int headerSize(byte[] header) {
        // A 44-byte fixed part plus a 2-byte-per-char name whose length sits in byte 42, as
        // written by appendShortLE and toBytes.
        return 44 + (header[42] << 1);
    }

    /**
     * The side of a square grid grows by doubling per level, e.g. zoom 13 against a base of 11
     * gives 1 << 5 = 32, and zoom equal to the base gives 8.
     */
    private static final int tileSizeAt(int zoom, int level) {
        return 1 << (zoom - level + 3);
    }

    /**
     * zoom is the file's minimum zoom; row and col pick which base-level square holds the task's
     * tile.
     */
    private static final int recordOffset(byte[] header, int[] columns, Task task, int zoom) {
        int tileSize = tileSizeAt(task.tileZoom, zoom);
        int row = (int) (task.tileX - scaledLength(columns[0], task.tileZoom)) / tileSize;
        int col = (int) (task.tileY - scaledLength(columns[3], task.tileZoom)) / tileSize;
        // Each record is a 4-byte pointer in a grid placed just after the variable-length header:
        // a run of rowCount y blocks for each x block.
        return headerSize(header) + ((row * rowCount(columns, zoom, zoom) + col) << 2);
    }

    /**
     * Inside a block the grids for each level from the base up are stored one after another, each
     * 4 bytes per cell; e.g. base 11, tile zoom 12, dx 5, dy 3 gives 5*16+3 = 83, plus 64 for
     * level 11 = 147, times 4 = 588 bytes past used.
     */
    private static final int entryOffset(int[] columns, Task task, int zoom, int used) {
        int level = task.tileZoom;
        int tileSize = tileSizeAt(level, zoom);
        int offset = 0 + ((int) (task.tileX - scaledLength(columns[0], level)) % tileSize * tileSize + (int) (task.tileY - scaledLength(columns[3], level)) % tileSize);
        for (int l = zoom; l < level; l++) {
            int size = tileSizeAt(l, zoom);
            offset += size * size;
        }
        return (offset << 2) + used;
    }

    private static final long scaledLength(int value, int level) {
        return Dispatcher.scaleLong((long) value, level) / 128;
    }

    /**
     * Rounds up, e.g. a span of 100 with tileSize 32 gives 3 + 1 = 4 columns; rowCount does the
     * same for the y bounds.
     */
    private static final int columnCount(int[] columns, int zoom, int level) {
        int tileSize = tileSizeAt(level, zoom);
        int span = (int) (scaledLength(columns[2], level) - scaledLength(columns[0], level));
        return (span / tileSize) + (span % tileSize > 0 ? 1 : 0);
    }

    private static final int rowCount(int[] columns, int zoom, int level) {
        int tileSize = tileSizeAt(level, zoom);
        int span = (int) (scaledLength(columns[1], level) - scaledLength(columns[3], level));
        return (span / tileSize) + (span % tileSize > 0 ? 1 : 0);
    }

    /**
     * Sums 4 bytes per cell of the square grid at each level from 'from' to 'to' inclusive,
     * matching the layout entryOffset walks.
     */
    private static final int blockSize(int from, int to) {
        int total = 0;
        for (int level = from; level <= to; level++) {
            int size = tileSizeAt(level, from);
            total += (size * size) << 2;
        }
        return total;
    }

    private static final int blockCount(int[] columns, int zoom, int level) {
        return columnCount(columns, zoom, level) * rowCount(columns, zoom, level);
    }

    /**
     * Header layout: a big-endian magic int, an int whose byte 5 is kind, four bound ints, min and
     * max zoom at bytes 24 and 25, 16 zero bytes, the name length at byte 42, then the name as two
     * bytes per char. It returns path on success, or null if anything throws.
     */
    private static final String createStore(String path, int kind, int[] columns, int minZoom, int maxZoom, String name) {
        if (name == null) {
            name = path;
        }
        FileStore store = null;
        try {
            store = MenuController.openFileStore(pathFor(path));
            // A store that already exists is left untouched, and its name is still returned.
            if (!store.exists()) {
                store.create();
                PacketBuffer builder = BufferPool.newPacket().appendIntBE(1297239297).appendIntLE(1 + (kind << 8)).appendIntLE(columns[0]).appendIntLE(columns[1]).appendIntLE(columns[2]).appendIntLE(columns[3]).appendShortBE((minZoom << 8) + maxZoom).appendZeros(16).appendShortLE(name.length()).appendBytes(toBytes(name));
                store.write(builder);
                // The record table is blockCount pointers of 4 bytes each, all zero, written in
                // chunks of at most 1024 bytes.
                int remaining = blockCount(columns, minZoom, maxZoom) << 2;
                while (remaining > 0) {
                    int chunk = Lists.min(remaining, 1024);
                    store.write(builder.appendZeros(chunk));
                    remaining -= chunk;
                }
            }
        } catch (Throwable th) {
            return null;
        } finally {
            MenuController.closeQuietly(store);
        }
        return path;
    }

    private static final String keyFor(Zone zone, Task task) {
        String tag = zone.tag;
        int kind = task.kind;
        // Zone files cover zooms 11 to 16 and take their bounds from the zone itself.
        return createStore(toRecordName(tag), task.kind, zone.toIntArray(), 11, 16, zone.name);
    }

    private static final String toRecordName(String s) {
        return BufferPool.newPacket().appendLongBytes(26851621805843305L).appendAsciiRaw(s).appendUnsignedInt(12336).appendUnsignedInt(1836215598).takeString();
    }

    /**
     * Bounds are inclusive on both ends and are compared after scaling to the task's zoom.
     */
    private static final boolean covers(Task task, int kind, int[] columns, int minZoom, int maxZoom) {
        if (task.kind != kind) {
            return false;
        }
        int zoom = task.tileZoom;
        if (zoom < minZoom || zoom > maxZoom) {
            return false;
        }
        if (task.tileX < scaledLength(columns[0], zoom) || task.tileX > scaledLength(columns[2], zoom) || task.tileY < scaledLength(columns[3], zoom) || task.tileY > scaledLength(columns[1], zoom)) {
            return false;
        }
        return true;
    }

    /**
     * Writes each char low byte first, two bytes per char, so headerSize can rely on twice the
     * length.
     */
    private static final byte[] toBytes(String s) {
        int i = 0;
        int length = s.length();
        byte[] bytes = new byte[length << 1];
        for (int index = 0; index < length; index++) {
            char ch = s.charAt(index);
            bytes[i++] = (byte) ch;
            bytes[i++] = (byte) (ch >> 8);
        }
        return bytes;
    }

    /**
     * Walks backwards so that removing a name does not shift the ones still to be checked.
     */
    private static final Vector listMatching(String path) {
        String suffix = BufferPool.buildLongName(1836215598L);
        Vector names = new FileLister(path).listFiles();
        int size = names.size();
        while (--size >= 0) {
            if (!((String) names.elementAt(size)).endsWith(suffix)) {
                names.removeElementAt(size);
            }
        }
        return names;
    }

    private static final boolean exists(String path) {
        FileStore store = null;
        try {
            store = MenuController.openFileStore(path);
            return store.exists();
        } catch (Throwable th) {
            return false;
        } finally {
            MenuController.closeQuietly(store);
        }
    }

    private static final boolean prepareStore(String path, boolean persist) {
        if (persist) {
            // create every parent directory along the path
            try {
                // Directories are created for each prefix ending at a '/', starting after the
                // first one; e.g. "/root/maps/" creates "/root/" then "/root/maps/". Failures are
                // ignored, and only the final existence check decides the result.
                int slash = path.indexOf(47);
                while (true) {
                    slash++;
                    if ((slash = path.indexOf(47, slash)) <= 0) {
                        break;
                    }
                    FileStore store = null;
                    try {
                        store = MenuController.openFileStore(TileLoader.headIntern(path, slash + 1));
                        if (!store.exists()) {
                            store.mkdir();
                        }
                    } finally {
                        MenuController.closeQuietly(store);
                    }
                }
            } catch (Throwable th) {
            }
        }
        return exists(path);
    }

    private static final byte[] loadChecked(String path) {
        byte[] data;
        boolean matched;
        data = readBytes(path);
        // Compares the first four bytes, big-endian, with the magic int createStore writes, so
        // files without it are skipped.
        matched = data != null && ((data[0] << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255)) == 1297239297;
        if (!matched) {
            data = null;
        }
        return data;
    }

    private static final byte[] readBytes(String path) {
        FileStore store = null;
        try {
            store = MenuController.openFileStore(path);
            // Only the fixed 44-byte part is kept; the name that follows is never loaded, but
            // headerSize needs only its length from byte 42.
            return store.readInto(BufferPool.newPacket(), 44).toByteArray();
        } catch (Throwable th) {
            return null;
        } finally {
            MenuController.closeQuietly(store);
        }
    }

    private static final String pathFor(String path) {
        Dispatcher.doNothing();
        return TileLoader.formatPrefixed(233, path);
    }

    /**
     * Zoom 8, 4 and below, and 17 and above all give null, so storeImage stores nothing for them.
     * On success all handles are closed and the table is rebuilt from the root, so the new file
     * gets a slot before storeEntry looks it up.
     */
    private static final String resolveKey(Task task) {
        String key = null;
        int zoom = task.tileZoom;
        int kind = task.kind;
        if (zoom >= 5 && zoom <= 7) {
            key = primaryKey(kind);
        } else if (zoom >= 9 && zoom <= 10) {
            key = secondaryKey(kind);
        } else if (zoom >= 11 && zoom <= 16) {
            key = keyFromZone(task);
        }
        if (key != null) {
            String root = Registry.getString(233);
            // The open handles stored in the table are closed before reloading clears it.
            releaseHandles();
            loadEntries(root);
        }
        return key;
    }

    private static final String primaryKey(int kind) {
        return createStore(primaryPrefix(), kind, scaleFactors(), 5, 7, null);
    }

    private static final String secondaryKey(int kind) {
        return createStore(secondaryPrefix(), kind, scaleFactors(), 9, 10, null);
    }

    /**
     * Returns null when Zones.find finds no zone for the task.
     */
    private static final String keyFromZone(Task task) {
        Zone zone = Zones.find(task);
        if (zone == null) {
            return null;
        }
        return keyFor(zone, task);
    }

    private static final String primaryPrefix() {
        return BufferPool.newPacket().appendLongBytes(119165519096903L).appendUnsignedInt(12336).appendLongBytes(1836215598L).takeString();
    }

    private static final String secondaryPrefix() {
        return BufferPool.newPacket().appendLongBytes(120351046788429L).appendUnsignedInt(12336).appendLongBytes(1836215598L).takeString();
    }

    private static final int[] scaleFactors() {
        return Lists.arrayOf(-22263898, 26081001, 22263898, -26081001);
    }

    /**
     * Returns the first match in Hashtable enumeration order, which is unspecified, so overlapping
     * files may each be chosen.
     */
    private static final String findEntry(Task task) {
        Hashtable table = getEntries();
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object[] slot = (Object[]) table.get(key);
            byte[] header = (byte[]) slot[1];
            if (matches(task, header)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Reads the header as createStore laid it out: byte 5 is the kind and bytes 24 and 25 are the
     * min and max zoom.
     */
    private static final boolean matches(Task task, byte[] header) {
        int[] columns = parseHeader(header);
        byte minZoom = header[24];
        byte maxZoom = header[25];
        byte kind = header[5];
        return covers(task, kind, columns, minZoom, maxZoom);
    }

    /**
     * Nulling each slot makes the next read or write reopen its store.
     */
    public static final void releaseHandles() {
        Hashtable table = getEntries();
        Enumeration slots = table.elements();
        while (slots.hasMoreElements()) {
            Object[] slot = (Object[]) slots.nextElement();
            MenuController.closeQuietly((FileStore) slot[0]);
            slot[0] = null;
        }
    }

    /**
     * Opens the store the same way readImage does, so reads and writes share the cached handle.
     */
    private static final int storeEntry(Task task, String key, byte[] data, int offset) throws IOException {
        Hashtable table = getEntries();
        Object[] slot = (Object[]) table.get(key);
        FileStore store = (FileStore) slot[0];
        if (store == null) {
            releaseHandles();
            store = MenuController.openFileStore(pathFor(key));
            slot[0] = store;
        }
        return writeRecord(store, task, (byte[]) slot[1], data, offset);
    }

    /**
     * Any failure to open or query the store counts as not large.
     */
    private static final boolean isLarge(String path) {
        FileStore store = null;
        try {
            store = MenuController.openFileStore(path);
            return store.availableSize() >= 4194304L;
        } catch (Throwable th) {
            return false;
        } finally {
            MenuController.closeQuietly(store);
        }
    }
}
