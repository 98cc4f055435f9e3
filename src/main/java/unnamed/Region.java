package unnamed;

/**
 * The map area of the last places download: MenuController.buildCache keeps its bounds in
 * Lists.left/top/right/bottom (map units, top above bottom) and its zoom level in Lists.level.
 */
final class Region {

    /**
     * True when the point lies inside that area; before any download (level 0) nothing does.
     */
    public static final boolean contains(long latitude, long longitude) {
        if (Lists.level == 0) {
            return false;
        }
        // Min and max make the test hold whichever way round the bounds were stored; points on an
        // edge count as inside.
        long west = Math.min(Lists.left, Lists.right);
        long east = Math.max(Lists.left, Lists.right);
        long south = Math.min(Lists.bottom, Lists.top);
        long north = Math.max(Lists.bottom, Lists.top);
        return longitude >= west && longitude <= east && latitude >= south && latitude <= north;
    }
}
