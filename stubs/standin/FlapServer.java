/*
 * Stand-in, not part of the program: the FLAP/SNAC server of the ProtocolSession account, in two
 * parts on 127.0.0.1: the login server (port 17101: hello, key, login reply with the main
 * server's address and a cookie, or the error code) and the main server (port 17102: checks the
 * cookie, then keeps per user the server-side list of groups, contacts and privacy items, the
 * status, relays messages, receipts, typing notices and authorization requests between the logged-in users,
 * keeps messages for users not logged in, answers directory search and user info). Users and
 * passwords come from the system property flap.users ("uin:password:nick,..."), and flap.friends
 * ("uin,uin;...") names users who start with each other in a group; the state lives in memory.
 * Frames are read and written with the program's own PacketBuffer.
 */
package standin;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.MenuController;
import unnamed.PacketBuffer;

public final class FlapServer {

    public static final int AUTH_PORT = 17101;
    public static final int MAIN_PORT = 17102;

    private static boolean started;
    private static final Random random = new Random();
    private static final Map<String, User> users = new HashMap<String, User>();
    private static final Map<String, String> cookies = new HashMap<String, String>();

    /** One account: password, details, server-side list, the users it granted, status and waiting messages. */
    static final class User {
        String uin, password, nick, external;
        final List<Item> items = new ArrayList<Item>();
        final List<String> granted = new ArrayList<String>();
        final List<Object[]> offline = new ArrayList<Object[]>();
        final List<PacketBuffer> pending = new ArrayList<PacketBuffer>();
        Link link;
        int status;
        byte[] caps = new byte[0];
    }

    /** A server-side list item: name, group id, item id, type and its tag-length-value data. */
    static final class Item {
        String name;
        int group, id, type;
        byte[] data;

        byte[] tlv(int tag) {
            for (int p = 0; p + 4 <= data.length; p += 4 + len(p)) {
                if (((data[p] & 0xff) << 8 | data[p + 1] & 0xff) == tag) {
                    byte[] v = new byte[Math.min(len(p), data.length - p - 4)];
                    System.arraycopy(data, p + 4, v, 0, v.length);
                    return v;
                }
            }
            return null;
        }

        private int len(int p) {
            return (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
        }
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        Table.load();
        for (String entry : System.getProperty("flap.users", "100001:Secret1:Alice:alice@local,100002:Secret2:Bob:bob@local,100003:Secret3:Carol:carol@local").split(",")) {
            String[] f = entry.split(":");
            User u = new User();
            u.uin = f[0];
            u.password = f[1];
            u.nick = f.length > 2 ? f[2] : f[0];
            u.external = f.length > 3 ? f[3] : null;
            users.put(u.uin, u);
        }
        friends();
        listen(AUTH_PORT, false);
        listen(MAIN_PORT, true);
        started = true;
    }

    /** Users who start as each other's contacts, in one group of each one's list: "uin,uin,...;...". */
    static void friends() {
        for (String entry : System.getProperty("flap.friends", "100001,100002").split(";")) {
            String[] f = entry.split(",");
            for (String uin : f) {
                User u = users.get(uin);
                PacketBuffer ids = new PacketBuffer();
                for (String other : f) {
                    if (u != null && users.containsKey(other) && !other.equals(uin)) {
                        ids.appendShortBE(u.items.size() + 2);
                        u.items.add(item(other, 1, u.items.size() + 2, 0, new PacketBuffer().appendShortBE(0x131).appendPrefixedRaw(users.get(other).nick)));
                    }
                }
                if (u != null && u.items.size() > 0) {
                    u.items.add(item("Friends", 1, 0, 1, new PacketBuffer().appendShortBE(0xC8).appendShortBE(ids.size).appendRange(ids.data, ids.offset, ids.size)));
                    u.items.add(item("", 0, 0, 1, new PacketBuffer().appendShortBE(0xC8).appendShortBE(2).appendShortBE(1)));
                }
            }
        }
    }

    private static void listen(int port, final boolean main) {
        ServerSocket bound = null;
        // another run on this machine may hold the port for a while: wait for it (up to a minute)
        for (int i = 0; bound == null; i++) {
            try {
                bound = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (Exception e) {
                if (i == 120) {
                    throw new IllegalStateException(e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                }
            }
        }
        final ServerSocket server = bound;
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread worker = new Thread(new Link(server.accept(), main));
                        worker.setDaemon(true);
                        worker.start();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** One client connection. */
    static final class Link implements Runnable {
        final Socket socket;
        final boolean main;
        final OutputStream out;
        int sequence;
        int metaFamily;
        String key;
        User user;

        Link(Socket socket, boolean main) throws Exception {
            this.socket = socket;
            this.main = main;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                send(frame(1).appendIntBE(1));
                while (true) {
                    byte[] head = new byte[6];
                    in.readFully(head);
                    byte[] body = new byte[(head[4] & 0xff) << 8 | head[5] & 0xff];
                    in.readFully(body);
                    synchronized (FlapServer.class) {
                        if (!handle(head[1], new PacketBuffer().appendRange(body, 0, body.length))) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // the client closed the connection
            } finally {
                synchronized (FlapServer.class) {
                    if (user != null && user.link == this) {
                        user.link = null;
                        announce(user);
                    }
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }

        PacketBuffer frame(int channel) {
            return new PacketBuffer().appendByte(42).appendByte(channel).appendShortBE(++sequence & 0xffff).appendShortBE(0);
        }

        void send(PacketBuffer frame) {
            frame.fixHeader();
            try {
                out.write(frame.data, frame.offset, frame.size);
                out.flush();
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (Exception e2) {
                }
            }
        }

        void snac(int family, int subtype, int flags, int request, PacketBuffer body) {
            PacketBuffer f = frame(2).appendShortBE(family).appendShortBE(subtype).appendShortBE(flags).appendIntBE(request);
            send(body == null ? f : f.appendRange(body.data, body.offset, body.size));
        }

        boolean handle(int channel, PacketBuffer in) {
            if (channel == 4) {
                return false;
            }
            if (channel == 1) {
                if (main && in.size > 4) {
                    in.readIntBE();
                    byte[] cookie = tlvs(in, in.size).get(6);
                    String uin = cookie == null ? null : cookies.remove(hex(cookie));
                    if (uin == null) {
                        send(frame(4));
                        return false;
                    }
                    user = users.get(uin);
                    if (user.link != null) {
                        user.link.send(user.link.frame(4));
                    }
                    user.link = this;
                    snac(1, 3, 0, 0, new PacketBuffer().appendShortBE(1).appendShortBE(2).appendShortBE(3).appendShortBE(4).appendShortBE(0x13).appendShortBE(0x15));
                }
                return true;
            }
            if (channel != 2) {
                return true;
            }
            int family = in.readShortBE();
            int subtype = in.readShortBE();
            in.readShortBE();
            int request = in.readIntBE();
            if (Boolean.getBoolean("flap.debug")) {
                System.err.println("flap " + (main ? user : "auth") + " " + Integer.toHexString(family << 8 | subtype) + " #" + request + " " + hex(java.util.Arrays.copyOfRange(in.data, in.offset, in.offset + in.size)));
            }
            if (!main) {
                return login(family << 8 | subtype, request, in);
            }
            if (user == null) {
                return false;
            }
            switch (family << 8 | subtype) {
            case 0x0204:
                // location info: the capability blocks (entry 5) are shown to the other users
                byte[] caps = tlvs(in, in.size).get(5);
                user.caps = caps == null ? new byte[0] : caps;
                break;
            case 0x011E:
                Integer status = tlvsInt(in, 6);
                user.status = status == null ? 0 : status.intValue();
                snac(1, 0x0F, 0, request, info(user));
                announce(user);
                break;
            case 0x1304:
                roster(request);
                break;
            case 0x1308:
            case 0x1309:
            case 0x130A:
                edit(subtype, request, in);
                break;
            case 0x0406:
                message(in);
                break;
            case 0x040B:
                receipt(in);
                break;
            case 0x0414:
                typing(in);
                break;
            case 0x1314:
                relay(in.readCharString(), 0x15, new PacketBuffer().appendLengthAndChars(user.uin));
                break;
            case 0x1318:
                authRequest(in);
                break;
            case 0x131A:
                authReply(in);
                break;
            case 0x1502:
            case 0x2502:
                // the directory: one form on two families, each answered on its own
                if (in.size > 2 && in.peekShortBE(0) == 1) {
                    metaFamily = family;
                    meta(request, in);
                }
                break;
            default:
                break;
            }
            return true;
        }

        // ---- login server

        boolean login(int type, int request, PacketBuffer in) {
            Map<Integer, byte[]> t = tlvs(in, in.size);
            String uin = t.get(1) == null ? "" : new String(t.get(1));
            if (type == 0x1706) {
                key = Integer.toString(100000000 + random.nextInt(900000000));
                snac(0x17, 7, 0, request, new PacketBuffer().appendPrefixedRaw(key));
                return true;
            }
            if (type != 0x1702) {
                return true;
            }
            User u = users.get(uin);
            PacketBuffer reply = new PacketBuffer().appendShortBE(1).appendPrefixedRaw(uin);
            int error = 0;
            if (u == null) {
                error = 1;
            } else {
                PacketBuffer digest = new PacketBuffer().appendAsciiRaw(key).appendAsciiRaw(u.password).resetTo16();
                byte[] sent = t.get(0x25);
                if (sent == null || !hex(sent).equals(hex(digest.toByteArray()))) {
                    error = 5;
                }
            }
            if (Boolean.getBoolean("flap.debug")) {
                System.err.println("flap login " + uin + " error " + error);
            }
            if (error != 0) {
                reply.appendShortBE(8).appendShortBE(2).appendShortBE(error);
            } else {
                byte[] cookie = new byte[16];
                random.nextBytes(cookie);
                cookies.put(hex(cookie), uin);
                String address = "127.0.0.1:" + MAIN_PORT;
                reply.appendShortBE(5).appendPrefixedRaw(address).appendShortBE(6).appendShortBE(16).appendRange(cookie, 0, 16);
            }
            snac(0x17, 3, 0, request, reply);
            return true;
        }

        // ---- server-side list

        void roster(int request) {
            PacketBuffer body = new PacketBuffer().appendByte(0).appendShortBE(user.items.size());
            for (int pass = 0; pass < 2; pass++) {
                // groups first, so each contact finds its group
                for (Item i : user.items) {
                    if ((i.type == 1) == (pass == 0)) {
                        body.appendPrefixedRaw(i.name).appendShortBE(i.group).appendShortBE(i.id).appendShortBE(i.type)
                                .appendShortBE(i.data.length).appendRange(i.data, 0, i.data.length);
                    }
                }
            }
            snac(0x13, 6, 0, request, body.appendIntBE((int) (System.currentTimeMillis() / 1000)));
            // then the status of every listed user who is logged in, and what waited for this one
            for (Item i : user.items) {
                User other = users.get(i.name);
                if (i.type == 0 && other != null && visible(other, user)) {
                    snac(3, 0x0B, 0, 0, info(other));
                }
            }
            for (PacketBuffer p : user.pending) {
                send(p);
            }
            user.pending.clear();
        }

        void edit(int subtype, int request, PacketBuffer in) {
            PacketBuffer codes = new PacketBuffer();
            while (in.size > 0) {
                Item item = new Item();
                item.name = in.readStringFromNext();
                item.group = in.readShortBE();
                item.id = in.readShortBE();
                item.type = in.readShortBE();
                item.data = new byte[in.readShortBE()];
                in.readInto(item.data, 0, item.data.length);
                Item old = find(user, item.group, item.id, item.type);
                int code = 0;
                if (subtype == 8) {
                    if (old != null || item.type == 1 && item.group != 0 && named(user, item.name) != null) {
                        code = 3;
                    } else if (item.type == 0 && users.containsKey(item.name) && item.tlv(0x66) == null && !authorized(item.name)) {
                        code = 14;
                    } else {
                        user.items.add(item);
                    }
                } else if (old == null && item.group == 0 && (item.type == 1 || item.type == 4)) {
                    // the root group (listing the group ids) and the privacy item are made by their first update
                    user.items.add(item);
                } else if (old == null) {
                    code = 2;
                } else if (subtype == 9) {
                    Item same = item.type == 1 && item.group != 0 ? named(user, item.name) : null;
                    if (same != null && same != old) {
                        code = 3;
                    } else {
                        old.name = item.name;
                        old.data = item.data;
                    }
                } else {
                    user.items.remove(old);
                }
                codes.appendShortLE(code);
            }
            snac(0x13, 0x0E, 0, request, codes);
            announce(user);
        }

        /** The other user granted this one's request, has it on a permit list, or listed it with authorization given. */
        boolean authorized(String uin) {
            User other = users.get(uin);
            for (Item i : other.items) {
                if (i.name.equals(user.uin) && (i.type == 2 || i.type == 0 && i.tlv(0x66) == null)) {
                    return true;
                }
            }
            return other.granted.contains(user.uin);
        }

        // ---- messages and authorization

        void message(PacketBuffer in) {
            byte[] cookie = new byte[8];
            in.readInto(cookie, 0, 8);
            int channel = in.readShortBE();
            String to = in.readPascalString();
            byte[] rest = in.toByteArray();
            User target = users.get(to);
            PacketBuffer body = new PacketBuffer().appendRange(cookie, 0, 8).appendShortBE(channel).appendLengthAndChars(user.uin)
                    .appendShortBE(0).appendShortBE(0).appendRange(rest, 0, rest.length);
            if (target != null && target.link != null) {
                target.link.snac(4, 7, 0, 0, body);
            } else if (target != null && channel == 1) {
                String text = text(new PacketBuffer().appendRange(rest, 0, rest.length));
                if (text != null) {
                    target.offline.add(new Object[] { user.uin, new Long(System.currentTimeMillis()), text });
                }
            }
            if (tlvs(new PacketBuffer().appendRange(rest, 0, rest.length), rest.length).containsKey(3)) {
                snac(4, 0x0C, 0, 0, new PacketBuffer().appendRange(cookie, 0, 8).appendByte(channel).appendLengthAndChars(to));
            }
        }

        void receipt(PacketBuffer in) {
            byte[] cookie = new byte[8];
            in.readInto(cookie, 0, 8);
            int channel = in.readUnsignedByte();
            String to = in.readPascalString();
            byte[] rest = in.toByteArray();
            relay(to, -0x0B, new PacketBuffer().appendRange(cookie, 0, 8).appendByte(channel).appendLengthAndChars(user.uin).appendRange(rest, 0, rest.length));
        }

        /** A typing notice (cookie, channel, name, two-byte type) goes on with the sender's name. */
        void typing(PacketBuffer in) {
            byte[] head = new byte[10];
            in.readInto(head, 0, 10);
            String to = in.readPascalString();
            byte[] rest = in.toByteArray();
            relay(to, -0x14, new PacketBuffer().appendRange(head, 0, 10).appendLengthAndChars(user.uin).appendRange(rest, 0, rest.length));
        }

        void authRequest(PacketBuffer in) {
            String to = in.readCharString();
            String reason = in.readStringFromNext();
            relay(to, 0x19, new PacketBuffer().appendLengthAndChars(user.uin).appendPrefixedRaw(reason));
        }

        void authReply(PacketBuffer in) {
            String to = in.readCharString();
            int granted = in.readUnsignedByte();
            User other = users.get(to);
            if (granted == 1 && other != null) {
                // the grant is kept, and the requester's item for this user no longer waits for authorization
                user.granted.add(to);
                for (Item i : other.items) {
                    if (i.type == 0 && i.name.equals(user.uin) && i.tlv(0x66) != null) {
                        i.data = without(i.data, 0x66);
                    }
                }
            }
            relay(to, 0x1B, new PacketBuffer().appendLengthAndChars(user.uin).appendByte(granted).appendShortBE(0));
            if (other != null) {
                announce(user);
            }
        }

        /** SSI family frame (subtype > 0) or ICBM frame (subtype < 0) to a user, kept for a later login. */
        void relay(String to, int subtype, PacketBuffer body) {
            User target = users.get(to);
            if (target == null) {
                return;
            }
            int family = subtype > 0 ? 0x13 : 4;
            if (target.link != null) {
                target.link.snac(family, Math.abs(subtype), 0, 0, body);
            } else if (family == 0x13) {
                // a fresh frame header is written when the user next logs in
                PacketBuffer f = new PacketBuffer().appendByte(42).appendByte(2).appendShortBE(0).appendShortBE(0)
                        .appendShortBE(family).appendShortBE(subtype).appendShortBE(0).appendIntBE(0);
                target.pending.add(f.appendRange(body.data, body.offset, body.size));
            }
        }

        // ---- directory (meta family 0x15)

        void meta(int request, PacketBuffer in) {
            in.skip(4);
            in.readShortLE();
            in.readInt();
            int kind = in.readShortLE();
            int seq = in.readShortLE();
            if (kind == 60) {
                for (Object[] m : user.offline) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(((Long) m[1]).longValue());
                    byte[] text = ((String) m[2]).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    PacketBuffer d = new PacketBuffer().appendIntLE(Integer.parseInt((String) m[0]))
                            .appendShortLE(c.get(Calendar.YEAR)).appendByte(c.get(Calendar.MONTH) + 1).appendByte(c.get(Calendar.DAY_OF_MONTH))
                            .appendByte(c.get(Calendar.HOUR_OF_DAY)).appendByte(c.get(Calendar.MINUTE)).appendShortBE(0x0100)
                            .appendShortLE(text.length).appendRange(text, 0, text.length);
                    metaReply(request, 0, 0x41, seq, d);
                }
                metaReply(request, 0, 0x42, seq, new PacketBuffer().appendByte(0));
            } else if (kind == 62) {
                user.offline.clear();
            } else if (kind == 2000) {
                int sub = in.readShortLE();
                if (sub == 1202) {
                    User u = users.get(Integer.toString(in.readInt()));
                    details(request, seq, u);
                } else if (sub == 1375) {
                    search(request, seq, in);
                }
            }
        }

        void details(int request, int seq, User u) {
            if (u == null) {
                metaReply(request, 0, 2010, seq, new PacketBuffer().appendShortLE(200).appendByte(50));
                return;
            }
            PacketBuffer basic = new PacketBuffer().appendShortLE(200).appendByte(10);
            // Basic details here come from the account itself (the nick twice, the number, and the
            // number with an "x" appended), with the remaining six fields empty; a real FLAP/SNAC
            // directory answers with the details the user registered.
            String[] fields = { u.nick, u.nick, u.uin, u.uin + "x", "", "", "", "", "", "" };
            for (String f : fields) {
                lnts(basic, f);
            }
            metaReply(request, 1, 2010, seq, basic);
            // The further detail replies are fixed, with zero codes and empty text whatever the
            // account, where a real directory returns the stored values.
            PacketBuffer more = new PacketBuffer().appendShortLE(220).appendByte(10).appendShortLE(0).appendByte(0);
            lnts(more, "");
            metaReply(request, 1, 2010, seq, more.appendShortLE(0).appendByte(0).appendByte(0));
            metaReply(request, 0, 2010, seq, lnts(new PacketBuffer().appendShortLE(230).appendByte(10), ""));
        }

        void search(int request, int seq, PacketBuffer in) {
            List<User> found = new ArrayList<User>();
            int tag = in.readShortBE();
            in.readShortLE();
            if (tag == 0x3601) {
                User u = users.get(Integer.toString(in.readInt()));
                if (u != null) {
                    found.add(u);
                }
            } else {
                in.readUnsignedByte();
                List<String> words = new ArrayList<String>();
                while (in.size >= 4) {
                    in.readShortBE();
                    in.readShortLE();
                    int n = in.readShortLE();
                    byte[] w = new byte[n - 1];
                    in.readInto(w, 0, n - 1);
                    in.readByte();
                    words.add(new String(w).toLowerCase());
                }
                for (User u : users.values()) {
                    boolean all = !words.isEmpty();
                    for (String w : words) {
                        // Each search word must appear, lower-cased, in the nick or the number,
                        // whichever fields the request named; a real directory compares each named
                        // field with its own stored value.
                        all &= u.nick.toLowerCase().contains(w) || u.uin.contains(w);
                    }
                    if (all) {
                        found.add(u);
                    }
                }
            }
            if (found.isEmpty()) {
                metaReply(request, 0, 2010, seq, new PacketBuffer().appendShortLE(430).appendByte(50));
            }
            for (int i = 0; i < found.size(); i++) {
                User u = found.get(i);
                PacketBuffer r = new PacketBuffer().appendShortLE(i == found.size() - 1 ? 430 : 420).appendByte(10).appendShortBE(0)
                        .appendIntLE(Integer.parseInt(u.uin));
                lnts(lnts(lnts(lnts(r, u.nick), u.nick), u.uin), u.uin + "x");
                metaReply(request, i == found.size() - 1 ? 0 : 1, 2010, seq,
                        r.appendByte(0).appendShortLE(u.link != null ? 1 : 0).appendByte(0).appendShortLE(0));
            }
        }

        void metaReply(int request, int flags, int kind, int seq, PacketBuffer data) {
            PacketBuffer chunk = new PacketBuffer().appendIntLE(Integer.parseInt(user.uin)).appendShortLE(kind).appendShortLE(seq)
                    .appendRange(data.data, data.offset, data.size);
            PacketBuffer body = new PacketBuffer().appendShortBE(1).appendShortBE(chunk.size + 2).appendShortLE(chunk.size)
                    .appendRange(chunk.data, chunk.offset, chunk.size);
            snac(metaFamily, 3, flags, request, body);
        }
    }

    /**
     * The login tunnel of a ProtocolSession account whose name is not a number: a ClientSession
     * account passes its request on (ClientServer, frame 0x1024, answered with 0x1025). The request,
     * enciphered with the digest of that account's password by the program's own cipher, names a
     * user here by its external login (the fourth field of flap.users) and carries its password;
     * the reply (result 1) holds the user's number, the main server's address and a fresh cookie in
     * base64, enciphered the same way. Result 0 for an unknown login or a wrong password.
     */
    public static synchronized PacketBuffer tunnel(String password, PacketBuffer in) {
        try {
            byte[] key = new PacketBuffer().appendStringRaw(password).resetTo16().toByteArray();
            in.readInt();
            in.ensureCapacity(0);
            cipher("decipher", key, in.data, in.size);
            in.readShortLE();
            in.readShortLE();
            in.readInt();
            in.readInt();
            String login = in.readCharString();
            in.readInt();
            byte[] secret = new byte[in.readInt()];
            in.readInto(secret, 0, secret.length);
            for (User u : users.values()) {
                if (login.equals(u.external) && u.password.equals(new String(secret))) {
                    byte[] cookie = new byte[16];
                    random.nextBytes(cookie);
                    cookies.put(hex(cookie), u.uin);
                    PacketBuffer data = new PacketBuffer().appendIntLE(0).appendPrefixedAscii(u.uin)
                            .appendPrefixedAscii("127.0.0.1:" + MAIN_PORT).appendPrefixedAscii(java.util.Base64.getEncoder().encodeToString(cookie));
                    while ((data.size & 7) != 0) {
                        data.appendByte(0);
                    }
                    data.ensureCapacity(0);
                    cipher("encipher", key, data.data, data.size);
                    return new PacketBuffer().appendIntLE(1).appendPrefixed(data);
                }
            }
        } catch (Exception e) {
            // a request that does not decipher is refused like an unknown login
        }
        return new PacketBuffer().appendIntLE(0);
    }

    /**
     * The program's cipher rounds (MenuController.encipher/decipher) under the key schedule of
     * MenuController.expandKey. The start tables are read here: the program reads them through
     * the MIDlet host's resource lookup, which a plain JVM does not have.
     */
    static void cipher(String direction, byte[] key, byte[] data, int length) throws Exception {
        int[] table = new int[1042];
        DataInputStream in = new DataInputStream(FlapServer.class.getResourceAsStream(unnamed.BufferPool.buildLongName(24879L)));
        for (int i = 0; i < 1042; i++) {
            table[i] = in.readInt();
        }
        in.close();
        Method encipher = MenuController.class.getDeclaredMethod("encipher", int[].class, byte[].class, int.class);
        encipher.setAccessible(true);
        for (int word = 0, position = 0; word < 18; word++) {
            int value = 0;
            for (int step = 0; step < 4; step++) {
                value = value << 8 | key[position++ % key.length] & 255;
            }
            table[word + 1024] ^= value;
        }
        byte[] block = new byte[8];
        for (int word = 0; word < 1042; word += 2) {
            // round keys first, then the four boxes, each pair from the block enciphered again
            int slot = word < 18 ? word + 1024 : word - 18;
            encipher.invoke(null, table, block, 8);
            table[slot] = word(block, 0);
            table[slot + 1] = word(block, 4);
        }
        Method m = MenuController.class.getDeclaredMethod(direction, int[].class, byte[].class, int.class);
        m.setAccessible(true);
        m.invoke(null, table, data, length);
    }

    private static int word(byte[] b, int p) {
        return b[p + 3] << 24 | (b[p + 2] & 255) << 16 | (b[p + 1] & 255) << 8 | b[p] & 255;
    }

    // ---- helpers

    /**
     * Own info / presence record: the uin, warning level, and the status and capabilities entries;
     * the status the client sent big-endian is written the way its reader takes it (low byte first).
     */
    static PacketBuffer info(User u) {
        PacketBuffer p = new PacketBuffer().appendLengthAndChars(u.uin).appendShortBE(0).appendShortBE(u.caps.length > 0 ? 2 : 1)
                .appendShortBE(6).appendShortBE(4).appendIntLE(u.status);
        if (u.caps.length > 0) {
            p.appendShortBE(13).appendShortBE(u.caps.length).appendRange(u.caps, 0, u.caps.length);
        }
        return p;
    }

    /** Tells every logged-in user who lists u its status (online and visible to them, or gone). */
    static void announce(User u) {
        for (User other : users.values()) {
            if (other == u || other.link == null) {
                continue;
            }
            for (Item i : other.items) {
                if (i.type == 0 && i.name.equals(u.uin)) {
                    if (visible(u, other)) {
                        other.link.snac(3, 0x0B, 0, 0, info(u));
                    } else {
                        other.link.snac(3, 0x0C, 0, 0, new PacketBuffer().appendLengthAndChars(u.uin).appendShortBE(0).appendShortBE(0));
                    }
                }
            }
        }
    }

    /** u is logged in, not invisible (status bit 0x100) unless it permits viewer, and does not deny viewer. */
    static boolean visible(User u, User viewer) {
        if (u.link == null) {
            return false;
        }
        boolean permit = false;
        for (Item i : u.items) {
            if (i.name.equals(viewer.uin) && i.type == 3) {
                return false;
            }
            permit |= i.name.equals(viewer.uin) && i.type == 2;
        }
        return (u.status & 0x100) == 0 || permit;
    }

    static Item item(String name, int group, int id, int type, PacketBuffer data) {
        Item i = new Item();
        i.name = name;
        i.group = group;
        i.id = id;
        i.type = type;
        i.data = data.toByteArray();
        return i;
    }

    static Item find(User u, int group, int id, int type) {
        for (Item i : u.items) {
            if (i.group == group && i.id == id && (i.type == 1) == (type == 1)) {
                return i;
            }
        }
        return null;
    }

    static Item named(User u, String name) {
        for (Item i : u.items) {
            if (i.type == 1 && i.group != 0 && i.name.equals(name)) {
                return i;
            }
        }
        return null;
    }

    static byte[] without(byte[] data, int tag) {
        PacketBuffer in = new PacketBuffer().appendRange(data, 0, data.length);
        PacketBuffer out = new PacketBuffer();
        while (in.size >= 4) {
            int t = in.readShortBE();
            byte[] v = new byte[in.readShortBE()];
            in.readInto(v, 0, v.length);
            if (t != tag) {
                out.appendShortBE(t).appendShortBE(v.length).appendRange(v, 0, v.length);
            }
        }
        return out.toByteArray();
    }

    static Map<Integer, byte[]> tlvs(PacketBuffer in, int length) {
        Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
        while (length >= 4 && in.size >= 4) {
            int tag = in.readShortBE();
            int n = Math.min(in.readShortBE(), in.size);
            byte[] v = new byte[n];
            in.readInto(v, 0, n);
            map.put(tag, v);
            length -= 4 + n;
        }
        return map;
    }

    static Integer tlvsInt(PacketBuffer in, int tag) {
        byte[] v = tlvs(in, in.size).get(tag);
        return v == null || v.length < 4 ? null : (v[0] & 0xff) << 24 | (v[1] & 0xff) << 16 | (v[2] & 0xff) << 8 | v[3] & 0xff;
    }

    /** Text of a channel-1 message: entry 2, its text part 0x0101 (charset 2 is UTF-16). */
    static String text(PacketBuffer in) {
        byte[] block = tlvs(in, in.size).get(2);
        if (block == null) {
            return null;
        }
        PacketBuffer b = new PacketBuffer().appendRange(block, 0, block.length);
        while (b.size >= 4) {
            int tag = b.readShortBE();
            int n = b.readShortBE();
            if (tag == 0x0101) {
                int charset = b.readShortBE();
                b.readShortBE();
                byte[] t = new byte[n - 4];
                b.readInto(t, 0, t.length);
                return new String(t, charset == 2 ? java.nio.charset.StandardCharsets.UTF_16BE : java.nio.charset.StandardCharsets.ISO_8859_1);
            }
            b.skip(n);
        }
        return null;
    }

    /** A little-endian length (counting the closing zero), the text and a zero; "" as 01 00 00. */
    static PacketBuffer lnts(PacketBuffer p, String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return p.appendShortLE(b.length + 1).appendRange(b, 0, b.length).appendByte(0);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Integer.toHexString(x & 0xff | 0x100).substring(1));
        }
        return sb.toString();
    }

    /** For tests: forgets the lists, statuses and waiting messages of every user. */
    public static synchronized void reset() {
        synchronized (FlapServer.class) {
            for (User u : users.values()) {
                u.items.clear();
                u.offline.clear();
                u.pending.clear();
                u.granted.clear();
            }
            friends();
        }
    }
}
