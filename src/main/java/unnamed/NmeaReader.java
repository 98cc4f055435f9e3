/*
 * Reads NMEA text from a stream connection on its own thread, which the constructor starts, and
 * turns fixes into locations passed to Painter.setLocation. Bytes are gathered into lines split on
 * carriage return or line feed. Each non-empty line goes to parseSentence, which accepts $GPRMC
 * with status A and $GPGGA with a nonzero fix field and M in field 10. The connected flag works as
 * a stop signal: execute sets it, the read loop ends, and later sentences and errors are ignored.
 * On exit the stream and connection are closed and Painter.reset is called.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public final class NmeaReader extends PositionSource implements Runnable {
    private String url;
    /**
     * Time of the last accepted fix; parseSentence drops every line that arrives within 1000 ms of
     * it.
     */
    private long lastFixTime;

    public NmeaReader(String url) {
        Dispatcher.doNothing();
        // Wraps the given address between two fixed encoded pieces to form the URL that run opens.
        // The thread starts before the constructor returns.
        this.url = new PacketBuffer().appendVarInt(526328).appendStringRaw(url)
                .appendVarInt(3147776).readRemainingAscii();
        new Thread(this).start();
    }

    public final void execute() {
        connected = true;
    }

    public final void run() {
        StreamConnection connection = null;
        InputStream is = null;
        try {
            connection = (StreamConnection) MenuController.openReadWrite(url);
            url = null;
            try {
                Thread.sleep(100L);
            } catch (Throwable t) {
                ;
            }
            is = ((InputConnection) connection).openInputStream();

            PacketBuffer builder = new PacketBuffer();
            byte[] buffer = BufferPool.newBuffer(2048);

            // Polls every 100 ms, but a blocking read can keep the loop running past execute until
            // data or end of stream arrives.
            while (!connected) {
                try {
                    Thread.sleep(100L);
                } catch (Throwable t) {
                    ;
                }
                int read;
                // End of stream is turned into a throwable so it takes the same reporting path as
                // an I/O error.
                if ((read = is.read(buffer)) < 0) {
                    throw new Throwable();
                }

                // The builder keeps partial lines across reads, so a sentence split over two reads
                // is joined. A CR LF pair yields one empty line, which the size check skips.
                for (int i = 0; i < read; i++) {
                    byte b;
                    if ((b = buffer[i]) == 13 || b == 10) {
                        if (builder.size > 0) {
                            parseSentence(builder.takeString());
                        }
                    } else {
                        builder.appendByte(b);
                    }
                }
            }

        } catch (Throwable t) {
            // Reported only while not stopped, so the failure that follows execute stays silent.
            if (!connected) {
                String message = Registry.getString(782);
                StringBuffer sb = BufferPool.acquireStringBuffer().append(message).append(t);
                String text = BufferPool.buildNameString(sb);
                Dispatcher.doNothing();
                TileLoader.uploadData(text);
            }
        } finally {
            MenuController.closeQuietly(is);
            MenuController.closeQuietly(connection);
            Painter.reset();
        }
    }

    private final void parseSentence(String sentence) {
        Dispatcher.doNothing();

        try {
            Vector parts;
            long now;
            // Checked before splitting, so nothing is parsed for a second after each accepted fix,
            // e.g. a fix at t = 5000 blocks lines until t = 6000.
            if ((now = System.currentTimeMillis()) - lastFixTime < 1000L) {
                return;
            }

            parts = Lists.split(sentence, ',');
            if (TileLoader.matchesVectorAt("$GPRMC", parts, 0)
                    && TileLoader.matchesVectorAt("A", parts, 2)) {
                if (!connected) {
                    lastFixTime = now;
                    String nsPart;
                    String ewPart;
                    // Latitude is ddmm.mmmm, with the first two characters as degrees and the rest
                    // as minutes. For example "4807.038" with N gives 48 + 7.038 / 60 = 48.1173;
                    // any hemisphere other than N negates it.
                    double lat = (Integer.parseInt(TileLoader.headIntern(nsPart = Lists.get(parts, 3), 2))
                            + Double.parseDouble(TileLoader.tailIntern(nsPart, 2)) / 60.0)
                            * (TileLoader.matchesVectorAt("N", parts, 4) ? 1 : -1);
                    // Longitude uses three degree digits, e.g. "01131.000" with E gives 11 + 31 /
                    // 60 = 11.5167.
                    double lon = (Integer.parseInt(TileLoader.headIntern(ewPart = Lists.get(parts, 5), 3))
                            + Double.parseDouble(TileLoader.tailIntern(ewPart, 3)) / 60.0)
                            * (TileLoader.matchesVectorAt("E", parts, 6) ? 1 : -1);
                    Painter.setLocation(toLocation(lat, lon));
                }
            } else if (TileLoader.matchesVectorAt("$GPGGA", parts, 0)
                    && !TileLoader.matchesVectorAt("0", parts, 6)
                    && TileLoader.matchesVectorAt("M", parts, 10)) {
                if (!connected) {
                    lastFixTime = now;
                    String nsPart;
                    String ewPart;
                    // In $GPGGA the position fields sit one index lower than in $GPRMC.
                    double lat = (Integer.parseInt(TileLoader.headIntern(nsPart = Lists.get(parts, 2), 2))
                            + Double.parseDouble(TileLoader.tailIntern(nsPart, 2)) / 60.0)
                            * (TileLoader.matchesVectorAt("N", parts, 3) ? 1 : -1);
                    double lon = (Integer.parseInt(TileLoader.headIntern(ewPart = Lists.get(parts, 4), 3))
                            + Double.parseDouble(TileLoader.tailIntern(ewPart, 3)) / 60.0)
                            * (TileLoader.matchesVectorAt("E", parts, 5) ? 1 : -1);
                    double alt = Float.parseFloat(Lists.get(parts, 9));
                    Painter.setLocation(toLocation(lat, lon));
                }

            }
            BufferPool.releaseVector(parts);
        } catch (Throwable ignored) {
            ;
        }
    }

    private static LocationHolder toLocation(double lat, double lon) {
        return new LocationHolder(new GeoPoint(lat, lon, 0.0F, 0.0F));
    }
}
