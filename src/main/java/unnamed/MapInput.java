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
        // A zero move does not count as a drag.
        if (dx * dx + dy * dy > 0) {
            dragged = true;
            // The zoom is parsed back from its text form.
            int zoom = Integer.parseInt(MapState.levelText());
            // x subtracts dx so the map follows the finger; y adds dy because screen y grows down
            // and map y grows north.
            MapState.setPosition(MapState.centreX - Dispatcher.scaleFromInt(dx, zoom),
                    MapState.centreY + Dispatcher.scaleFromInt(dy, zoom));
            InputState.repaintNeeded = true;
        }
    }

    public static final void pointerReleased(int x, int y) {
        // lastX/lastY hold the press or the last hover position, not drag samples; a tap must stay
        // within 7 pixels on each axis.
        if (!dragged && Lists.abs(x - lastX) < 8 && Lists.abs(y - lastY) < 8) {
            int zoom = Integer.parseInt(MapState.levelText());
            // The tap's offset from the view centre, e.g. x 180 in a 240 wide view is 60 pixels
            // east, scaled at the current zoom.
            MapState.setPosition(MapState.centreX + Dispatcher.scaleFromInt(x - (Background.viewWidth >> 1), zoom),
                    MapState.centreY - Dispatcher.scaleFromInt(y - (Background.viewHeight >> 1), zoom));
            InputState.repaintNeeded = true;
        }
        dragged = false;
    }

    public static final void pointerMoved(int x, int y) {
        lastX = x;
        lastY = y;
    }

    /**
     * Keys on the map view, which ScrollMenu leaves in 1587 (-1 when none): 0 (right) zooms in,
     * 1 (left) zooms out, 2 (up) centres the map on the own position, 3 (menu) opens the map menu.
     */
    public static final void poll() {
        int key = Registry.getInt(1587);
        if (key < 0) {
            return;
        }
        // The key is consumed first, so each key is acted on only once.
        Registry.setInt(1587, -1);
        int zoom = Integer.parseInt(MapState.levelText());
        if (key == 0 || key == 1) {
            // setZoom clamps, so zooming past 0 or 17 stays at the limit.
            MapState.setZoom(key == 0 ? zoom + 1 : zoom - 1);
        } else if (key == 2 && Registry.isTrue(1595)) {
            MapState.setPosition(Registry.getLong(1590), Registry.getLong(1592));
        } else if (key == 3) {
            Screens.show(Screens.create(3020));
        }
    }
}
