package unnamed;

// Lookup of the own position record behind a progress form, as ClientSession publishes it:
// start() asks Images for the record of the current fix; result() is that record once the
// request has finished after start(), null while it runs or when it gave none.
final class Fetch {
    private static long started;

    public static final void start() {
        started = System.currentTimeMillis();
        Images.request(Registry.getClientSession(), Canvas2.latitudeText(), Canvas2.longitudeText(),
                MenuController.toRadians(Canvas2.lat), MenuController.meridianDistance(Canvas2.lon));
    }

    public static final Object result() {
        if (Images.busy || Images.jobTime < started) return null;
        return Images.job;
    }
}
