/*
 * Stand-in launcher, not part of the program: starts every server stand-in of stubs/standin on
 * 127.0.0.1 (ports in the README) and keeps them running until the process is stopped.
 */
package standin;

public final class StandIns {

    public static void main(String[] args) throws Exception {
        Table.load();
        // one line per server stand-in: Name.start();
        ClientServer.start();
        XmppServer.start();
        DnsServer.start();
        TileServer.start();
        NmeaReceiver.start();
        FlapServer.start();
        HttpServer.start();
        MapServer.start();
        PositionServer.start();
        Thread.currentThread().join();
    }
}
