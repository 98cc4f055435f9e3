/*
 * Mutable holder for a GeoPoint, which may be left null.
 */
package unnamed;

public final class LocationHolder
{
    public GeoPoint location;

    public LocationHolder(final GeoPoint coords)
    {
        location = coords;
    }

    public LocationHolder()
    {
    }
}
