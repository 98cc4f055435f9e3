package unnamed;

import java.util.Vector;

/**
 * Lookup of the map zone that holds a tile, for the stored maps of zoom 11 to 16 (ImageCache).
 * A tile belongs to every zone that contains its centre; the smallest of them wins.
 */
public final class Zones {

    private static final Vector zones = new Vector();

    /**
     * The key of a tile is (kind, x, y, zoom) in 128-pixel steps; its centre is turned back into
     * metres with the zoom's scale.
     */
    public static final Zone find(Task tile) {
        // Tile x 3 gives (3 << 7) + 64 = 448, the centre of its 128-pixel step, which is then
        // scaled for the zoom.
        long x = Dispatcher.scaleFromInt((tile.tileX << 7) + 64, tile.tileZoom);
        long y = Dispatcher.scaleFromInt((tile.tileY << 7) + 64, tile.tileZoom);
        Zone best = null;
        // Held for the whole scan so the Vector cannot change between size and elementAt.
        synchronized (zones) {
            for (int i = zones.size(); --i >= 0; ) {
                Zone zone = (Zone) zones.elementAt(i);
                if (zone.contains(x, y) && (best == null || zone.isSmallerThan(best))) {
                    best = zone;
                }
            }
        }
        // Null when no zone contains the tile's centre.
        return best;
    }
}
