/*
 * Stand-in, not part of the program: the map tile server that GpsTracker.loadImage reaches over one
 * kept-alive socket (setting 120, 127.0.0.1:17090). Each request is the program's own request
 * text (GpsTracker.buildRequest: table pieces around the tile key of Task.getKey); the reply is
 * an HTTP/1.1 status line, the length header named by the table (packed 1053614) and a PNG drawn
 * for the requested kind, x, y and zoom, so that neighbouring tiles differ. The socket stays open
 * for the next request. A tile outside the world (the 2^zoom tiles each side of the equator and the
 * zero meridian, at 1.194329 m/px at zoom 17) is answered 404 with an empty body.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import unnamed.Registry;
import unnamed.Task;

public final class TileServer implements Runnable {

    public static final int PORT = 17090;

    private static ServerSocket server;
    // Tiles served since the start, for a look at what was fetched
    public static volatile int served;

    private final Socket socket;

    private TileServer(Socket socket) {
        this.socket = socket;
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Table.load();
        server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        new Thread(new TileServer(server.accept())).start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops listening, so that the program must take its tiles from its caches. */
    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    public void run() {
        String head = Registry.getString(2233787);
        String middle = Registry.getString(3872128);
        String end = Registry.getString(7017949);
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder request = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                request.append((char) b);
                if (request.length() >= end.length() && request.lastIndexOf(end) == request.length() - end.length()) {
                    // Only the tile key between the table's pieces is read. The method and any
                    // headers are never checked, whereas an HTTP/1.1 server parses them.
                    int from = request.indexOf(head) + head.length();
                    answer(request.substring(from, request.indexOf(middle, from)), out);
                    request.setLength(0);
                }
            }
        } catch (Exception e) {
            // the program closed the socket
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // The key holds x, y and zoom as decimal numbers, in this order; the kind is the one whose key
    // the program's Task makes from them
    private static void answer(String key, OutputStream out) throws IOException {
        Matcher m = Pattern.compile("-?\\d+").matcher(key);
        int[] n = new int[3];
        for (int i = 0; i < 3 && m.find(); i++) {
            n[i] = Integer.parseInt(m.group());
        }
        int kind = key.equals(new Task(3, n[0], n[1], n[2]).getKey()) ? 3 : 1;
        int half = 1 << Math.max(0, Math.min(n[2], 17));
        boolean world = n[0] >= -half && n[0] < half && n[1] >= -half && n[1] < half;
        byte[] body = world ? draw(kind, n[0], n[1], n[2]) : new byte[0];
        String header = (!world ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n")
                + Registry.getString(1053614) + body.length + "\r\n\r\n";
        out.write(header.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
        served++;
    }

    private static byte[] draw(int kind, int x, int y, int zoom) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, kind == 3 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (kind == 1) {
            // a colour that changes from each tile to its neighbours
            g.setColor(new Color(Color.HSBtoRGB(((x * 7 + y * 13 + zoom * 3) & 31) / 32f, 0.25f, 0.95f)));
            g.fillRect(0, 0, 128, 128);
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, 127, 127);
        }
        g.setColor(kind == 1 ? Color.DARK_GRAY : Color.BLUE);
        g.drawString(kind + "/" + zoom, 6, kind == 1 ? 16 : 116);
        g.drawString(x + "," + y, 6, kind == 1 ? 30 : 102);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
