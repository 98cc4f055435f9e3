/*
 * Stand-in for the host's "btspp://" URLs (JSR-82 serial port profile): MicroEmulator's Connector.open looks
 * up org.microemu.cldc.<scheme>.Connection and has none for btspp; this one hands the URL to BlueCove's own
 * connector, which opens it on the Bluetooth stack the system property bluecove.stack names (bluecove-emu's
 * emulated stack with -Dbluecove.stack=emulator).
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
