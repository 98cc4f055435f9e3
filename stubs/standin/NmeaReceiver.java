/*
 * Device stand-in, not part of the program: a Bluetooth GPS receiver on bluecove-emu's emulated stack. It
 * offers a serial port service and sends, once a second, an RMC and a GGA sentence (NMEA 0183, with their
 * checksums) computed from the position in the system property "nmea.position" ("latitude,longitude" in
 * degrees), read anew for each pair, so a changed property moves the fix. start() runs it when that
 * property is set (main runs it alone, in a process of its own). The emulated devices meet in bluecove-emu's device manager, which this stand-in serves
 * over RMI on 127.0.0.1:17099; the program joins it with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=17099.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public final class NmeaReceiver implements Runnable {

    public static final int PORT = 17099;

    private static Thread device;

    /** Runs the receiver alone until its standard input ends (the process that started it is gone). */
    public static void main(String[] args) throws Exception {
        start();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    public static synchronized void start() throws IOException {
        if (device != null || System.getProperty("nmea.position") == null) {
            return;
        }
        // The device manager of the emulated stack, served to the program's process over RMI
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            }
        });
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(PORT));
        device = new Thread(new NmeaReceiver());
        device.setDaemon(true);
        device.start();
    }

    public void run() {
        try {
            // This thread is a device of its own, beside the program's
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector
                    .open("btspp://localhost:0000110100001000800000805F9B34FB;name=GPS");
            while (true) {
                final StreamConnection connection = service.acceptAndOpen();
                new Thread(new Runnable() {
                    public void run() {
                        send(connection);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(StreamConnection connection) {
        try {
            OutputStream out = connection.openOutputStream();
            while (true) {
                String[] position = System.getProperty("nmea.position", "0,0").split(",");
                double latitude = Double.parseDouble(position[0].trim());
                double longitude = Double.parseDouble(position[1].trim());
                out.write(sentences(latitude, longitude, System.currentTimeMillis()).getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            // the program closed the connection
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /** An RMC and a GGA sentence for this position and time. */
    static String sentences(double latitude, double longitude, long time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        String clock = String.format(Locale.ROOT, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        String lat = angle(latitude, 2) + (latitude < 0 ? ",S" : ",N");
        String lon = angle(longitude, 3) + (longitude < 0 ? ",W" : ",E");
        // Speed and course stay 0.0 even when nmea.position moves, and GGA always gives fix
        // quality 1, 8 satellites, HDOP 1.0 and altitude 150.0 m. A real receiver reports measured
        // values for all of these.
        return checked("GPRMC," + clock + ",A," + lat + "," + lon + ",0.0,0.0," + date + ",,,A")
                + checked("GPGGA," + clock + "," + lat + "," + lon + ",1,08,1.0,150.0,M,14.0,M,,");
    }

    // degrees and decimal minutes, ddmm.mmmm or dddmm.mmmm
    private static String angle(double degrees, int width) {
        degrees = Math.abs(degrees);
        int whole = (int) degrees;
        return String.format(Locale.ROOT, "%0" + width + "d%07.4f", whole, (degrees - whole) * 60.0);
    }

    private static String checked(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + String.format(Locale.ROOT, "*%02X\r\n", sum);
    }
}
