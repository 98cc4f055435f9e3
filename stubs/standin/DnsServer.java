/*
 * Stand-in, not part of the program: the DNS server (UDP, 127.0.0.1:17253) that the XMPP account's
 * service lookup asks (MapItemGroup.sendDnsQuery, datagram address 1842478 in the table). It
 * answers a service query for a name in its table with one SRV record (host and port), and any
 * other name with "name error" and no answer, which the client takes as "no record".
 *
 * The query's header and trailer and the service prefix of the name are the table's pieces
 * (793930, 335190, 1187100), read through the program's own PacketBuffer and Registry.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;

import unnamed.BufferPool;
import unnamed.PacketBuffer;
import unnamed.Registry;

public final class DnsServer implements Runnable {

    public static final int PORT = 17253;

    // domain -> "host:port"
    private static final Hashtable records = new Hashtable();
    private static DatagramSocket socket;

    public static synchronized void start() {
        if (socket != null) {
            return;
        }
        Table.load();
        try {
            socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException("DNS stand-in: port " + PORT, e);
        }
        Thread t = new Thread(new DnsServer(), "dns-standin");
        t.setDaemon(true);
        t.start();
    }

    /** Adds the service record of a domain: its XMPP service is at host:port. */
    public static void add(String domain, String host, int port) {
        records.put(domain, host + ":" + port);
    }

    public void run() {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = answer(BufferPool.newPacket().appendRange(in.getData(), 0, in.getLength()).toByteArray());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (Exception e) {
                System.out.println("dns: " + e);
            }
        }
    }

    /** The reply to one query, or null when it is not a query of the client's form. */
    static byte[] answer(byte[] query) {
        byte[] head = BufferPool.newPacket().appendVarInt(793930).toByteArray();
        byte[] tail = BufferPool.newPacket().appendVarInt(335190).toByteArray();
        int end = query.length - tail.length;
        if (end < head.length || !same(query, 0, head) || !same(query, end, tail)) {
            return null;
        }
        // the name: length-prefixed labels between header and trailer
        StringBuffer name = new StringBuffer();
        PacketBuffer labels = BufferPool.newPacket().appendRange(query, head.length, end - head.length);
        while (labels.size > 0) {
            int len = labels.readUnsignedByte();
            if (name.length() > 0) {
                name.append('.');
            }
            while (--len >= 0) {
                name.append((char) labels.readUnsignedByte());
            }
        }
        String prefix = Registry.getString(1187100);
        String target = name.toString().startsWith(prefix)
                ? (String) records.get(name.substring(prefix.length())) : null;
        System.out.println("dns: " + name + " -> " + target);

        // Whatever type the question asked, the reply's question section says SRV and class IN. A
        // found name gets one answer with priority 0, weight 0 and a 300-second time to live. A
        // real DNS server repeats the type that was asked and answers with the zone's own values.
        PacketBuffer out = BufferPool.newPacket()
                .appendRange(query, 0, 2)                          // the query's id
                .appendShortBE(target != null ? 0x8580 : 0x8583)   // response, authoritative; 3 = name error
                .appendShortBE(1).appendShortBE(target != null ? 1 : 0).appendShortBE(0).appendShortBE(0)
                .appendRange(query, head.length, end - head.length).appendByte(0)
                .appendShortBE(33).appendShortBE(1);               // type SRV, class IN
        if (target != null) {
            int colon = target.lastIndexOf(':');
            PacketBuffer data = BufferPool.newPacket().appendShortBE(0).appendShortBE(0)
                    .appendShortBE(Integer.parseInt(target.substring(colon + 1)));
            String[] hostLabels = target.substring(0, colon).split("\\.");
            for (int i = 0; i < hostLabels.length; i++) {
                data.appendLengthAndChars(hostLabels[i]);
            }
            data.appendByte(0);
            out.appendShortBE(0xC00C)                              // the name: pointer to the question
                    .appendShortBE(33).appendShortBE(1).appendIntBE(300).appendShortBE(data.size).appendBuffer(data);
        }
        return out.toByteArray();
    }

    private static boolean same(byte[] data, int at, byte[] piece) {
        for (int i = 0; i < piece.length; i++) {
            if (data[at + i] != piece[i]) {
                return false;
            }
        }
        return true;
    }
}
