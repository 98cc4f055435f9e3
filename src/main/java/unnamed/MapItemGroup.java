/*
 * Lets several map items stand in as one: the position is the integer mean of the children's
 * positions, indexed coordinates come from a KeyedPairCache given this group, and the label counts
 * the children. The same class also resolves a chat session's server address. prepareArgs hands
 * the session to a CommandWorker, and connect sends a name query over a datagram connection,
 * parses the reply into host:port and sets it on the session. The datagram exchange runs under
 * Dispatcher lock 0, and its connection is closed on every exit path.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Aggregates child map items and reports the average of their counts and indexes.
 */
public final class MapItemGroup implements MapItem {
    /**
     * Cleared by onShow and set by onHide; isActive needs it true and at least one child.
     */
    private boolean enabled;
    public Vector children;
    /**
     * Set to 5 by the byte constructor; getLabel picks its format from it.
     */
    private int kind;
    private KeyedPairCache filter;

    // The byte argument only selects this initializing constructor.
    public MapItemGroup(byte flag) {
        kind = 5;
        enabled = true;
        children = BufferPool.acquireVector();
        filter = new KeyedPairCache();
    }

    public final void addChild(MapItem child) {
        children.addElement(child);
        // mapXAt and mapYAt read through this cache with the group itself, and its key is reset to
        // -1 whenever a child is added.
        filter.key = -1;
    }

    public final int getMapKind() {
        return kind;
    }

    public final boolean isActive() {
        return enabled && children.size() > 0;
    }

    public final void onShow() {
        enabled = false;
    }

    public final void onHide() {
        enabled = true;
    }

    private final MapItem getChild(int index) {
        return (MapItem) children.elementAt(index);
    }

    /**
     * Sums into a long so many large coordinates cannot overflow before dividing; the division
     * truncates, e.g. 10, 11 and 13 give 34 / 3 = 11. With no children the division throws
     * ArithmeticException.
     */
    public final int getMapX() {
        long total = 0L;
        int i = children.size();
        while (--i >= 0) {
            total += getChild(i).getMapX();
        }

        return (int) (total / children.size());
    }

    public final int getMapY() {
        long total = 0L;
        int i = children.size();
        while (--i >= 0) {
            total += getChild(i).getMapY();
        }

        return (int) (total / children.size());
    }

    public final int mapXAt(int index) {
        return filter.firstFor(index, this);
    }

    public final int mapYAt(int index) {
        return filter.secondFor(index, this);
    }

    /**
     * Kind 5 gives a fixed string followed by the child count. Any other kind names the first
     * child and counts the others, e.g. three children give the first label, a separator, 2 and
     * the plural form chosen for 2.
     */
    public final String getLabel() {
        StringBuffer sb = BufferPool.acquireStringBuffer();
        int size = children.size();
        if (kind == 5) {
            sb.append(Registry.getString(444)).append(size);
        } else {
            sb.append(((MapItem) children.firstElement()).getLabel())
                    .append(Registry.getString(445)).append(--size)
                    .append(Registry.getString(441 + Lists.pluralIndex(size)));
        }

        return BufferPool.buildNameString(sb);
    }

    public final int getLayer() {
        return 10;
    }

    public final boolean isEnabled() {
        return true;
    }

    public MapItemGroup() {}

    public static Object[] prepareArgs(ChatSession session) {
        Object[] args = Lists.toArgs(session);
        new CommandWorker(33, args);
        return args;
    }

    /**
     * Any failure in the lookup, the parsing or the port conversion is stored on the session
     * through setError instead of propagating.
     */
    public static void connect(Object[] args) {
        try {
            String host;
            // The lookup result has the form host:port; when it has no colon, the account's domain
            // and port 5222 are used.
            if ((host = buildQueryName(((ChatSession) args[0]).name)) != null
                    && host.indexOf(':') > 0) {
                // The part before the colon becomes the host and the part after is parsed as the
                // port, e.g. "a.b:5223" gives host a.b and port 5223.
                Vector parts = Lists.split(host, ':');
                ((ChatSession) args[0]).setHostPort(Lists.get(parts, 0),
                        Integer.parseInt(Lists.get(parts, 1)));
                BufferPool.releaseVector(parts);
            } else {
                ChatSession session = (ChatSession) args[0];
                session.setHostPort(session.getLabel(), 5222);
            }
        } catch (Throwable t) {
            ((ChatSession) args[0]).setError(t);
        }
    }

    /**
     * Takes the account name's text after the position TileLoader.indexOfAt reports, prefixes it
     * through formatPrefixed, and sends the result as the query name.
     */
    private static String buildQueryName(String host) throws Throwable {
        return sendDnsQuery(TileLoader.formatPrefixed(1187100,
                TileLoader.tailIntern(host, TileLoader.indexOfAt(host) + 1)));
    }

    /**
     * Holds Dispatcher lock 0 for the whole exchange; the finally block closes the connection and
     * releases the lock even when sending, receiving or parsing fails.
     */
    private static String sendDnsQuery(String domain) throws Throwable {
        DatagramConnection connection = null;
        try {
            Dispatcher.acquireLock(0);

            // Writes each dot-separated label with its length before its characters, between two
            // fixed encoded blocks.
            Vector labels = Lists.split(domain, '.');
            PacketBuffer out = BufferPool.newPacket().appendVarInt(793930);
            for (int i = 0; i < Lists.size(labels); i++) {
                out.appendLengthAndChars(Lists.get(labels, i));
            }

            BufferPool.releaseVector(labels);
            out.appendVarInt(335190);

            connection = (DatagramConnection) MenuController.openConnection(
                    Registry.getString(1842478));
            connection.send(
                    connection.newDatagram(out.data, out.size));
            out.reset();
            Datagram datagram;
            // A single receive into a 512-byte datagram, with no retry; the reply is parsed from
            // its data array.
            connection.receive(datagram = connection.newDatagram(512));
            return parseDnsResponse(datagram.getData());
        } finally {
            MenuController.closeQuietly(connection);
            Dispatcher.releaseLock(0);
        }
    }

    /**
     * Reads the reply at fixed offsets. A count sits after the first six bytes, and zero or a
     * negative value returns null. A four-byte field follows, then the echoed name as
     * length-prefixed labels ending in a zero byte.
     */
    private static String parseDnsResponse(byte[] data) {
        PacketBuffer in = BufferPool.newPacket().wrap(data);
        in.skip(6);
        if (in.readShortBE() <= 0) {
            return null;
        }

        in.readInt();
        int len;
        while ((len = in.readUnsignedByte()) != 0) {
            while (--len >= 0) {
                in.readUnsignedByte();
            }
        }

        // Skips 20 bytes of fixed fields to reach the port, then rebuilds the target name label by
        // label.
        in.skip(20);
        int port = in.readShortBE();
        PacketBuffer host = BufferPool.newPacket();
        int remaining = in.readUnsignedByte();
        // Copies bytes while the current label has some left. When it runs out, a nonzero next
        // length adds a dot and a zero length ends the name, e.g. labels "ab" and "c" with port
        // 5222 give "ab.c:5222".
        while (true) {
            if (--remaining < 0) {
                if ((remaining = in.readUnsignedByte()) != 0) {
                    host.appendByte(46);
                    continue;
                }
                return host.appendByte(58).appendIntText(port).takeString();
            }
            host.appendByte(in.readUnsignedByte());
        }
    }
}
