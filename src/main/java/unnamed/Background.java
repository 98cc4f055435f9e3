package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the map view of the map screen (appearance 6) into the clip the screen set: the 128-pixel
 * tiles around the view centre kept in MapState, then the overlays of MapOverlay.
 */
public final class Background {

    // Size of the map view at the last paint (MapInput maps taps with it)
    static int viewWidth;
    static int viewHeight;

    public static final void drawBackground(Painter canvas, int top) {
        Graphics g = canvas.graphics;
        int left = g.getClipX();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        viewWidth = w;
        viewHeight = h;
        // The zoom is parsed before translate, so a NumberFormatException here leaves the graphics
        // origin unchanged.
        int zoom = Integer.parseInt(MapState.levelText());
        // The view centre in pixels of this zoom; screen y grows the other way
        long centreX = Dispatcher.scaleLong(MapState.centreX, zoom);
        long centreY = Dispatcher.scaleLong(MapState.centreY, zoom);
        // The matching translate back is in the finally block, so the origin is restored even when
        // a layer or overlay throws.
        g.translate(left, top);
        try {
            Vector wanted = BufferPool.acquireVector();
            drawLayer(g, 1, centreX, centreY, zoom, w, h, wanted);
            if (Registry.isTrue(277)) {
                // Layer 3 is drawn over layer 1, and its keys join the same wanted vector, so the
                // loader keeps both layers.
                drawLayer(g, 3, centreX, centreY, zoom, w, h, wanted);
            }
            // The loader fetches only the tiles of the last paint
            TileLoader.setQueue(wanted);
            // The selected object first: it frees the focus of the last frame and takes it near the centre
            MapOverlay.drawSelectedIcon(g, Viewer.selected, centreX, centreY, zoom, w, h);
            MapOverlay.drawContactPlaces(g, centreX, centreY, zoom, w, h);
            MapOverlay.drawAccounts(g, centreX, centreY, zoom, w, h);
            MapOverlay.drawMarkers(g, centreX, centreY, zoom, w, h);
            MapOverlay.drawLabels(g, centreX, centreY, zoom, w, h);
            MapOverlay.drawNearby(g, centreX, centreY, zoom, w, h);
            MapOverlay.drawCentredItem(g, centreX, centreY, zoom, w, h);
            MapOverlay.drawTargetMarker(g, centreX, centreY, zoom, w, h, MapState.centreY);
            MapOverlay.drawMarkerPointer(g, centreX, centreY, zoom, w, h);
            // Without a current fix the centre is a hand-moved cursor
            MapOverlay.drawCrosshair(g, w >> 1, h >> 1, !Painter.hasRecentFix());
            // The label bubble of the object a layer focused
            MapOverlay.drawFocusBubble(g, w, h, zoom, centreX, centreY, Focus.get());
            MapOverlay.drawScaleBar(g, zoom, MapState.centreY);
            // The HUD (with the labels, setting 277; its panel with setting 230): the zone of the
            // centre tile, none until a zone is known (Zones)
            MapOverlay.drawHud(g, Zones.find(new Task(1, (int) tileOf(centreX), (int) tileOf(centreY), zoom)));
            MapOverlay.drawStatusBadge(g, w);
            // The busy text of the running network jobs (slot 1402)
            MenuController.paintTooltip(g);
        } finally {
            g.translate(-left, -top);
        }
    }

    // Draws the tiles of one layer that meet the view and adds their keys to wanted
    private static void drawLayer(Graphics g, int kind, long centreX, long centreY, int zoom, int w, int h, Vector wanted) {
        // For example, centreX 300 and w 240 span pixels 180 to 420, which are tiles 1 to 3.
        long firstX = tileOf(centreX - (w >> 1));
        long lastX = tileOf(centreX + (w >> 1));
        long firstY = tileOf(centreY - (h >> 1));
        long lastY = tileOf(centreY + (h >> 1));
        for (long ty = firstY; ty <= lastY; ty++) {
            for (long tx = firstX; tx <= lastX; tx++) {
                Task key = new Task(kind, (int) tx, (int) ty, zoom);
                wanted.addElement(key);
                Image tile = TileLoader.getImage(key);
                if (tile != null) {
                    // Tile rows count upward, so a tile's top edge is row ty + 1. For example, h
                    // 320, centreY 300 and ty 2 give y = 160 + 300 - 384 = 76.
                    g.drawImage(tile, (int) ((w >> 1) + (tx << 7) - centreX), (int) ((h >> 1) + centreY - ((ty + 1) << 7)),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Index of the 128-pixel tile holding a pixel coordinate (the shift rounds down below zero too)
    private static long tileOf(long pixel) {
        return pixel >> 7;
    }
}
