/*
 * Sends raw ESC/POS bytes, given as Base64, to a printer either over TCP or over a USB bulk-OUT
 * endpoint. printRaw checks its arguments, then decodes and writes on a new thread. usbStatus and
 * printUsb both find the device with findPrinter and check USB permission. If permission is
 * missing, requestPermission asks the system and reports the answer through a one-shot broadcast
 * receiver. printUsb hands the decoded bytes to writeAsync, whose thread runs writeUsb: open the
 * device, claim the interface, write in chunks, then release and close.
 */
package mn.kass.kiosk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Принтер рүү шууд хэвлэх Capacitor плагин.
 *
 *  1) Сүлжээний (Ethernet/Wi-Fi) принтер — TCP (анхдагч порт 9100): `printRaw`.
 *  2) USB-ээр шууд залгасан (кабел) ESC/POS принтер: `usbStatus` / `printUsb`.
 *
 * USB permission, endpoint сонголт, raw ESC/POS бичилтийг энд удирдана.
 */
@CapacitorPlugin(name = "KassPrinter")
public class KassPrinterPlugin extends Plugin {

    /**
     * Bounds only the socket connect in printRaw: after 3000 ms with no connection, connect throws
     * and the call is rejected.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    /** Base64-ээр ирсэн ESC/POS raw буферыг host:port руу TCP-ээр шууд явуулна. */
    @PluginMethod
    public void printRaw(PluginCall call) {
        String host = call.getString("host");
        // The port defaults to 9100 when the caller passes none.
        Integer port = call.getInt("port", 9100);
        String payload = call.getString("payload"); // Base64
        // Arguments are checked on the calling thread, so a missing host or payload rejects at
        // once without starting a thread.
        if (host == null || host.isEmpty() || payload == null) {
            call.reject("host/payload шаардлагатай");
            return;
        }
        // The socket work runs on its own thread, so printRaw returns straight away and the call
        // is settled later from that thread.
        new Thread(() -> {
            try {
                // Invalid Base64 makes decode throw IllegalArgumentException, which the catch
                // below turns into a rejection.
                byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
                // try-with-resources closes the socket after the flush, so resolve is only called
                // once the connection is closed.
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    OutputStream out = socket.getOutputStream();
                    out.write(bytes);
                    out.flush();
                }
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "Хэвлэх үед алдаа гарлаа", e);
            }
        }).start();
    }

    /** Bulk-OUT endpoint-тэй USB төхөөрөмжийг (ихэвчлэн принтер) олно.
     *  vendorId/productId дамжуулвал түүнийг ашиглана, үгүй бол class=7 (Printer)
     *  эсвэл vendor-specific (255) төхөөрөмжөөс авна. */
    private UsbDevice findPrinter(UsbManager um, PluginCall call) {
        // A null manager gives null, which both callers treat as "no printer found".
        if (um == null) return null;
        Integer vid = call.getInt("vendorId");
        Integer pid = call.getInt("productId");
        UsbDevice vendorFallback = null;
        for (UsbDevice d : um.getDeviceList().values()) {
            // When both ids are given, only an exact vendor and product match counts, with no
            // interface check. If only one id is given, the class-based search below is used.
            if (vid != null && pid != null) {
                if (d.getVendorId() == vid && d.getProductId() == pid) return d;
                continue;
            }
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface iface = d.getInterface(i);
                if (bulkOut(iface) == null) continue;
                // A printer-class interface wins at once. Only the first vendor-specific device is
                // remembered as a fallback. For example, with list [vendor-specific A,
                // printer-class B], B is returned; with list [A] alone, A is returned after the
                // loop.
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return d;
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && vendorFallback == null) {
                    vendorFallback = d;
                }
            }
        }
        return vendorFallback;
    }

    /**
     * Returns the first endpoint that is both bulk and OUT, or null if the interface has none.
     */
    private static UsbEndpoint bulkOut(UsbInterface iface) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint e = iface.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                return e;
            }
        }
        return null;
    }

    /**
     * This is the JSON shape returned for a found device. A missing product name is replaced by a
     * fixed label.
     */
    private static JSObject describe(UsbDevice d, boolean hasPermission) {
        JSObject ret = new JSObject();
        ret.put("found", true);
        String name = d.getProductName();
        ret.put("name", name != null ? name : "USB принтер");
        ret.put("vendorId", d.getVendorId());
        ret.put("productId", d.getProductId());
        ret.put("hasPermission", hasPermission);
        return ret;
    }

    /**
     * The same action string is used for the receiver's filter and for the PendingIntent, which is
     * what links a permission answer back to its request.
     */
    private static final String ACTION_USB_PERMISSION = "mn.kass.kiosk.USB_PERMISSION";

    @PluginMethod
    public void usbStatus(PluginCall call) {
        UsbManager um = usbManager();
        UsbDevice dev = findPrinter(um, call);
        if (dev == null) {
            JSObject ret = new JSObject();
            ret.put("found", false);
            call.resolve(ret);
            return;
        }
        boolean hasPerm = um.hasPermission(dev);
        // requestPermission=true бол зөвшөөрөл байхгүй үед асууна (хариуг нь тэнд resolve хийнэ).
        if (!hasPerm && Boolean.TRUE.equals(call.getBoolean("requestPermission", false))) {
            // The call is not settled here; it is resolved later in the callback with the user's
            // answer.
            requestPermission(um, dev, granted -> call.resolve(describe(dev, granted)));
            return;
        }
        // Without requestPermission, the current permission state is reported and no prompt is
        // shown.
        call.resolve(describe(dev, hasPerm));
    }

    @PluginMethod
    public void printUsb(PluginCall call) {
        String payload = call.getString("payload"); // ESC/POS бичилт, Base64
        if (payload == null) {
            call.reject("payload шаардлагатай");
            return;
        }
        UsbManager um = usbManager();
        UsbDevice dev = findPrinter(um, call);
        if (dev == null) {
            call.reject("USB принтер олдсонгүй. Кабель болон тэжээлийг шалгана уу.");
            return;
        }
        byte[] bytes;
        try {
            // The payload is decoded before any permission prompt, so bad Base64 rejects without
            // asking the user.
            bytes = Base64.decode(payload, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage(), e);
            return;
        }
        if (um.hasPermission(dev)) {
            writeAsync(um, dev, bytes, call);
        } else {
            // Нэг удаагийн зөвшөөрөл асууж, зөвшөөрвөл хэвлэнэ.
            requestPermission(um, dev, granted -> {
                // The decoded bytes are captured by the lambda and written only if the user grants
                // permission.
                if (granted) writeAsync(um, dev, bytes, call);
                else call.reject("USB принтер ашиглах зөвшөөрөл өгөгдөөгүй байна.");
            });
        }
    }

    /**
     * USB I/O runs on a new thread. Any exception from writeUsb, including a missing endpoint or a
     * failed open, becomes a rejection.
     */
    private void writeAsync(UsbManager um, UsbDevice dev, byte[] bytes, PluginCall call) {
        new Thread(() -> {
            try {
                writeUsb(um, dev, bytes);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "USB принтер рүү хэвлэж чадсангүй", e);
            }
        }).start();
    }

    /** Bulk-OUT endpoint-тэй интерфэйсийг claim хийж, raw байтыг USB_CHUNK
     *  хэмжээтэй хэсгээр bulkTransfer-ээр бичнэ. */
    private static void writeUsb(UsbManager um, UsbDevice dev, byte[] bytes) throws Exception {
        UsbInterface iface = null;
        UsbEndpoint out = null;
        // Takes the first interface, in index order, that has a bulk-OUT endpoint, whatever its
        // class. This can differ from the interface that findPrinter matched.
        for (int i = 0; i < dev.getInterfaceCount() && out == null; i++) {
            UsbInterface ifc = dev.getInterface(i);
            UsbEndpoint e = bulkOut(ifc);
            if (e != null) { iface = ifc; out = e; }
        }
        if (out == null) throw new Exception("USB принтерийн гаралтын endpoint олдсонгүй");
        UsbDeviceConnection conn = um.openDevice(dev);
        if (conn == null) throw new Exception("USB принтерийг нээж чадсангүй");
        try {
            // Passing true as the force flag lets the claim detach a kernel driver that holds the
            // interface.
            if (!conn.claimInterface(iface, true)) {
                throw new Exception("USB принтерийг өөр програм ашиглаж байна");
            }
            int offset = 0;
            while (offset < bytes.length) {
                // A 10000-byte payload goes out as chunks of 4096, 4096 and 1808 bytes.
                int chunk = Math.min(USB_CHUNK, bytes.length - offset);
                // A negative return signals a failed or timed-out transfer. A smaller positive
                // count is a partial write.
                int written = conn.bulkTransfer(out, bytes, offset, chunk, USB_TIMEOUT_MS);
                if (written < 0) {
                    throw new Exception("USB принтер хариу өгсөнгүй (цаас дууссан эсвэл унтарсан байж магадгүй)");
                }
                // Advancing by the bytes actually written means a partial transfer resumes from
                // where it stopped.
                offset += written;
            }
        } finally {
            // Runs on success and on failure, so the interface and connection are released even
            // after a throw.
            conn.releaseInterface(iface);
            conn.close();
        }
    }

    /**
     * 4096 bytes is the largest size of one bulkTransfer. Each transfer may wait up to 5000 ms.
     */
    private static final int USB_CHUNK = 4096;
    private static final int USB_TIMEOUT_MS = 5000;

    private UsbManager usbManager() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    private interface PermissionResult { void onResult(boolean granted); }

    private void requestPermission(UsbManager um, UsbDevice dev, PermissionResult cb) {
        Context ctx = getContext();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // Broadcasts with other actions are ignored and leave the receiver registered.
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // Unregistering before the callback makes the receiver fire at most once per
                // request.
                ctx.unregisterReceiver(this);
                cb.onResult(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
                ctx, r, new IntentFilter(ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // The system adds the grant extra and the device to this intent, so it must stay fillable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0; // Android 12+: PendingIntent mutable байх ёстой
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), flags);
        // The answer arrives asynchronously through the receiver registered above.
        um.requestPermission(dev, pi);
    }
}
