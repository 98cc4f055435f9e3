/*
 * Stand-in, not part of the program: an XMPP-shaped chat server (RFC 6120/6121 client-to-server,
 * XEP-0138 stream compression, XEP-0054 contact info, XEP-0199 ping, XEP-0092 version) for the
 * program's ChatSession accounts (kind 2) on 127.0.0.1:17201 and for the preset MenuController
 * account (kind 4), whose code adds port 5222 to its host, on 127.0.0.1:5222.
 *
 * Every element, attribute, namespace, type and mechanism name, and the stream header, comes from
 * the program's constant table through its own classes (Registry, XmlNode, MarkupParser,
 * PacketBuffer, BufferPool); none is written here. State is in memory: the users it is started
 * with (system property xmpp.users, "jid:password:full name" separated by ';'), their rosters
 * (xmpp.friends: pairs "jid,jid" separated by ';' start as contacts of each other),
 * subscriptions, presence and waiting messages. Each hosted domain offers its SASL mechanisms:
 * the digest (RFC 2831 layout, as ChatSession.buildDigestResponse computes it) and the plain form
 * on chat.test, the plain form only on plain.test, and the preset domain's own mechanism
 * (checked by computing what MenuController.handleChallenge computes) and the plain form there.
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
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import unnamed.AppCommands;
import unnamed.BufferPool;
import unnamed.MarkupParser;
import unnamed.PacketBuffer;
import unnamed.Registry;
import unnamed.Task;
import unnamed.TileLoader;
import unnamed.XmlNode;

public final class XmppServer implements Runnable {

    public static final int PORT = 17201;
    public static final int PRESET_PORT = 5222;

    // bare jid -> User; domain -> int[] mechanism codes
    static final Hashtable users = new Hashtable();
    static final Hashtable domains = new Hashtable();
    private static boolean started;
    private static final Random random = new Random();
    private static int serial;

    // table codes: stanzas, types, names
    static final int IQ = 138027, MESSAGE = 461262, PRESENCE = 531434, AUTH = 264222, RESPONSE = 530960,
            COMPRESS = 530247, TO = 131632, FROM = 262894, ID = 131592, JID = 198640, NAME = 262614,
            SUBSCRIPTION = 793646, ASK = 203808, GROUP = 334001, ITEM = 269347, QUERY = 331000,
            ROSTER = 1055524, GET = 196644, SET = 200764, RESULT = 396592, ERROR = 334852,
            REMOVE = 400442, SUBSCRIBE = 596264, SUBSCRIBED = 661800, UNSUBSCRIBED = 792870,
            OFFLINE = 596398, NONE = 269336, TO_SUB = 131632, FROM_SUB = 262894, SASL = 2104133,
            MECHANISM = 596359, DIGEST = 661924, PLAIN = 334239, PRESET = 990322;

    private final ServerSocket server;

    private XmppServer(ServerSocket server) {
        this.server = server;
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        Table.load();
        BufferPool.resetHashes();
        String preset = Registry.getString(1055842);
        domains.put("chat.test", new int[] { DIGEST, PLAIN });
        domains.put("plain.test", new int[] { PLAIN });
        domains.put(preset, new int[] { PRESET, PLAIN });
        String list = System.getProperty("xmpp.users", "alice@chat.test:secret:Alice Archer;"
                + "bob@chat.test:secret:Bob Baker;carol@plain.test:secret:Carol Clark;dave@" + preset
                + ":secret:Dave Dunn");
        String[] entries = list.split(";");
        for (int i = 0; i < entries.length; i++) {
            // the preset domain holds colons: the password and name are the last two fields
            String[] f = entries[i].split(":");
            int n = f.length;
            String jid = entries[i].substring(0, entries[i].length() - f[n - 1].length() - f[n - 2].length() - 2);
            User u = new User(jid, f[n - 2], f[n - 1]);
            users.put(u.jid, u);
        }
        // contacts the users start with, both ways subscribed: "jid,jid;..."
        String[] pairs = System.getProperty("xmpp.friends", "alice@chat.test,bob@chat.test;alice@chat.test,dave@" + preset).split(";");
        for (int i = 0; i < pairs.length; i++) {
            String[] p = pairs[i].split(",");
            User a = (User) users.get(p[0]), b = p.length > 1 ? (User) users.get(p[1]) : null;
            if (a != null && b != null) {
                Item ab = a.itemOrNew(b.jid), ba = b.itemOrNew(a.jid);
                ab.to = ab.from = ba.to = ba.from = true;
            }
        }
        DnsServer.start();
        DnsServer.add("chat.test", "127.0.0.1", PORT);
        DnsServer.add("plain.test", "127.0.0.1", PORT);
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            listen(new ServerSocket(PORT, 50, local));
            listen(new ServerSocket(PRESET_PORT, 50, local));
        } catch (Exception e) {
            throw new IllegalStateException("XMPP stand-in: port in use", e);
        }
        started = true;
    }

    private static void listen(ServerSocket s) {
        Thread t = new Thread(new XmppServer(s), "xmpp-standin-" + s.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (true) {
            try {
                new Conn(server.accept());
            } catch (Exception e) {
                System.out.println("xmpp: " + e);
            }
        }
    }

    // ---- users and rosters

    static final class User {
        final String jid, password, fullName;
        final Vector roster = new Vector();     // Item
        final Vector sessions = new Vector();   // Conn, bound
        final Vector waiting = new Vector();    // XmlNode: subscription requests and messages kept offline

        User(String jid, String password, String fullName) {
            this.jid = jid;
            this.password = password;
            this.fullName = fullName;
        }

        Item item(String jid) {
            for (int i = 0; i < roster.size(); i++) {
                if (((Item) roster.elementAt(i)).jid.equals(jid)) {
                    return (Item) roster.elementAt(i);
                }
            }
            return null;
        }

        Item itemOrNew(String jid) {
            Item it = item(jid);
            if (it == null) {
                roster.addElement(it = new Item(jid));
            }
            return it;
        }

        boolean online() {
            for (int i = 0; i < sessions.size(); i++) {
                if (((Conn) sessions.elementAt(i)).available != null) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Item {
        final String jid;
        String name, group;
        boolean to, from, ask;

        Item(String jid) {
            this.jid = jid;
        }

        XmlNode node() {
            XmlNode n = XmlNode.fromCode(ITEM).setAttribute(JID, jid).setAttribute(NAME, name)
                    // the table names none, from and to (ItemNode.isReadable: none and from are the
                    // contacts one does not see); a mutual subscription is written as to
                    .setAttribute(SUBSCRIPTION, Registry.getString(to ? TO_SUB : from ? FROM_SUB : NONE))
                    .setAttribute(ASK, ask ? Registry.getString(SUBSCRIBE) : null);
            if (group != null) {
                n.addTextElement(Registry.getString(GROUP), group);
            }
            return n;
        }
    }

    // ---- one client connection

    static final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Object[] reader;          // Task.readChar's source: {unused, input buffer, parser}
        Inflater inflater;
        Deflater deflater;
        boolean expectHeader = true, authenticated;
        final PacketBuffer header = BufferPool.newPacket();
        String domain, resource, fullJid, nonce, presetLogin, presetName, presetKey;
        User user;
        XmlNode available;              // the last available presence, null when not available
        volatile boolean closed;

        Conn(Socket socket) throws Exception {
            this.socket = socket;
            out = socket.getOutputStream();
            reader = new Object[] { null, BufferPool.newPacket(), null };
            reader[2] = new MarkupParser(reader);
            new Thread(this, "xmpp-in").start();
            new Thread(new Runnable() {
                public void run() {
                    parse();
                }
            }, "xmpp-parse").start();
        }

        // raw bytes in: inflate when compressed, cut out stream headers, feed the parser
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                byte[] plain = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    Inflater inf;
                    synchronized (this) {
                        inf = inflater;
                    }
                    if (inf == null) {
                        take(buf, n);
                        continue;
                    }
                    inf.setInput(buf, 0, n);
                    int m;
                    while ((m = inf.inflate(plain)) > 0) {
                        take(plain, m);
                    }
                }
            } catch (Exception e) {
                System.out.println("xmpp: " + e);
            }
            close();
        }

        private void take(byte[] data, int n) {
            if (!expectHeader) {
                Task.appendInput(reader, BufferPool.newPacket().appendRange(data, 0, n));
                return;
            }
            header.appendRange(data, 0, n);
            byte[] head = BufferPool.newPacket().appendVarInt(8133198).toByteArray();
            byte[] tail = BufferPool.newPacket().appendVarInt(138304).toByteArray();
            byte[] got = header.copyRemainder().toByteArray();
            int end = got.length - tail.length;
            if (got.length < head.length + tail.length || !startsWith(got, 0, head) || !startsWith(got, end, tail)) {
                return;
            }
            header.reset();
            expectHeader = false;
            synchronized (XmppServer.class) {
                streamStart(BufferPool.newPacket().appendRange(got, head.length, end - head.length).takeString());
            }
        }

        void parse() {
            while (!closed) {
                XmlNode node = ((MarkupParser) reader[2]).parse();
                if (closed) {
                    break;
                }
                if (node == null) {
                    continue;
                }
                synchronized (XmppServer.class) {
                    try {
                        trace("xmpp< " + fullJid + " " + node);
                        handle(node);
                    } catch (Exception e) {
                        System.out.println("xmpp: " + e);
                        e.printStackTrace(System.out);
                    }
                }
            }
        }

        synchronized void write(XmlNode node) {
            write(node.toString());
        }

        synchronized void write(String text) {
            trace("xmpp> " + fullJid + " " + text);
            try {
                byte[] b = BufferPool.newPacket().appendEncodedSlice(text).toByteArray();
                if (deflater != null) {
                    deflater.setInput(b);
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) {
                        z.write(buf, 0, n);
                    }
                    b = z.toByteArray();
                }
                out.write(b);
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            synchronized (XmppServer.class) {
                if (closed) {
                    return;
                }
                closed = true;
                reader[1] = null;   // ends the parser's wait
                if (user != null) {
                    user.sessions.removeElement(this);
                    if (available != null) {
                        available = null;
                        broadcast(XmlNode.fromCode(PRESENCE).setType(OFFLINE));
                    }
                }
            }
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        // ---- stream and features

        private void streamStart(String to) {
            domain = to;
            System.out.println("xmpp: stream to " + to + (user != null ? " for " + user.jid : ""));
            String open = XmlNode.fromCode(858724).setAttribute(FROM, to).setAttribute(ID, "s" + (++serial)).toString();
            XmlNode features = XmlNode.fromCode(990155);
            if (deflater == null) {
                XmlNode c = XmlNode.fromCode(727373).setName(2300210);
                c.addTextElement(Registry.getString(399745), Registry.getString(268669));
                features.addChild(c);
            }
            if (!authenticated) {
                XmlNode m = new XmlNode(Registry.getString(661895), null, null).setName(SASL);
                int[] offered = (int[]) domains.get(to);
                for (int i = 0; offered != null && i < offered.length; i++) {
                    m.addTextElement(Registry.getString(MECHANISM), Registry.getString(offered[i]));
                }
                features.addChild(m);
            } else {
                features.addChildElement(269185, 2104165).addChildElement(463619, 2300805);
            }
            // the stream's opening tag stays open
            write(open.substring(0, open.length() - 2) + ">" + features);
        }

        private void handle(XmlNode n) {
            String tag = n.tag;
            if (TileLoader.matchesKey(COMPRESS, tag)) {
                XmlNode method = n.findChildByTag(Registry.getString(399745));
                if (method != null && TileLoader.matchesKey(268669, TileLoader.internBuffer(method.text))) {
                    synchronized (this) {
                        inflater = new Inflater();
                        expectHeader = true;
                    }
                    write(XmlNode.fromCode(661319).setName(2300248));
                    deflater = new Deflater();
                    System.out.println("xmpp: compressed");
                } else {
                    write(XmlNode.fromCode(334852).setName(2300248));
                }
            } else if (TileLoader.matchesKey(AUTH, tag) || TileLoader.matchesKey(RESPONSE, tag)) {
                sasl(n);
            } else if (user == null) {
                // Any other stanza before authentication makes the server close the socket, with
                // no stream error and no closing stream tag. RFC 6120 instead has the server send
                // a not-authorized stream error before it closes the stream.
                close();
            } else if (TileLoader.matchesKey(IQ, tag)) {
                iq(n);
            } else if (TileLoader.matchesKey(PRESENCE, tag)) {
                presence(n);
            } else if (TileLoader.matchesKey(MESSAGE, tag)) {
                message(n);
            }
        }

        // ---- SASL

        private void sasl(XmlNode n) {
            String text = TileLoader.internBuffer(n.text);
            String mech = attr(n, MECHANISM);
            String bare = null;
            if (TileLoader.matchesKey(AUTH, n.tag) && TileLoader.matchesKey(DIGEST, mech) && offers(DIGEST)) {
                nonce = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                write(XmlNode.fromCode(596954).setName(SASL).appendText(BufferPool.newPacket()
                        .appendVarInt(399829).appendByte('"').appendAsciiRaw(nonce).appendByte('"').toBase64String()));
                return;
            }
            if (TileLoader.matchesKey(RESPONSE, n.tag) && nonce != null) {
                bare = checkDigest(AppCommands.decodeBase64(text).takeString());
                nonce = null;
            } else if (TileLoader.matchesKey(PLAIN, mech) && offers(PLAIN)) {
                // authzid \0 authcid \0 password
                String[] f = AppCommands.decodeBase64(text).takeString().split("\0", -1);
                if (f.length == 3) {
                    bare = check(f[1], f[2]);
                }
            } else if (TileLoader.matchesKey(PRESET, mech) && offers(PRESET) && presetKey == null) {
                // the initial text: the login and the table's piece 591420, in base64
                String login = AppCommands.decodeBase64(text).takeString();
                String piece = Registry.getString(591420);
                if (login.endsWith(piece) && find(login = login.substring(0, login.length() - piece.length())) != null) {
                    presetLogin = login;
                    presetName = "s" + (++serial);
                    presetKey = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                    // the client reads the name from index 3 to the comma and the key after "key="
                    write(XmlNode.fromCode(596954).setName(SASL).appendText(
                            (100 + serial % 900) + presetName + ",key=" + presetKey));
                    return;
                }
            } else if (TileLoader.matchesKey(PRESET, mech) && presetKey != null) {
                if (text != null && text.equals(presetDigest())) {
                    bare = find(presetLogin).jid;
                }
                presetKey = null;
            }
            if (bare == null) {
                System.out.println("xmpp: authentication failed");
                // This failure reply has no child naming a condition. RFC 6120 requires a SASL
                // failure element to carry a defined condition, such as not-authorized.
                write(XmlNode.fromCode(465906).setName(SASL));
                return;
            }
            user = find(bare);
            authenticated = true;
            expectHeader = true;
            System.out.println("xmpp: authenticated " + bare);
            write(XmlNode.fromCode(465891).setName(SASL));
        }

        private boolean offers(int mech) {
            int[] offered = (int[]) domains.get(domain);
            for (int i = 0; offered != null && i < offered.length; i++) {
                if (offered[i] == mech) {
                    return true;
                }
            }
            return false;
        }

        private User find(String login) {
            return (User) users.get(login.indexOf('@') > 0 ? login : login + "@" + domain);
        }

        private String check(String login, String password) {
            User u = find(login);
            return u != null && u.password.equals(password) ? u.jid : null;
        }

        // the digest response: fields between the table's pieces, the response recomputed
        private String checkDigest(String s) {
            String user = between(s, 661952, 596426), realm = between(s, 596426, 596435),
                    gotNonce = between(s, 596435, 1448412), cnonce = between(s, 1448412, 1841650),
                    response = between(s, 793102, 989750);
            User u;
            if (user == null || realm == null || cnonce == null || response == null || !nonce.equals(gotNonce)
                    || (u = find(user)) == null) {
                return null;
            }
            String a1 = BufferPool.newPacket().appendAsciiRaw(BufferPool.newPacket().appendAsciiRaw(user).appendByte(58)
                    .appendAsciiRaw(realm).appendByte(58).appendEncodedSlice(u.password).resetTo16().appendByte(58)
                    .appendAsciiRaw(nonce).appendByte(58).appendAsciiRaw(cnonce).resetTo16().toHexString()).takeString();
            String a2 = BufferPool.newPacket().appendVarInt(1186340).appendAsciiRaw(realm).resetTo16().toHexString();
            String expected = BufferPool.newPacket().appendAsciiRaw(a1).appendByte(58).appendAsciiRaw(nonce)
                    .appendVarInt(662042).appendAsciiRaw(cnonce).appendByte(58).appendVarInt(AUTH).appendByte(58)
                    .appendAsciiRaw(a2).resetTo16().toHexString();
            return expected.equals(response) ? u.jid : null;
        }

        private static String between(String s, int startPiece, int endPiece) {
            String a = BufferPool.newPacket().appendVarInt(startPiece).takeString();
            String b = BufferPool.newPacket().appendVarInt(endPiece).takeString();
            int i = s.indexOf(a), j;
            if (i < 0 || (j = s.indexOf(b, i += a.length())) < 0) {
                return null;
            }
            return s.substring(i, j);
        }

        // what MenuController.handleChallenge sends for the login, the name and the key
        private String presetDigest() {
            String topic = BufferPool.newPacket().appendAsciiRaw(presetLogin)
                    .appendBuffer(BufferPool.newPacket().appendVarInt(591420)).toBase64String();
            PacketBuffer first = BufferPool.newPacket().appendAsciiRaw(presetName).resetTo16();
            first.appendBuffer(BufferPool.newPacket().appendAsciiRaw(presetLogin).resetTo16());
            PacketBuffer copy = first.copyRemainder();
            first.appendAsciiRaw(topic);
            copy.appendBuffer(first.resetTo16());
            PacketBuffer second = BufferPool.newPacket().appendAsciiRaw(presetKey).resetTo16();
            second.appendBuffer(copy);
            byte[] secret = second.toByteArray();
            byte[] message = BufferPool.newPacket().appendAsciiRaw(topic).toByteArray();
            return BufferPool.newPacket().appendBytes(BufferPool.hmac(secret, secret.length, message, message.length))
                    .toBase64String();
        }

        // ---- iq

        private void iq(XmlNode n) {
            String type = attr(n, 262602);
            XmlNode child;
            if (TileLoader.matchesKey(RESULT, type)) {
                if ((child = n.findChildByTag(Registry.getString(QUERY))) != null
                        && attr(child, 334450) != null && TileLoader.matchesKey(1121076, attr(child, 334450))) {
                    System.out.println("xmpp: " + fullJid + " runs " + collect(child));
                } else if (attr(n, ID) != null && attr(n, ID).startsWith("p")) {
                    System.out.println("xmpp: " + fullJid + " answered ping " + attr(n, ID));
                }
                return;
            }
            if (TileLoader.matchesKey(SET, type) && (child = findNs(n, 269185, 2104165)) != null) {
                XmlNode r = child.findChildByTag(Registry.getString(531522));
                resource = r != null && r.text != null ? TileLoader.internBuffer(r.text) : "r" + (++serial);
                fullJid = user.jid + "/" + resource;
                user.sessions.addElement(this);
                XmlNode reply = XmlNode.fromCode(IQ).setType(RESULT).setAttribute(ID, attr(n, ID));
                XmlNode bind = XmlNode.fromCode(269185).setName(2104165);
                bind.addTextElement(Registry.getString(JID), fullJid);
                write(reply.addChild(bind));
                return;
            }
            if (TileLoader.matchesKey(SET, type) && findNs(n, 463619, 2300805) != null) {
                write(result(n));
                // ask the client its version and whether it is there
                write(XmlNode.fromCode(IQ).setType(GET).setAttribute(ID, "v" + (++serial)).setAttribute(FROM, domain)
                        .setAttribute(TO, fullJid).addChildElement(QUERY, 1121076));
                write(XmlNode.fromCode(IQ).setType(GET).setAttribute(ID, "p" + (++serial)).setAttribute(FROM, domain)
                        .setAttribute(TO, fullJid).addChildElement(269233, 859048));
                return;
            }
            if ((child = findNs(n, QUERY, ROSTER)) != null) {
                if (TileLoader.matchesKey(GET, type)) {
                    XmlNode q = XmlNode.fromCode(QUERY).setName(ROSTER);
                    for (int i = 0; i < user.roster.size(); i++) {
                        q.addChild(((Item) user.roster.elementAt(i)).node());
                    }
                    write(XmlNode.fromCode(IQ).setType(RESULT).setAttribute(ID, attr(n, ID)).addChild(q));
                } else if (TileLoader.matchesKey(SET, type)) {
                    rosterSet(n, child);
                }
                return;
            }
            if (TileLoader.matchesKey(GET, type) && findNs(n, 334857, 662453) != null) {
                String to = attr(n, TO);
                User target = (User) users.get(to != null ? bare(to) : user.jid);
                XmlNode card = XmlNode.fromCode(334773).setName(662453);
                // For an address with no user, the reply is an iq of type error holding an empty
                // card and no error child. RFC 6120 requires every error stanza to contain an
                // error element with a defined condition.
                XmlNode reply = XmlNode.fromCode(IQ).setType(target != null ? RESULT : ERROR).setAttribute(ID, attr(n, ID))
                        .setAttribute(FROM, to).addChild(card);
                if (target != null) {
                    card.addTextElement(Registry.getString(NAME), target.fullName);
                    card.addTextElement(Registry.getString(JID), target.jid);
                    card.addTextElement(Registry.getString(334847), null)
                            .addTextElement(Registry.getString(400377), photo(target));
                }
                write(reply);
                return;
            }
            if (TileLoader.matchesKey(GET, type) || TileLoader.matchesKey(SET, type)) {
                // Any other get or set gets only an iq of type error carrying the request's id. It
                // has no error child and no from address, whereas RFC 6120 has an error reply name
                // its condition, such as service-unavailable.
                write(result(n).setType(ERROR));
            }
        }

        private void rosterSet(XmlNode n, XmlNode query) {
            XmlNode x = query.findChildByTag(Registry.getString(ITEM));
            String jid = x != null ? attr(x, JID) : null;
            boolean remove = x != null && TileLoader.matchesKey(REMOVE, attr(x, SUBSCRIPTION));
            Item it = jid != null ? user.item(jid) : null;
            // refused: more or fewer than one item, a malformed address, the user's own address,
            // removing an item that is not there
            if (count(query) != 1 || !wellFormed(jid) || jid.equals(user.jid) || (remove && it == null)) {
                System.out.println("xmpp: roster set refused for " + user.jid + ": " + jid);
                write(result(n).setType(ERROR).addChild(query));
                return;
            }
            // Removing an item here drops it from the user's roster. The contact's own item loses
            // both flags and is pushed to the contact, and an offline presence from the user's
            // bare address goes to the contact only when the removed item had to set. No
            // unsubscribe or unsubscribed presence is sent, whereas RFC 6121 has the server send
            // both to the contact.
            if (remove) {
                user.roster.removeElement(it);
                User other = (User) users.get(jid);
                Item back = other != null ? other.item(user.jid) : null;
                if (back != null) {
                    back.to = back.from = false;
                    push(other, back, false);
                }
                if (other != null && it.to) {
                    deliver(other, null, XmlNode.fromCode(PRESENCE).setType(OFFLINE).setAttribute(FROM, user.jid));
                }
            } else {
                it = user.itemOrNew(jid);
                it.name = attr(x, NAME);
                XmlNode g = x.findChildByTag(Registry.getString(GROUP));
                it.group = g != null && g.text != null ? TileLoader.internBuffer(g.text) : null;
            }
            write(result(n));
            push(user, it, remove);
        }

        // ---- presence and subscriptions

        private void presence(XmlNode n) {
            String type = attr(n, 262602);
            String to = attr(n, TO);
            if (type == null) {
                boolean first = available == null;
                n.setAttribute(TO, null);
                available = n;
                broadcast(n);
                if (first) {
                    // the contacts' presence, waiting requests and messages
                    for (int i = 0; i < user.roster.size(); i++) {
                        Item it = (Item) user.roster.elementAt(i);
                        User c = (User) users.get(it.jid);
                        for (int k = 0; it.to && c != null && k < c.sessions.size(); k++) {
                            Conn s = (Conn) c.sessions.elementAt(k);
                            if (s.available != null) {
                                write(s.available.setAttribute(FROM, s.fullJid));
                            }
                        }
                    }
                    while (user.waiting.size() > 0) {
                        write((XmlNode) user.waiting.elementAt(0));
                        user.waiting.removeElementAt(0);
                    }
                }
            } else if (TileLoader.matchesKey(OFFLINE, type)) {
                available = null;
                broadcast(n);
            } else if (to != null && users.get(bare(to)) != null) {
                User c = (User) users.get(bare(to));
                n.setAttribute(TO, c.jid).setAttribute(FROM, user.jid);
                if (TileLoader.matchesKey(SUBSCRIBE, type)) {
                    Item it = user.itemOrNew(c.jid);
                    it.ask = !it.to;
                    push(user, it, false);
                    if (!it.to) {
                        deliver(c, null, n);
                    } else {
                        // already subscribed: the approval again, and the contact's presence
                        deliver(user, null, XmlNode.fromCode(PRESENCE).setType(SUBSCRIBED).setAttribute(FROM, c.jid));
                        for (int k = 0; k < c.sessions.size(); k++) {
                            Conn s = (Conn) c.sessions.elementAt(k);
                            if (s.available != null) {
                                deliver(user, null, s.available.setAttribute(FROM, s.fullJid));
                            }
                        }
                    }
                } else if (TileLoader.matchesKey(SUBSCRIBED, type) || TileLoader.matchesKey(UNSUBSCRIBED, type)) {
                    boolean yes = TileLoader.matchesKey(SUBSCRIBED, type);
                    Item mine = user.itemOrNew(c.jid);
                    Item theirs = c.itemOrNew(user.jid);
                    mine.from = yes;
                    theirs.to = yes;
                    theirs.ask = false;
                    push(user, mine, false);
                    push(c, theirs, false);
                    deliver(c, null, n);
                    // the contact now sees (or no longer sees) this user's presence
                    for (int k = 0; k < user.sessions.size(); k++) {
                        Conn s = (Conn) user.sessions.elementAt(k);
                        if (s.available != null) {
                            deliver(c, null, yes ? s.available.setAttribute(FROM, s.fullJid)
                                    : XmlNode.fromCode(PRESENCE).setType(OFFLINE).setAttribute(FROM, s.fullJid));
                        }
                    }
                }
            }
        }

        // this session's presence to the user's other sessions and to the contacts who see it
        private void broadcast(XmlNode p) {
            p.setAttribute(FROM, fullJid);
            for (int k = 0; k < user.sessions.size(); k++) {
                if (user.sessions.elementAt(k) != this) {
                    ((Conn) user.sessions.elementAt(k)).write(p);
                }
            }
            for (int i = 0; i < user.roster.size(); i++) {
                Item it = (Item) user.roster.elementAt(i);
                User c = (User) users.get(it.jid);
                if (it.from && c != null) {
                    deliver(c, null, p);
                }
            }
        }

        // ---- messages

        private void message(XmlNode n) {
            String to = attr(n, TO);
            User c = to != null ? (User) users.get(bare(to)) : null;
            if (c == null) {
                // A message to an address with no user comes back as the same message with type
                // error, from set to the address asked for and to removed. It has no error child,
                // whereas RFC 6120 requires an error stanza to carry one naming the condition,
                // such as item-not-found.
                write(n.setType(ERROR).setAttribute(FROM, to).setAttribute(TO, null));
                return;
            }
            n.setAttribute(FROM, fullJid);
            if (!deliver(c, to.indexOf('/') > 0 ? to : null, n)) {
                c.waiting.addElement(n);
            }
        }
    }

    // ---- helpers

    // to the named session, or to every available session of the user; false when none is there
    static boolean deliver(User u, String fullJid, XmlNode n) {
        boolean sent = false;
        for (int k = 0; k < u.sessions.size(); k++) {
            Conn s = (Conn) u.sessions.elementAt(k);
            if (fullJid != null ? fullJid.equals(s.fullJid) : s.available != null) {
                s.write(n);
                sent = true;
            }
        }
        if (!sent && fullJid != null) {
            return deliver(u, null, n);
        }
        // Only a subscribe presence is kept for later when no session took it. Other presence to
        // an unavailable user is dropped here, and message keeps unsent messages on its own.
        if (!sent && TileLoader.matchesKey(PRESENCE, n.tag) && TileLoader.matchesKey(SUBSCRIBE, attr(n, 262602))) {
            u.waiting.addElement(n);
        }
        return sent;
    }

    // a roster push to every bound session of the user
    static void push(User u, Item it, boolean removed) {
        XmlNode item = it.node();
        if (removed) {
            item.setAttribute(SUBSCRIPTION, Registry.getString(REMOVE));
        }
        XmlNode q = XmlNode.fromCode(QUERY).setName(ROSTER).addChild(item);
        String text = XmlNode.fromCode(IQ).setType(SET).setAttribute(ID, "r" + (++serial)).addChild(q).toString();
        for (int k = 0; k < u.sessions.size(); k++) {
            ((Conn) u.sessions.elementAt(k)).write(text);
        }
    }

    static XmlNode result(XmlNode n) {
        XmlNode r = XmlNode.fromCode(IQ).setType(RESULT).setAttribute(ID, attr(n, ID));
        return r;
    }

    static XmlNode findNs(XmlNode n, int tag, int ns) {
        for (int i = 0; i < count(n); i++) {
            XmlNode c = n.getChild(i);
            if (TileLoader.matchesKey(tag, c.tag) && TileLoader.matchesKey(ns, attr(c, 334450))) {
                return c;
            }
        }
        return null;
    }

    // every stanza in and out, with -Dxmpp.trace=1
    static void trace(String line) {
        if (System.getProperty("xmpp.trace") != null) {
            System.out.println(line);
        }
    }

    static int count(XmlNode n) {
        return n.children == null ? 0 : n.children.size();
    }

    static String attr(XmlNode n, int code) {
        try {
            return n.getAttribute(code);
        } catch (Exception e) {
            return null;
        }
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash > 0 ? jid.substring(0, slash) : jid;
    }

    static boolean wellFormed(String jid) {
        return jid != null && jid.length() > 0 && jid.indexOf(' ') < 0 && jid.indexOf('@') == jid.lastIndexOf('@')
                && jid.indexOf('@') != 0 && !jid.endsWith("@");
    }

    static String collect(XmlNode n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count(n); i++) {
            sb.append(' ').append(TileLoader.internBuffer(n.getChild(i).text));
        }
        return sb.toString();
    }

    // the user's picture: a PNG square in a colour of the user's own, in base64
    static String photo(User u) {
        try {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(u.jid.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 32, 32);
            g.setColor(Color.WHITE);
            g.drawString(u.fullName.substring(0, 1), 12, 21);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return BufferPool.newPacket().appendBytes(png.toByteArray()).toBase64String();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean startsWith(byte[] data, int at, byte[] piece) {
        for (int i = 0; i < piece.length; i++) {
            if (data[at + i] != piece[i]) {
                return false;
            }
        }
        return true;
    }
}
