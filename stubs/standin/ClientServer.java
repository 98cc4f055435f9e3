/*
 * Stand-in, not part of the program: the ClientSession protocol servers (ClientSession.onLoaded).
 * Port 17001 is the redirector: it writes the address of the server, "127.0.0.1:17002", and
 * closes. Port 17002 is the server: 44-byte frames (magic, 0x10016, seq, type, length, 24 zero
 * bytes, body) read and written with the program's own PacketBuffer, handshake 0x1001/0x1002,
 * login 0x1078 checked against the accounts it was started with (0x1004 accept, 0x1005 reject: a
 * reason text starting "I" for a wrong password, "A" for an unknown login; after it the user info
 * 0x1015 with a new session cookie and the client's address), the contact list 0x1037 kept per
 * user and changed by 0x1019/0x101b (acks 0x101a/0x101c with the request's seq), presence 0x1022
 * passed to the other users as 0x100f, messages and typing 0x1008 relayed as 0x1009 (0x1012 to
 * the sender once the recipient acks with 0x1011), offline messages 0x101d (acked 0x101e, then
 * the sender's 0x1012),
 * location records 0x1075/0x1076 passed on as 0x1077, keep-alive 0x1006 and logout 0x1062, and
 * the new-mail notice 0x1048 when the HTTP stand-in's mailbox gets a mail (MailBoxes.deliver); a
 * user's contacts are the address book the HTTP stand-in pages for the mail's contacts picker.
 * An SMS 0x1039 goes on to the phone network stand-in's outbox and is answered with 0x1040.
 * The user info of an address 0x1029 is answered with 0x1028 (the user's nick and address).
 * Accounts: system property clientserver.users, "login:password,login:password,..."; each user
 * starts with one group holding the other users. State is kept in memory only.
 */
package standin;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.BufferPool;
import unnamed.PacketBuffer;
import unnamed.Registry;

public final class ClientServer {

    static final int REDIRECTOR = 17001;
    static final int SERVER = 17002;

    private static boolean started;
    private static final Hashtable users = new Hashtable();
    private static int nextMessage = 1;

    /** One account of the server: its list, presence, offline messages and location record. */
    static final class User {
        String login;
        String password;
        Vector groups = new Vector();   // [flags, name] per group id; flags bit 0 = deleted
        Vector contacts = new Vector(); // [flags, group, email, nick, phones] per id - 20
        Conn conn;
        int status;
        String statusKey = "";
        String statusTitle = "";
        Vector offline = new Vector();  // [id, text]
        byte[] location;                // LPS key + fields block of the last 0x1075
        int locationKind;
        Vector locationList = new Vector(); // the logins a kind-0 record is shown to
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Table.load();
        String[] accounts = split(System.getProperty("clientserver.users",
                "alice@local:alice1,bob@local:bob1,carol@local:carol1,dave@local:dave1,erin@local:erin1"), ',');
        for (int i = 0; i < accounts.length; i++) {
            User user = new User();
            int colon = accounts[i].indexOf(':');
            user.login = accounts[i].substring(0, colon).toLowerCase();
            user.password = accounts[i].substring(colon + 1);
            user.groups.addElement(new Object[] { Integer.valueOf(0), "group0" });
            for (int j = 0; j < accounts.length; j++) {
                if (j != i) {
                    String other = accounts[j].substring(0, accounts[j].indexOf(':')).toLowerCase();
                    user.contacts.addElement(new Object[] { Integer.valueOf(0), Integer.valueOf(0), other, other.substring(0, other.indexOf('@') < 0 ? other.length() : other.indexOf('@')), "" });
                }
            }
            users.put(user.login, user);
        }
        try {
            final ServerSocket redirector = bind(REDIRECTOR);
            final ServerSocket server = bind(SERVER);
            daemon(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            final Socket s = redirector.accept();
                            daemon(new Runnable() {
                                public void run() {
                                    redirect(s);
                                }
                            });
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            });
            daemon(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            final Conn c = new Conn(server.accept());
                            daemon(c);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("ClientServer not started", e);
        }
    }

    // another test run on this machine may hold the port for a while
    private static ServerSocket bind(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (java.net.BindException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void redirect(Socket s) {
        try {
            s.getOutputStream().write(("127.0.0.1:" + SERVER).getBytes("US-ASCII"));
            s.getOutputStream().flush();
            s.setSoTimeout(10000);
            // the client closes once it has the address
            while (s.getInputStream().read() >= 0) {
            }
        } catch (Exception e) {
        } finally {
            close(s);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (Exception e) {
        }
    }

    private static String[] split(String s, char c) {
        Vector v = new Vector();
        int from = 0;
        for (int i; (i = s.indexOf(c, from)) >= 0; from = i + 1) {
            v.addElement(s.substring(from, i));
        }
        v.addElement(s.substring(from));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** One client connection of the server port. */
    static final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        User user;
        int serial;

        Conn(Socket socket) throws Exception {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[44];
                while (true) {
                    in.readFully(header);
                    PacketBuffer h = BufferPool.newPacket().appendBytes(header);
                    int length = h.peekInt(16);
                    if (h.peekInt(0) != 0xdeadbeef || length < 0) {
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    synchronized (ClientServer.class) {
                        handle(h.peekInt(12), h.peekInt(8), BufferPool.newPacket().appendBytes(body));
                    }
                }
            } catch (Exception e) {
            } finally {
                synchronized (ClientServer.class) {
                    logout(this);
                }
                close(socket);
            }
        }

        void send(int type, int seq, PacketBuffer body) {
            PacketBuffer frame = BufferPool.newPacket().appendIntLE(0xdeadbeef).appendIntLE(0x10016).appendIntLE(seq < 0 ? serial++ : seq)
                    .appendIntLE(type).appendIntLE(body == null ? 0 : body.size).appendZeros(24).appendIfNotNull(body);
            try {
                out.write(frame.toByteArray());
                out.flush();
            } catch (Exception e) {
                close(socket);
            }
        }

        void handle(int type, int seq, PacketBuffer pb) {
            switch (type) {
                case 0x1001:
                    send(0x1002, -1, BufferPool.newPacket().appendIntLE(30));
                    break;
                case 0x1089:
                    send(0x1088, seq, null);
                    break;
                case 0x1078:
                    login(this, pb);
                    break;
                case 0x1019:
                    if (user != null) {
                        send(0x101a, seq, add(user, pb));
                    }
                    break;
                case 0x101b:
                    if (user != null) {
                        send(0x101c, seq, BufferPool.newPacket().appendIntLE(modify(user, pb)));
                    }
                    break;
                case 0x1022:
                    if (user != null) {
                        presence(user, pb);
                    }
                    break;
                case 0x1008:
                    if (user != null) {
                        message(this, seq, pb);
                    }
                    break;
                case 0x1011:
                    if (user != null) {
                        pb.readCharString();
                        delivered(pb.readInt());
                    }
                    break;
                case 0x101e:
                    if (user != null) {
                        int id = pb.readInt();
                        for (int i = user.offline.size(); --i >= 0;) {
                            if (((Integer) ((Object[]) user.offline.elementAt(i))[0]).intValue() == id) {
                                user.offline.removeElementAt(i);
                            }
                        }
                        delivered(id);
                    }
                    break;
                case 0x1075:
                case 0x1076:
                    if (user != null) {
                        location(user, type, pb);
                    }
                    break;
                case 0x1062:
                    logout(this);
                    break;
                case 0x1039:
                    if (user != null) {
                        send(0x1040, seq, BufferPool.newPacket().appendIntLE(sms(pb)));
                    }
                    break;
                case 0x1029:
                    if (user != null) {
                        send(0x1028, seq, info(pb));
                    }
                    break;
                case 0x1024:
                    // the login tunnel of a ProtocolSession account (FlapServer.tunnel)
                    if (user != null) {
                        send(0x1025, seq, FlapServer.tunnel(user.password, pb));
                    }
                    break;
                default:
                    // 0x1006 keep-alive and requests this stand-in does not serve
                    break;
            }
        }
    }

    private static void login(Conn c, PacketBuffer pb) {
        String login = pb.readCharString().toLowerCase();
        byte[] digest = pb.splitOff().toByteArray();
        User user = (User) users.get(login);
        // the client reads the reason's length and its first four bytes, and acts on the first letter
        String reason = user == null ? "Account unknown" : java.util.Arrays.equals(digest,
                BufferPool.newPacket().appendStringRaw(user.password).resetTo16().toByteArray()) ? null : "Invalid password";
        if (reason != null) {
            c.send(0x1005, -1, BufferPool.newPacket().appendPrefixedAscii(reason));
            return;
        }
        if (user.conn != null && user.conn != c) {
            Conn old = user.conn;
            user.conn = null;
            close(old.socket);
        }
        c.user = user;
        user.conn = c;
        c.send(0x1004, -1, BufferPool.newPacket());
        // the session's cookie (key 852902 of the user info), which the program sends with its downloads,
        // and the client's address (984002; the program keeps it up to the colon for its invitations)
        c.send(0x1015, -1, BufferPool.newPacket().appendPrefixedAscii(Registry.getString(852902))
                .appendPrefixedUtf16(Long.toHexString(new java.util.Random().nextLong()))
                .appendPrefixedAscii(Registry.getString(984002))
                .appendPrefixedUtf16(c.socket.getInetAddress().getHostAddress() + ":" + c.socket.getPort()));
        c.send(0x1037, -1, list(user));
        // the presence and shared locations of the users in this list, then the stored messages
        for (int i = 0; i < user.contacts.size(); i++) {
            User other = (User) users.get(((Object[]) user.contacts.elementAt(i))[2]);
            if (other != null && other.conn != null && other.status != 0) {
                c.send(0x100f, -1, presenceOf(other));
            }
            if (other != null && other.location != null && sees(other, user)) {
                c.send(0x1077, -1, locationOf(other, other.location));
            }
        }
        for (int i = 0; i < user.offline.size(); i++) {
            Object[] m = (Object[]) user.offline.elementAt(i);
            c.send(0x101d, -1, BufferPool.newPacket().appendIntLE(((Integer) m[0]).intValue()).appendIntLE(0).appendPrefixedAscii((String) m[1]));
        }
    }

    private static void logout(Conn c) {
        User user = c.user;
        c.user = null;
        if (user != null && user.conn == c) {
            user.conn = null;
            if (user.status != 0) {
                user.status = 0;
                broadcast(user, 0x100f, presenceOf(user));
            }
        }
    }

    /** The list as parseLogin reads it: groups with mask "us", contacts with "uussuussssus". */
    private static PacketBuffer list(User user) {
        PacketBuffer pb = BufferPool.newPacket().appendIntLE(0).appendIntLE(user.groups.size()).appendPrefixedAscii("us")
                .appendPrefixedAscii("uussuussssus");
        for (int i = 0; i < user.groups.size(); i++) {
            Object[] g = (Object[]) user.groups.elementAt(i);
            pb.appendIntLE(((Integer) g[0]).intValue()).appendPrefixedUtf16((String) g[1]);
        }
        for (int i = 0; i < user.contacts.size(); i++) {
            Object[] e = (Object[]) user.contacts.elementAt(i);
            User other = (User) users.get(e[2]);
            boolean online = other != null && other.conn != null && other.status != 0;
            pb.appendIntLE(((Integer) e[0]).intValue()).appendIntLE(((Integer) e[1]).intValue()).appendPrefixedAscii((String) e[2])
                    .appendPrefixedUtf16((String) e[3]).appendIntLE(0).appendIntLE(online ? other.status : 0)
                    .appendPrefixedAscii((String) e[4]).appendPrefixedAscii(online ? other.statusKey : "")
                    .appendPrefixedUtf16(online ? other.statusTitle : "").appendPrefixedUtf16("").appendIntLE(0).appendPrefixedAscii("");
        }
        return pb;
    }

    /**
     * 0x1019: a group (flags with bit 1), a conference of phone numbers (flag 0x100000) or a contact. The reply is
     * the status, then for contacts and conferences the new id.
     */
    private static PacketBuffer add(User user, PacketBuffer pb) {
        int flags = pb.readInt();
        if ((flags & 2) != 0) {
            pb.readByte();
            String name = pb.readStringWithDefault(null);
            int id = 0;
            while (id < user.groups.size() && (((Integer) ((Object[]) user.groups.elementAt(id))[0]).intValue() & 1) == 0) {
                id++;
            }
            if (id >= 20 || name.length() == 0) {
                return BufferPool.newPacket().appendIntLE(1);
            }
            Object[] g = new Object[] { Integer.valueOf(flags), name };
            if (id < user.groups.size()) {
                user.groups.setElementAt(g, id);
            } else {
                user.groups.addElement(g);
            }
            return BufferPool.newPacket().appendIntLE(0);
        }
        Object[] e;
        if ((flags & 0x100000) != 0) {
            int group = pb.readInt();
            String email = pb.readCharString();
            String name = pb.readStringWithDefault(null);
            // the members are phone numbers, kept as the entry's phones
            String members = pb.readCharString();
            if (members.length() == 0) {
                return BufferPool.newPacket().appendIntLE(1);
            }
            e = new Object[] { Integer.valueOf(flags), Integer.valueOf(group), email, name, members };
        } else {
            int group = pb.readInt();
            String email = pb.readCharString().toLowerCase();
            String nick = pb.readStringWithDefault(null);
            if (!users.containsKey(email) || email.equals(user.login)) {
                return BufferPool.newPacket().appendIntLE(1);
            }
            for (int i = 0; i < user.contacts.size(); i++) {
                Object[] old = (Object[]) user.contacts.elementAt(i);
                if ((((Integer) old[0]).intValue() & 1) == 0 && email.equals(old[2])) {
                    return BufferPool.newPacket().appendIntLE(5);
                }
            }
            e = new Object[] { Integer.valueOf(flags & ~0x30), Integer.valueOf(group), email, nick, "" };
        }
        user.contacts.addElement(e);
        return BufferPool.newPacket().appendIntLE(0).appendIntLE(20 + user.contacts.size() - 1);
    }

    /**
     * 0x101b: ids below 20 are groups (id, flags, 0, name, name, 0), the others contacts (id,
     * flags, group, email, nick, phones). Flag bit 0 deletes.
     */
    private static int modify(User user, PacketBuffer pb) {
        int id = pb.readInt();
        int flags = pb.readInt();
        int group = pb.readInt();
        if (id < 20) {
            if (id >= user.groups.size() || (((Integer) ((Object[]) user.groups.elementAt(id))[0]).intValue() & 1) != 0) {
                return 1;
            }
            String name = pb.readStringWithDefault(null);
            user.groups.setElementAt(new Object[] { Integer.valueOf(flags), name }, id);
            if ((flags & 1) != 0) {
                for (int i = 0; i < user.contacts.size(); i++) {
                    Object[] e = (Object[]) user.contacts.elementAt(i);
                    if (((Integer) e[1]).intValue() == id && (((Integer) e[0]).intValue() & 1) == 0) {
                        e[1] = Integer.valueOf(0);
                    }
                }
            }
            return 0;
        }
        if (id - 20 >= user.contacts.size() || (((Integer) ((Object[]) user.contacts.elementAt(id - 20))[0]).intValue() & 1) != 0) {
            return 1;
        }
        Object[] e = (Object[]) user.contacts.elementAt(id - 20);
        String email = pb.readCharString();
        String nick = pb.readStringWithDefault(null);
        String phones = pb.readCharString();
        if (!email.equalsIgnoreCase((String) e[2])) {
            return 1;
        }
        e[0] = Integer.valueOf(flags);
        e[1] = Integer.valueOf(group);
        e[3] = nick;
        e[4] = phones;
        return 0;
    }

    /** 0x1022: int mode (0x80000001 hidden), LPS key, LPSU title. */
    private static void presence(User user, PacketBuffer pb) {
        int mode = pb.readInt();
        user.statusKey = pb.readCharString();
        user.statusTitle = pb.readStringWithDefault(null);
        // the hidden mode shows as offline to the others
        user.status = mode == 0x80000001 ? 0 : mode;
        broadcast(user, 0x100f, presenceOf(user));
    }

    private static PacketBuffer presenceOf(User user) {
        return BufferPool.newPacket().appendIntLE(user.status).appendPrefixedAscii(user.statusKey).appendPrefixedUtf16(user.statusTitle)
                .appendPrefixedUtf16("").appendPrefixedAscii(user.login).appendIntLE(0).appendPrefixedAscii("");
    }

    /** 0x1048 to a logged-in user: int unread count, LPSU sender, LPSU subject. */
    public static synchronized void newMail(String login, int unread, String from, String subject) {
        User user = (User) users.get(login.toLowerCase());
        if (user != null && user.conn != null) {
            user.conn.send(0x1048, -1, BufferPool.newPacket().appendIntLE(unread).appendPrefixedUtf16(from).appendPrefixedUtf16(subject));
        }
    }

    /** The address book of a login (the mail's contacts picker): address and nick of each contact it lists. */
    static synchronized java.util.List<String[]> addressBook(String login) {
        java.util.List<String[]> book = new java.util.ArrayList<String[]>();
        User user = (User) users.get(login.toLowerCase());
        for (int i = 0; user != null && i < user.contacts.size(); i++) {
            Object[] e = (Object[]) user.contacts.elementAt(i);
            if ((((Integer) e[0]).intValue() & 1) == 0) {
                book.add(new String[] { (String) e[2], (String) e[3] });
            }
        }
        return book;
    }

    /** Sends to each other logged-in user whose list holds this one. */
    private static void broadcast(User from, int type, PacketBuffer body) {
        byte[] bytes = body.toByteArray();
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            User other = (User) e.nextElement();
            if (other != from && other.conn != null && listed(other, from.login)) {
                if (type != 0x1077 || sees(from, other)) {
                    other.conn.send(type, -1, BufferPool.newPacket().appendBytes(bytes));
                }
            }
        }
    }

    private static boolean listed(User user, String login) {
        for (int i = 0; i < user.contacts.size(); i++) {
            Object[] e = (Object[]) user.contacts.elementAt(i);
            if ((((Integer) e[0]).intValue() & 1) == 0 && login.equals(e[2])) {
                return true;
            }
        }
        return false;
    }

    private static final Hashtable pending = new Hashtable();

    /**
     * 0x1039, an SMS: int flags, LPS number, LPSU text, passed on to the phone network stand-in
     * (org.microemu.cldc.elh, the program's own message address for the number), which writes it
     * to its outbox. The 0x1040 answer is 1 when it went out.
     */
    private static int sms(PacketBuffer pb) {
        pb.readInt();
        String number = pb.readCharString();
        String text = pb.readStringWithDefault(null);
        try {
            MessageConnection net = (MessageConnection) new org.microemu.cldc.elh.Connection()
                    .open(BufferPool.buildNameString(BufferPool.stringBufferFor(399547).append(number)));
            TextMessage message = (TextMessage) net.newMessage(Registry.getString(268471));
            message.setPayloadText(text);
            net.send(message);
            net.close();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 0x1029, the user info of an address: int field, LPS value pairs (field 0 the name before the
     * '@', 1 the part after it). The 0x1028 answer (BufferPool.readFolderList) is 0 for no such user,
     * else 1 and the user's record: 2 fields, 1 record, 0, the names 1 and 3 of the table's list 911,
     * then the nick (its lists' name of the user) and the address (UTF-16).
     */
    private static PacketBuffer info(PacketBuffer pb) {
        String[] fields = { "", "" };
        while (pb.size > 0) {
            int i = pb.readInt();
            String value = pb.readCharString().toLowerCase();
            if (i < 2) {
                fields[i] = value;
            }
        }
        User found = (User) users.get(fields[1].length() == 0 ? fields[0] : fields[0] + "@" + fields[1]);
        if (found == null) {
            return BufferPool.newPacket().appendIntLE(0);
        }
        String[] names = split(Registry.getString(911), '\0');
        int at = found.login.indexOf('@');
        return BufferPool.newPacket().appendIntLE(1).appendIntLE(2).appendIntLE(1).appendIntLE(0)
                .appendPrefixedAscii(names[1]).appendPrefixedAscii(names[3])
                .appendPrefixedAscii(at < 0 ? found.login : found.login.substring(0, at)).appendPrefixedUtf16(found.login);
    }

    /**
     * 0x1008: int flags, LPS to, then the text part, passed on as it came after the message id,
     * the flags and the sender. A recipient not logged in gets it as an offline message at login.
     */
    private static void message(Conn c, int seq, PacketBuffer pb) {
        int flags = pb.readInt();
        String to = pb.readCharString().toLowerCase();
        User target = (User) users.get(to);
        boolean typing = (flags & 0x400) != 0;
        if (target == null) {
            if (!typing) {
                c.send(0x1012, seq, BufferPool.newPacket().appendIntLE(1));
            }
            return;
        }
        int id = nextMessage++;
        if (target.conn != null) {
            target.conn.send(0x1009, -1, BufferPool.newPacket().appendIntLE(id).appendIntLE(flags).appendPrefixedAscii(c.user.login).appendBuffer(pb));
        } else if (!typing) {
            String text = pb.readStringOrNull(flags & 0x200008);
            StringBuffer mail = new StringBuffer();
            mail.append(Registry.getString(787977)).append(": ").append(Integer.toHexString(flags & 0x200008)).append('\n');
            mail.append(Registry.getString(263658)).append(": ").append(System.currentTimeMillis()).append('\n');
            mail.append(Registry.getString(266114)).append(": ").append(c.user.login).append('\n');
            mail.append('\n');
            try {
                mail.append((flags & 0x200008) != 0 ? text : BufferPool.newPacket().appendBytes(text.getBytes("UTF-8")).toBase64String());
            } catch (Exception e) {
            }
            target.offline.addElement(new Object[] { Integer.valueOf(id), mail.toString() });
        }
        if (!typing) {
            pending.put(Integer.valueOf(id), new Object[] { c, Integer.valueOf(seq) });
        }
    }

    /**
     * The recipient's program has message id: 0x1011 (LPS sender, int id) from a logged-in
     * recipient, 0x101e (int id) for an offline message at its login; the sender gets its 0x1012.
     */
    private static void delivered(int id) {
        Object[] p = (Object[]) pending.remove(Integer.valueOf(id));
        if (p != null && ((Conn) p[0]).user != null) {
            ((Conn) p[0]).send(0x1012, ((Integer) p[1]).intValue(), BufferPool.newPacket().appendIntLE(0));
        }
    }

    /**
     * 0x1075: int kind, string list, LPS key, fields block; 0x1076: string list, LPS key (sharing
     * ends). Kind 1 shows the record to every user whose list holds the sender; kind 0 to the
     * logins of the string list (the visibility list), or without one to the sender's own
     * contacts. They get 0x1077: LPS sender, one-record vector.
     */
    private static void location(User user, int type, PacketBuffer pb) {
        if (type == 0x1075) {
            user.locationKind = pb.readInt();
            user.locationList.removeAllElements();
            PacketBuffer list = pb.splitOff();
            for (int n = list.size > 0 ? list.readInt() : 0; --n >= 0;) {
                user.locationList.addElement(list.readCharString().toLowerCase());
            }
        } else {
            pb.splitOff();
        }
        PacketBuffer record = BufferPool.newPacket().appendPrefixedAscii(pb.readCharString());
        if (type == 0x1075) {
            record.appendBuffer(pb);
        } else {
            record.appendIntLE(0);
        }
        byte[] bytes = record.toByteArray();
        user.location = type == 0x1075 ? bytes : null;
        broadcast(user, 0x1077, locationOf(user, bytes));
    }

    private static PacketBuffer locationOf(User user, byte[] record) {
        return BufferPool.newPacket().appendPrefixedAscii(user.login).appendIntLE(1).appendIntLE(1).appendIntLE(record.length).appendBytes(record);
    }

    private static boolean sees(User from, User to) {
        if (from.locationKind == 1) {
            return true;
        }
        return from.locationList.size() > 0 ? from.locationList.contains(to.login) : listed(from, to.login);
    }
}
