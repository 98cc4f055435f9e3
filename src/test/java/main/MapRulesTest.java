package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.Table;
import unnamed.Painter;
import unnamed.Dispatcher;
import unnamed.Images;
import unnamed.LruCache;
import unnamed.MapOverlay;
import unnamed.MenuController;
import unnamed.NmeaReader;

/** The map's rules: projection and scale, NMEA sentences, the tile cache, the text escapes. */
public class MapRulesTest {

    @BeforeClass
    public static void table() {
        Table.load();
    }

    @Test
    public void mercatorThereAndBackAndMetresToPixelsAtEveryZoom() {
        // The ellipsoidal Mercator y of latitude 55.75°, with the WGS 84 semi-major axis and
        // eccentricity, checked to within 2 metres.
        double phi = Math.toRadians(55.75);
        double e = 0.081819190928;
        double y = 6378137 * Math.log(Math.tan(Math.PI / 4 + phi / 2)
                * Math.pow((1 - e * Math.sin(phi)) / (1 + e * Math.sin(phi)), e / 2));
        assertEquals(y, MenuController.meridianDistance(55.75), 2);
        assertEquals(55.75, Images.latitudeDegrees(MenuController.meridianDistance(55.75)), 1e-5);
        // 37.62° × π/180 × 6378137 ≈ 4187839, the equatorial x in whole metres.
        assertEquals(4187839L, MenuController.toRadians(37.62));
        // 1.194329 m a pixel at zoom 17, twice that a step out: half the world is one tile at zoom 0
        assertEquals(1000000L, Dispatcher.scaleLong(1194329L, 17));
        // 20037508 / 128 ≈ 156543 metres a pixel at zoom 0, halved with each zoom step.
        assertEquals(128L, Dispatcher.scaleLong(20037508L, 0));
        assertEquals(256L, Dispatcher.scaleLong(20037508L, 1));
    }

    @Test
    public void nmeaFixesComeFromRmcAndGgaWithAValidFixOnly() throws Exception {
        // 5545.0000 N is 55° 45', which is 55.75°. 03737.2000 E is 37° 37.2', which is 37.62°.
        fix("$GPRMC,120000.00,A,5545.0000,N,03737.2000,E,0.0,0.0,121226,,,A*00");
        assertEquals(55.75, Painter.lat, 1e-9);
        assertEquals(37.62, Painter.lon, 1e-9);
        // a void RMC and a GGA without a fix change nothing
        fix("$GPRMC,120001.00,V,5956.0000,N,03018.6000,E,0.0,0.0,121226,,,N*00");
        fix("$GPGGA,120001.00,5956.0000,N,03018.6000,E,0,00,99.0,0.0,M,0.0,M,,*00");
        assertEquals(55.75, Painter.lat, 1e-9);
        // south and west turn the sign
        fix("$GPGGA,120002.00,3352.0000,S,15112.0000,W,1,08,1.0,20.0,M,14.0,M,,*00");
        assertEquals(-33.866666, Painter.lat, 1e-6);
        assertEquals(-151.2, Painter.lon, 1e-9);
    }

    // One sentence through a reader of its own (a reader takes one fix a second)
    private static void fix(String sentence) throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        // allocateInstance skips the constructor, so the reader starts with default field values
        // and no earlier time.
        Object reader = u.getClass().getMethod("allocateInstance", Class.class).invoke(u, NmeaReader.class);
        Method read = NmeaReader.class.getDeclaredMethod("parseSentence", String.class);
        read.setAccessible(true);
        read.invoke(reader, sentence);
    }

    @Test
    public void tileCacheDropsTheLeastRecentlyUsedTile() {
        LruCache cache = new LruCache(2);
        cache.put("a", "A");
        cache.put("b", "B");
        // Reading "a" makes it the most recently used, so adding "c" drops "b".
        assertSame("A", cache.get("a"));
        cache.put("c", "C");
        assertNull(cache.get("b"));
        assertSame("A", cache.get("a"));
        assertSame("C", cache.get("c"));
    }

    @Test
    public void unicodeEscapesKeepTheLastCharacterAfterThem() {
        // one character after an escape, and a doubled percent sign at the end, each once
        assertEquals("AB", MapOverlay.unescapeUnicode("\\u0041B"));
        assertEquals("5%", MapOverlay.unescapeUnicode("5%%"));
    }
}
