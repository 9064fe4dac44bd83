// Stand-in for a USB ESC/POS printer: a device built from the framework's USB classes in
// Robolectric's UsbManager, and a UsbDeviceConnection shadow that keeps what is sent to it
// (Robolectric's own blocks on a 4096-byte transfer).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter {
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public static final List<Integer> transfers = new ArrayList<>();
    /** busy: another program holds the interface; broken: transfers fail. */
    public static boolean busy, broken, closed;

    /** Robolectric never resets a custom shadow's static state. */
    public static void reset() {
        received.reset();
        transfers.clear();
        busy = broken = closed = false;
    }

    /** Attaches a printer with one interface of the given class that holds a bulk OUT endpoint. */
    public static void attach(int vendorId, int productId, String name, int interfaceClass, boolean granted) {
        UsbInterface iface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] {iface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId + "-" + productId,
                vendorId, productId, 0, 0, 0, null, name, "1.0", new UsbConfiguration[] {config}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, granted);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface iface, boolean force) {
        return !busy;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface iface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (broken) return -1;
        received.write(buffer, offset, length);
        transfers.add(length);
        return length;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
