package unnamed;

import java.util.Vector;

/**
 * The route drawn on the map. Points are nodes Object[]{int[]{x, y}} in metres, or
 * Object[]{int[]{x, y}, name, name2} for a named point. For drawing, the points are cut into
 * segments of SEGMENT steps with their bounding boxes; consecutive segments share their end
 * node, which is node 0 of the next one.
 */
public final class Route {

    /**
     * Steps per segment: 40 points give segments 0-16, 16-32 and 32-39, each ending on the next
     * one's first point.
     */
    private static final int SEGMENT = 16;

    // true while a route is being followed, even before it has points
    public static boolean active;
    // start and end chosen before the route is built, {x, y} in metres, or null
    public static long[] start;
    public static long[] end;
    // Object[]{Integer route point index or null, int[]{x, y} or null}
    public static Vector waypoints = new Vector();
    public static Object[] selectedWaypoint;

    private static final Vector points = new Vector();
    // Object[]{int[]{minX, maxY, maxX, minY}, Object[] nodes}, rebuilt when the point count changes
    private static Vector segments;
    /**
     * -1 forces a first build, even for an empty route.
     */
    private static int segmentedCount = -1;

    public static final boolean hasStart() {
        return start != null;
    }

    public static final boolean hasEnd() {
        return end != null;
    }

    public static final int pointCount() {
        return points.size();
    }

    /**
     * The point {x, y}, or null when the index is outside the route.
     */
    public static final int[] pointAt(int index) {
        Object[] node = nodeAt(index);
        return node == null ? null : (int[]) node[0];
    }

    /**
     * The two names of a named point, or null.
     */
    public static final String[] labelsAt(int index) {
        Object[] node = nodeAt(index);
        // Unnamed points have one element, named ones three.
        if (node == null || node.length < 3) {
            return null;
        }
        return new String[]{(String) node[1], (String) node[2]};
    }

    private static final Object[] nodeAt(int index) {
        synchronized (points) {
            if (index < 0 || index >= points.size()) {
                return null;
            }
            return (Object[]) points.elementAt(index);
        }
    }

    /**
     * The segments whose bounding box meets the given box (y grows northward).
     */
    public static final Vector segmentsIn(int minX, int maxY, int maxX, int minY) {
        Vector result = BufferPool.acquireVector();
        Vector all = buildSegments();
        for (int i = 0, n = all.size(); i < n; i++) {
            Object[] segment = (Object[]) all.elementAt(i);
            int[] box = (int[]) segment[0];
            // Boxes meet when they overlap on both axes; touching edges count.
            if (box[0] <= maxX && box[2] >= minX && box[3] <= maxY && box[1] >= minY) {
                result.addElement(segment);
            }
        }
        return result;
    }

    private static final Vector buildSegments() {
        synchronized (points) {
            int count = points.size();
            // The cache is keyed on the point count only.
            if (segments != null && segmentedCount == count) {
                return segments;
            }
            Vector built = new Vector();
            // Fewer than two points give no segments.
            for (int first = 0; first < count - 1; first += SEGMENT) {
                int last = Lists.min(first + SEGMENT, count - 1);
                Object[] nodes = new Object[last - first + 1];
                int[] box = null;
                for (int i = first; i <= last; i++) {
                    Object[] node = (Object[]) points.elementAt(i);
                    int[] p = (int[]) node[0];
                    nodes[i - first] = node;
                    if (box == null) {
                        // Box order is {minX, maxY, maxX, minY}, the same order as segmentsIn's
                        // parameters.
                        box = new int[]{p[0], p[1], p[0], p[1]};
                    } else {
                        box[0] = Lists.min(box[0], p[0]);
                        box[1] = Lists.max(box[1], p[1]);
                        box[2] = Lists.max(box[2], p[0]);
                        box[3] = Lists.min(box[3], p[1]);
                    }
                }
                built.addElement(new Object[]{box, nodes});
            }
            segments = built;
            segmentedCount = count;
            return built;
        }
    }

    /**
     * Index of the route point closest to (x, y), or -1 for an empty route.
     */
    public static final int nearestIndex(long x, long y) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = pointCount(); --i >= 0; ) {
            long d = squaredDistance(x, y, pointAt(i));
            // Scanning down with <= lets a tie go to the lowest index.
            if (d <= bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Distance from (x, y) to the route point.
     */
    public static final long distanceTo(long x, long y, int index) {
        int[] p = pointAt(index);
        if (p == null) {
            // Long.MAX_VALUE marks an index outside the route.
            return Long.MAX_VALUE;
        }
        return (long) Math.sqrt((double) squaredDistance(x, y, p));
    }

    /**
     * {distance, bearing in degrees} from (x, y) to the point after the given one (the last point
     * for the end of the route). Throws for an index outside the route.
     */
    public static final int[] bearingTo(long x, long y, int index) {
        // At the last point it measures to that point itself.
        int[] p = pointAt(index + 1 < pointCount() ? index + 1 : index);
        return new int[]{(int) Math.sqrt((double) squaredDistance(x, y, p)),
                MenuController.bearingDegrees(x, y, p[0], p[1])};
    }

    private static final long squaredDistance(long x, long y, int[] p) {
        // The differences are taken in long, so coordinates far apart do not overflow int.
        long dx = p[0] - x;
        long dy = p[1] - y;
        return dx * dx + dy * dy;
    }
}
