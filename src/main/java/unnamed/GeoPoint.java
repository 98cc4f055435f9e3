/*
 * A latitude and longitude pair in degrees with a great-circle distance in metres; the
 * four-argument constructor checks accuracy and range but stores neither.
 */
package unnamed;

public final class GeoPoint
{

    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // great-circle distance in metres (haversine)
    public final float distanceTo(final GeoPoint point)
    {
        final double lat1 = Math.toRadians(latitude), lon1 = Math.toRadians(longitude);
        final double lat2 = Math.toRadians(point.latitude);
        final double lon2 = Math.toRadians(point.longitude);
        final double deltaLat = lat1 - lat2;
        final double sinLat = Math.sin(deltaLat / 2D);
        final double sinLon = Math.sin((lon1 - lon2) / 2D);
        final double dist = 2.0D * Task.asin(Math.sqrt(sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * (sinLon * sinLon)));
        // Uses an Earth radius of 6371000 m; for example, two points one degree of latitude apart
        // come out near 111195 m.
        return (float) (dist * (double) 6371000);
    }

    public GeoPoint(double latitude, double longitude, float accuracy, float range)
    {
        this(latitude, longitude);
        validateAccuracy(accuracy);
        validateRange(range);
    }

    private static void validateAccuracy(final float accuracy)
    {
        // NaN and any non-negative value, +Infinity included, pass; negatives and -Infinity throw.
        if(!Float.isNaN(accuracy) && !(accuracy >= 0))
            throw new IllegalArgumentException();
    }

    /**
     * Throws an IllegalArgumentException if the parameter is not NaN, +Infinity or >= 0.
     */
    private static void validateRange(final float range)
    {
        if(!Float.isNaN(range) && !(range >= 0))
            throw new IllegalArgumentException();
    }
}
