/*
 * Stand-in, not part of the program: the map's HTTP services on 127.0.0.1:17091, each told apart by the
 * path piece the program's own table gives its URL.
 * - Map objects (MenuController.buildCache: packed 1901229, then the view bounds and zoom between table
 *   pieces): the places inside the bounds, as the JSON object BufferPool.sendEntries reads.
 * - Position lookup (GpsTracker.buildSession: packed 5773084): the network position of this client,
 *   the position in the system property "lookup.position" ("latitude,longitude[,accuracy m]"), as the
 *   XML GpsTracker.requestPosition reads, with a view radius twice the accuracy.
 * - Places search (PlaceSearch.query: setting 121, then the query, then the view bounds): the places whose
 *   name holds the query, inside the bounds, as the JSON list ContactGroup.parse reads.
 * - Map events (Dispatcher.fetchAndStore: setting 122): one line per place, "kind|x|y|0|name" in the
 *   program's map metres, as BufferPool.storeSubscriptions reads; the kind names the table's event icon.
 * The places are those it is started with: the system property "map.places" ("name,latitude,longitude;
 * ..."), or a few around the README's start positions.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.MenuController;
import unnamed.Registry;

public final class MapServer implements HttpHandler {

    public static final int PORT = 17091;
    // the kind of every event: the table's event icon (/i/5600.png)
    static final String EVENT_KIND = "5600";

    private static HttpServer server;
    private static final List<Object[]> places = new ArrayList<Object[]>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        places();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/", new MapServer());
        server.start();
    }

    private static synchronized void places() {
        Table.load();
        if (!places.isEmpty()) {
            return;
        }
        String given = System.getProperty("map.places",
                "square,55.7539,37.6208;bridge,55.7470,37.6270;tower,55.7520,37.6170;river,59.9390,30.3150;isle,59.9300,30.3000");
        for (String place : given.split(";")) {
            String[] p = place.split(",");
            places.add(new Object[] { p[0].trim(), Double.valueOf(p[1].trim()), Double.valueOf(p[2].trim()) });
        }
    }

    // The path piece of a table URL that follows the address
    private static String path(String url) {
        return url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String body;
        String objects = path(Registry.getString(1901229));
        String lookup = path(Registry.getString(5773084));
        String search = path(Registry.getString(121));
        String events = path(Registry.getString(122));
        if (uri.startsWith(objects)) {
            body = objects(uri.substring(objects.length()));
        } else if (uri.startsWith(lookup)) {
            body = lookup();
        } else if (uri.startsWith(events)) {
            body = events();
        } else if (uri.startsWith(search)) {
            body = search(URLDecoder.decode(uri.substring(search.length()), "UTF-8"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // left, top, right, bottom and zoom between the table's pieces
    private static String objects(String query) {
        double[] bounds = new double[4];
        int[] pieces = { 393996, 394002, 394008, 1376970 };
        int from = 0;
        for (int i = 0; i < 4; i++) {
            int to = query.indexOf(Registry.getString(pieces[i]), from);
            bounds[i] = Double.parseDouble(query.substring(from, to));
            from = to + Registry.getString(pieces[i]).length();
        }
        return objects(bounds);
    }

    /** The places within this many degrees of a position, as map objects. */
    static String near(double latitude, double longitude, double degrees) {
        places();
        return objects(new double[] { longitude - degrees, latitude + degrees, longitude + degrees, latitude - degrees });
    }

    private static String objects(double[] bounds) {
        StringBuilder json = new StringBuilder("{");
        for (Object[] place : places) {
            if (inside(place, bounds[0], bounds[1], bounds[2], bounds[3])) {
                json.append(json.length() > 1 ? "," : "").append(quote((String) place[0])).append(":{")
                        .append(field(197050, place[2])).append(',').append(field(197054, place[1])).append(',')
                        .append(field(399080, place[0])).append(',').append(field(328455, place[0])).append(',')
                        .append(field(268454, place[0])).append('}');
            }
        }
        return json.append('}').toString();
    }

    private static String lookup() {
        String[] p = System.getProperty("lookup.position", "55.7558,37.6173,1500").split(",");
        String accuracy = p.length > 2 ? p[2].trim() : "1500";
        String node = "<" + Registry.getString(202001) + " " + Registry.getString(197050) + "=\"" + p[1].trim() + "\" "
                + Registry.getString(197054) + "=\"" + p[0].trim() + "\" " + Registry.getString(726984) + "=\""
                + 2 * Integer.parseInt(accuracy) + "\" " + Registry.getString(595837) + "=\"" + accuracy + "\"/>";
        return "<r><" + Registry.getString(595846) + ">" + node + "</" + Registry.getString(595846) + "></r>";
    }

    private static String events() {
        StringBuilder lines = new StringBuilder();
        for (Object[] place : places) {
            lines.append(EVENT_KIND).append('|').append(MenuController.toRadians((Double) place[2])).append('|')
                    .append(MenuController.meridianDistance((Double) place[1])).append("|0|").append(place[0]).append('\n');
        }
        return lines.toString();
    }

    // query/left,bottom,right,top
    private static String search(String request) {
        int slash = request.lastIndexOf('/');
        String text = request.substring(0, slash).toLowerCase();
        String[] b = request.substring(slash + 1).split(",");
        StringBuilder json = new StringBuilder("[");
        for (Object[] place : places) {
            if (((String) place[0]).toLowerCase().contains(text) && inside(place, Double.parseDouble(b[0]),
                    Double.parseDouble(b[3]), Double.parseDouble(b[2]), Double.parseDouble(b[1]))) {
                json.append(json.length() > 1 ? "," : "").append('{').append(field(268454, place[0])).append(',')
                        .append(field(197050, place[2])).append(',').append(field(197054, place[1])).append('}');
            }
        }
        return json.append(']').toString();
    }

    private static boolean inside(Object[] place, double left, double top, double right, double bottom) {
        double latitude = (Double) place[1];
        double longitude = (Double) place[2];
        return longitude >= left && longitude <= right && latitude >= bottom && latitude <= top;
    }

    private static String field(int key, Object value) {
        return quote(Registry.getString(key)) + ":" + quote(String.valueOf(value));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
