/*
 * Stand-in for JSR-179 javax.microedition.location.LocationException.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    /**
     * JSR-179 also offers a no-argument constructor.
     */
    public LocationException(String message) {
        super(message);
    }
}
