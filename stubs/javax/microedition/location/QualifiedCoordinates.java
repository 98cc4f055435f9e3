/*
 * Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates: coordinates with accuracies.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    /**
     * This stub accepts any values, where JSR-179 throws IllegalArgumentException for out-of-range
     * coordinates or a negative accuracy.
     */
    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
