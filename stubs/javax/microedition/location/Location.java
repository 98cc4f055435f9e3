/*
 * Stand-in for JSR-179 javax.microedition.location.Location: one fix as the provider stand-in reports it.
 */
package javax.microedition.location;

/**
 * Unlike JSR-179's Location, this stub has no getters for address info, extra info or location
 * method.
 */
public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
