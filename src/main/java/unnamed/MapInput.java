package unnamed;

/**
 * Pointer input on the map view (appearance 6): a drag pans the map, a tap centres it on the
 * tapped point. Positions are relative to the map view.
 */
public final class MapInput {

    // Where the pointer went down or was last seen
    private static int lastX;
    private static int lastY;
    // Set once the pointer has moved far enough to count as a drag
    private static boolean dragged;

    public static final void pointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
        dragged = false;
    }

    // Moves the map centre against the drag, dx/dy pixels since the last sample
    public static final void pointerDragged(int dx, int dy) {
        if (dx * dx + dy * dy > 0) {
            dragged = true;
            int zoom = Integer.parseInt(MapState.levelText());
            MapState.setPosition(MapState.lastFirst - Dispatcher.scaleFromInt(dx, zoom),
                    MapState.lastSecond + Dispatcher.scaleFromInt(dy, zoom));
            InputState.repaintNeeded = true;
        }
    }

    public static final void pointerReleased(int x, int y) {
        if (!dragged && Lists.abs(x - lastX) < 8 && Lists.abs(y - lastY) < 8) {
            int zoom = Integer.parseInt(MapState.levelText());
            MapState.setPosition(MapState.lastFirst + Dispatcher.scaleFromInt(x - (Background.viewWidth >> 1), zoom),
                    MapState.lastSecond - Dispatcher.scaleFromInt(y - (Background.viewHeight >> 1), zoom));
            InputState.repaintNeeded = true;
        }
        dragged = false;
    }

    public static final void pointerMoved(int x, int y) {
        lastX = x;
        lastY = y;
    }
}
