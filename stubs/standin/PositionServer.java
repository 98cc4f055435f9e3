/*
 * Stand-in, not part of the program: the position service of kind-3 accounts on 127.0.0.1:17301
 * (setting 125). Frames are a type byte, a little-endian length and, for type 4, the session id, a
 * code and the payload (Dispatcher.buildLengthPacket). A sign-in (code 1: login, password) is answered
 * with the service settings (code 1, as Dispatcher.readConfig reads them: version, a float, mode, the
 * reply timeout and keep-alive seconds, the query interval and the places interval) and a level
 * (code 2). A places query (code 3, "longitude,latitude") and an image (code 2) are answered with the
 * places of MapServer within 0.05 degrees of the last position asked for (code 3, the JSON that
 * BufferPool.sendEntries reads). Images received are counted in `images`. Each sign-in, places query
 * and image prints one line.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PositionServer implements Runnable {

    public static final int PORT = 17301;

    private static ServerSocket server;
    public static volatile int images;

    private final Socket socket;
    private double latitude = 55.75;
    private double longitude = 37.62;

    private PositionServer(Socket socket) {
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
                        new Thread(new PositionServer(server.accept())).start();
                    }
                } catch (IOException e) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(body);
                if (type != 4 || body.length < 2) {
                    continue;
                }
                int session = body[0];
                int code = body[1];
                if (code == 1) {
                    int n = body[2] & 0xFF | (body[3] & 0xFF) << 8;
                    System.out.println("position: sign-in " + new String(body, 6, n, "US-ASCII"));
                    // version 1, scale 1.5 (big-endian float), mode 0, timeout 60 s, keep-alive 20 s,
                    // query interval 30 s, places every 2 s
                    byte[] config = { 1, 0x3F, (byte) 0xC0, 0, 0, 0, 60, 20, 30, 0, 2, 0 };
                    out.write(frame(session, 1, config));
                    out.write(frame(session, 2, new byte[] { 3 }));
                } else if (code == 3) {
                    String[] p = new String(body, 2, body.length - 2, "US-ASCII").split(",");
                    longitude = Double.parseDouble(p[0]);
                    latitude = Double.parseDouble(p[1]);
                    System.out.println("position: places query at " + latitude + "," + longitude);
                    out.write(frame(session, 3, MapServer.near(latitude, longitude, 0.05).getBytes("UTF-8")));
                } else if (code == 2) {
                    images++;
                    System.out.println("position: image of " + (body.length - 2) + " bytes at " + latitude + "," + longitude);
                    out.write(frame(session, 3, MapServer.near(latitude, longitude, 0.05).getBytes("UTF-8")));
                }
                out.flush();
            }
        } catch (Exception e) {
            // the program closed the session
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] frame(int session, int code, byte[] payload) {
        int n = payload.length + 2;
        byte[] f = new byte[3 + n];
        f[0] = 4;
        f[1] = (byte) n;
        f[2] = (byte) (n >> 8);
        f[3] = (byte) session;
        f[4] = (byte) code;
        System.arraycopy(payload, 0, f, 5, payload.length);
        return f;
    }
}
