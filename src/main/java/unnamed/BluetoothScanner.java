/*
 * Runs a general Bluetooth device inquiry and returns the found devices as strings that join each
 * friendly name and address with a NUL character. scanDevices starts the inquiry with this object
 * as listener, and the platform's callbacks fill the devices vector and set inquiryResult while
 * the calling thread polls that field. Two overlapping scans would share the same vector and
 * result field.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothScanner
        implements DiscoveryListener {

    /**
     * Holds RemoteDevice objects while the inquiry runs, then the same vector is rewritten in
     * place with name strings and returned.
     */
    private Vector devices;
    private volatile int inquiryResult;

    /**
     * Blocks, polling every 20 ms, until inquiryCompleted reports; any result other than
     * INQUIRY_COMPLETED is rethrown as a failure.
     */
    public final Vector scanDevices() {
        try {
            // -1 means no result yet, and it is reset before the inquiry starts so a result from
            // an earlier scan cannot end the wait.
            inquiryResult = -1;
            devices = BufferPool.acquireVector();
            LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(
                    DiscoveryAgent.GIAC,
                    this
            );
            while (inquiryResult == -1) {
                try {
                    Thread.sleep(20);
                } catch (Throwable t) {
                }
            }
            if (inquiryResult != DiscoveryListener.INQUIRY_COMPLETED) {
                throw new Throwable();
            }
            // Walks backwards and replaces each RemoteDevice with its string; when the
            // friendly-name lookup fails or gives null, the address is used as the name too.
            int i = devices.size();
            while (--i >= 0) {
                RemoteDevice device = (RemoteDevice) devices.elementAt(i);
                String name = null;
                try {
                    name = device.getFriendlyName(false);
                } catch (Throwable t) {
                }
                String address = device.getBluetoothAddress();
                if (name == null) { name = address; }
                devices.setElementAt(
                        name + '\0' + address,
                        i
                );
            }
            return devices;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        devices.addElement(device);
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
    }

    public final void inquiryCompleted(int discType) {
        inquiryResult = discType;
    }

    // Propagates any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so any throwable, checked or not, leaves here undeclared;
        // the return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
