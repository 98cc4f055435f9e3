/*
 * Stand-in for JSR-179 javax.microedition.location.LocationProvider: a GPS device is not available here,
 * so this provider reports the position held in the system property "location.position"
 * ("latitude,longitude" in degrees, e.g. 55.75,37.62) to its listener once per interval. With the property
 * unset there is no device: getInstance answers null, as a phone without GPS does.
 */
package javax.microedition.location;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private Thread reporter;

    public static LocationProvider getInstance(Object criteria) throws LocationException {
        // The criteria are ignored here, unlike JSR-179, where they pick the provider.
        return System.getProperty("location.position") == null ? null : new LocationProvider();
    }

    /** Reads the position from the setting; null when it is missing or malformed. */
    static Location currentLocation() {
        String value = System.getProperty("location.position");
        int comma = value == null ? -1 : value.indexOf(',');
        if (comma < 0) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(value.substring(0, comma).trim());
            double longitude = Double.parseDouble(value.substring(comma + 1).trim());
            return new Location(new QualifiedCoordinates(latitude, longitude, 0f, 10f, 10f), 0f, 0f,
                    System.currentTimeMillis());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout,
            int maxAge) {
        if (reporter != null) {
            reporter.interrupt();
            reporter = null;
        }
        if (listener == null) {
            return;
        }
        // An interval of 0 or less means one second here; in JSR-179, 0 asks for state changes
        // only.
        final long period = interval > 0 ? interval * 1000L : 1000L;
        reporter = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Location location = currentLocation();
                    if (location == null) {
                        listener.providerStateChanged(LocationProvider.this, OUT_OF_SERVICE);
                    } else {
                        listener.locationUpdated(LocationProvider.this, location);
                    }
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        reporter.setDaemon(true);
        reporter.start();
    }
}
