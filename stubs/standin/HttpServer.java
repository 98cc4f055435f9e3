/*
 * Stand-in, not part of the program: the HTTP server the program reaches on 127.0.0.1:17080 (the
 * base addresses of the constant table point here). It answers the update check (with the version
 * it is started with: system property standin.version, by default the program's own), the daily
 * flag, the capability report (probe list, then the report posted in raw mode), signed reports
 * (the signature is checked), the sign-up form (fields, a challenge image it draws with the
 * answer it keeps, the answer checked on submit) and the mail folders, attachments and address
 * book of MailBoxes, starting with the mails of system property standin.mails. Each request it takes
 * is printed as one line on its output. Every path, parameter and field name comes from the
 * program's table through its own classes.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import unnamed.PacketBuffer;
import unnamed.Registry;

public final class HttpServer implements Runnable {

    public static final int PORT = 17080;
    static final String ORIGIN = "http://127.0.0.1:" + PORT;

    // What arrived, one line per request handled: kind and detail (the tests read it)
    public static final List<String> log = new ArrayList<String>();
    // When not 0, the next request is answered with this status and nothing else
    public static volatile int failNext;

    private static boolean started;
    private static final Random random = new Random();
    // sign-up challenges: id -> answer
    private static final Map<String, String> challenges = new HashMap<String, String>();
    private static int nextChallenge = 100;

    private final Socket socket;

    private HttpServer(Socket socket) {
        this.socket = socket;
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        Table.load();
        try {
            final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            new Thread(new HttpServer(server.accept())).start();
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            };
            accept.setDaemon(true);
            accept.start();
            started = true;
            // mails to start with (the only way to one with an attachment): standin.mails,
            // "sender,recipient,subject,text,attachment name;..." (an empty name for none)
            for (String mail : System.getProperty("standin.mails", "").split(";")) {
                String[] f = mail.split(",", -1);
                if (f.length == 5) {
                    MailBoxes.deliver(f[0], f[1], f[2], f[3], f[4].length() > 0 ? f[4] : null);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("HTTP stand-in not started", e);
        }
    }

    static String s(int id) {
        return Registry.getString(id);
    }

    // The path of an address of the table that starts with this server's origin
    static String path(int id) {
        return s(id).substring(ORIGIN.length());
    }

    // Kept for the tests and printed, one line per request, on the stand-in's output
    static synchronized void log(String line) {
        log.add(line);
        System.out.println("http " + line);
    }

    public static synchronized int count(String kind) {
        int n = 0;
        for (String line : log) {
            if (line.startsWith(kind)) {
                n++;
            }
        }
        return n;
    }

    public void run() {
        try {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            int eol = head.indexOf("\r\n");
            String first = eol < 0 ? head : head.substring(0, eol);
            int length = 0;
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    if (name.equalsIgnoreCase("Content-Length") || name.equals(s(921635))) {
                        length = Integer.parseInt(line.substring(colon + 1).trim());
                    }
                }
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            int space = first.indexOf(' ');
            String target = first.substring(space + 1);
            int end = target.lastIndexOf(" HTTP/");
            Object[] reply = failNext != 0 ? new Object[] { failNext, null } : answer(end < 0 ? target : target.substring(0, end), body);
            failNext = 0;
            write(socket.getOutputStream(), (Integer) reply[0], reply[1], reply.length > 2 ? (String) reply[2] : "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        return new String(head.toByteArray(), "ISO-8859-1");
    }

    // header: more header lines, each ending in CR LF
    private static void write(OutputStream out, int status, Object body, String header) throws Exception {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\ncontent-length: " + bytes.length
                + "\r\nconnection: close\r\n" + header + "\r\n").getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
    }

    static Object[] ok(Object body) {
        return new Object[] { 200, body };
    }

    static Object[] answer(String target, byte[] body) throws Exception {
        String raw = "/" + s(1312411).substring(16) + s(1245196);
        if (target.startsWith(raw)) {
            return report(body);
        }
        if (target.equals(path(1967733) + s(988941))) {
            String version = System.getProperty("standin.version", s(1374));
            log("update " + version);
            return ok(version + " " + ORIGIN + "/" + s(988941));
        }
        if (target.equals(path(3609369))) {
            log("flag");
            return ok("<a " + s(725840) + "=\"" + System.getProperty("standin.flag", "1") + "\"/>");
        }
        if (target.equals((s(1443503) + s(524319) + s(720916)).substring(ORIGIN.length()))) {
            log("probe");
            return ok("<r><p>microedition.platform</p><j>MIDlet-Name</j><e>javax.microedition.io.file.FileConnection</e>"
                    + "<e>" + s(1374) + "</e></r>");
        }
        if (target.startsWith(path(3676236))) {
            return event(target.substring(path(3676236).length()));
        }
        if (target.startsWith(path(2099280))) {
            return signUp(target);
        }
        if (target.startsWith(path(2230900))) {
            return MailBoxes.answer(target.substring(path(2230900).length()), body);
        }
        Object[] attachment = MailBoxes.attachment(target.substring(1));
        if (attachment != null) {
            return attachment;
        }
        log("unknown " + target);
        return new Object[] { 404, null };
    }

    // The capability report: the table's prefix, then the report XML in base64, URL-encoded
    private static Object[] report(byte[] body) throws Exception {
        String text = new String(body, "ISO-8859-1");
        String prefix = s(131082);
        if (!text.startsWith(prefix)) {
            log("report refused");
            return new Object[] { 400, null };
        }
        log("report " + new String(Base64.getDecoder().decode(URLDecoder.decode(text.substring(prefix.length()), "ISO-8859-1")), "UTF-8"));
        return ok(null);
    }

    // A signed report: a=name &b=begin &c=end &d=subject &e=signature [&f=id] [&g=text]
    private static Object[] event(String query) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String d = p.get("d") == null ? "" : p.get("d");
        String sign = new PacketBuffer().appendStringRaw(d).appendVarInt(398090)
                .appendLongText(Long.parseLong(p.get("b"))).resetTo16().toHexString();
        if (!sign.equals(p.get("e"))) {
            log("event refused");
            return new Object[] { 403, null };
        }
        log("event " + p.get("a") + " " + p.get("b") + " " + p.get("c"));
        return ok(null);
    }

    // Sign-up form: fields (mode 0), the challenge image (mode 1), the filled form (mode 2).
    // The form sends the challenge id as its token (1312898) and the typed answer as its comment
    // (1181994).
    private static synchronized Object[] signUp(String target) throws Exception {
        String rest = target.substring(path(2099280).length());
        if (target.equals(path(3278928))) {
            log("signup form");
            return ok(challenge());
        }
        if (rest.matches("[0-9]+")) {
            String answer = challenges.get(rest);
            if (answer == null) {
                return new Object[] { 404, null };
            }
            log("signup image " + rest);
            return ok(image(answer));
        }
        int[] names = { 1312898, 1116310, 1247399, 592058, 1050819, 1181907, 1050853, 657653, 592127, 592136, 723217, 657692,
                264486, 1181994, 1444156, 198994 };
        Map<Integer, String> values = new HashMap<Integer, String>();
        for (int i = 0; i < names.length; i++) {
            if (!rest.startsWith(s(names[i]))) {
                continue;
            }
            rest = rest.substring(s(names[i]).length());
            int cut = rest.length();
            for (int j = i + 1; j < names.length; j++) {
                int at = rest.indexOf(s(names[j]));
                if (at >= 0 && at < cut) {
                    cut = at;
                }
            }
            values.put(names[i], URLDecoder.decode(rest.substring(0, cut), "UTF-8"));
            rest = rest.substring(cut);
        }
        String id = values.get(1312898);
        String answer = id == null ? null : challenges.remove(id);
        if (answer == null || !answer.equals(values.get(1181994))) {
            log("signup refused");
            return ok(challenge());
        }
        log("signup accepted " + values.get(1116310));
        return ok("<r>" + field(133268, values.get(1116310)) + field(395629, "0") + "</r>");
    }

    private static String field(int name, String value) {
        return "<f " + s(262614) + "=\"" + s(name) + "\" " + s(330088) + "=\"" + value + "\"/>";
    }

    // A new challenge: fields 133268 and 1116459 (form texts), 1247573 (its id), 395629 (go on)
    private static String challenge() {
        String id = Integer.toString(nextChallenge++);
        String answer = Integer.toString(1000 + random.nextInt(9000));
        challenges.put(id, answer);
        return "<r>" + field(133268, "s" + id) + field(1116459, "t" + id) + field(1247573, id) + field(395629, "1") + "</r>";
    }

    // The answer drawn as seven-segment digits, as a PNG
    static byte[] image(String answer) throws Exception {
        int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
        BufferedImage image = new BufferedImage(20 * answer.length() + 8, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < answer.length(); i++) {
            int m = segments[answer.charAt(i) - '0'];
            int x = 6 + 20 * i;
            int[][] r = { { 2, 2, 10, 2 }, { 12, 2, 2, 14 }, { 12, 16, 2, 14 }, { 2, 30, 10, 2 }, { 0, 16, 2, 14 }, { 0, 2, 2, 14 },
                    { 2, 16, 10, 2 } };
            for (int k = 0; k < 7; k++) {
                if ((m >> k & 1) != 0) {
                    g.fillRect(x + r[k][0], 2 + r[k][1], r[k][2], r[k][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // The answer of a challenge (for a test that reads the image the way a person would)
    public static synchronized String answerOf(String id) {
        return challenges.get(id);
    }
}
