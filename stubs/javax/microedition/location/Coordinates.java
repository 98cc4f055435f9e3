/*
 * Stand-in for JSR-179 javax.microedition.location.Coordinates (no registry serves the JSR-179 API):
 * a plain latitude/longitude/altitude holder with only the members the program calls.
 */
package javax.microedition.location;

public class Coordinates {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    /**
     * Latitude and longitude are not range-checked here; JSR-179 throws IllegalArgumentException
     * for values out of range.
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
