package unnamed;

/**
 * The map view: centre in Mercator metres (x east, y north), zoom index 0..17 and the bounds of
 * the screen (Registry 1429/1430 pixels) around the centre. viewChanged is raised on every change so
 * the map is painted again.
 */
public final class MapState {

    // centre x and y of the view
    public static long centreX;
    public static long centreY;
    public static boolean viewChanged;

    private static int zoom;

    public static final void setPosition(long x, long y) {
        centreX = x;
        centreY = y;
        viewChanged = true;
    }

    public static final void setCenter(long latitude, long longitude) {
        // Latitude is y and longitude is x, so the arguments swap.
        setPosition(longitude, latitude);
    }

    public static final void setZoom(int index) {
        // -2 gives 0, 25 gives 17.
        zoom = index < 0 ? 0 : index > 17 ? 17 : index;
        viewChanged = true;
    }

    /**
     * Picks the closest zoom at which a circle of this radius in metres still fits the screen.
     */
    public static final void setScale(int radius) {
        // The circle must fit the shorter side.
        int side = Lists.min(Registry.getInt(1429), Registry.getInt(1430));
        int index = 17;
        // Zoom goes down from 17 until the diameter in pixels fits; index 0 is used even when
        // nothing fits.
        while (index > 0 && Dispatcher.scaleLong(2L * radius, index) > side) {
            index--;
        }
        setZoom(index);
    }

    /**
     * True while tiles are still queued for loading.
     */
    public static final boolean isBusy() {
        return !Task.isQueueEmpty();
    }

    public static final void showRecord(MapRecord job) {
        ContactGroup.addJob(job, true);
        setPosition(job.longitude, job.latitude);
    }

    private static final long halfSpan(int pixels) {
        // Half the pixel count, rounded down: 241 gives 120.
        return Dispatcher.scaleFromInt(pixels >> 1, zoom);
    }

    public static final int left() {
        return (int) (centreX - halfSpan(Registry.getInt(1429)));
    }

    public static final int right() {
        return (int) (centreX + halfSpan(Registry.getInt(1429)));
    }

    public static final int top() {
        // Top adds because y grows north; bottom subtracts.
        return (int) (centreY + halfSpan(Registry.getInt(1430)));
    }

    public static final int bottom() {
        return (int) (centreY - halfSpan(Registry.getInt(1430)));
    }

    public static final String leftText() {
        return Images.formatLongitude(left());
    }

    public static final String rightText() {
        return Images.formatLongitude(right());
    }

    public static final String topText() {
        return Images.formatLatitude(top());
    }

    public static final String bottomText() {
        return Images.formatLatitude(bottom());
    }

    public static final String levelText() {
        // Callers parse this text back with Integer.parseInt.
        return TileLoader.internString(Integer.toString(zoom));
    }
}
