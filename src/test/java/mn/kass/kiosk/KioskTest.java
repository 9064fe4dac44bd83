package mn.kass.kiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PermissionDialog;
import stubs.UsbPrinter;
import stubs.WebUi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, PermissionDialog.class})
public class KioskTest {
    private static final int PRINTER = 7, VENDOR = 255;
    private MainActivity activity;

    @Before
    public void start() {
        UsbPrinter.reset();
        PermissionDialog.grant = false;
        PermissionDialog.asked = 0;
        activity = WebUi.launch();
    }

    /** The web UI's call; returns what the bridge sends back in window.Capacitor.fromNative(...). */
    private JSObject call(String method, String options) throws Exception {
        String reply = WebUi.call(activity, method, options);
        return new JSObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
    }

    private String error(String method, String options) throws Exception {
        JSObject reply = call(method, options);
        assertFalse(reply.getBool("success"));
        return reply.getJSObject("error").getString("message");
    }

    private JSObject data(String method, String options) throws Exception {
        JSObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBool("success"));
        return reply.getJSObject("data", new JSObject());
    }

    @Test
    public void startRegistersKassPrinterOnTheBridge() {
        assertTrue(activity.getBridge().getPlugin("KassPrinter").getInstance() instanceof KassPrinterPlugin);
    }

    @Test
    public void usbPrinterAttachOpensMainActivityThroughTheFilter() throws Exception {
        PackageManager pm = activity.getPackageManager();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.queryIntentActivities(attached, 0).get(0).activityInfo.name);
        int filter = pm.getActivityInfo(new ComponentName(activity, MainActivity.class), PackageManager.GET_META_DATA)
                .metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(R.xml.usb_printer_filter, filter);
        boolean printerClass = false;
        XmlResourceParser xml = activity.getResources().getXml(filter);
        for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            printerClass |= e == XmlResourceParser.START_TAG && "7".equals(xml.getAttributeValue(null, "class"));
        }
        assertTrue(printerClass);
    }

    @Test
    public void printRawSendsTheBytesToTheNetworkPrinter() throws Exception {
        byte[] ticket = "\u001b@KASS\nTicket 1\nTotal 5000\n\u001dV\u0000".getBytes("ISO-8859-1");
        try (ServerSocket printer = new ServerSocket(0)) {
            data("printRaw", "{\"host\":\"127.0.0.1\",\"port\":" + printer.getLocalPort()
                    + ",\"payload\":\"" + Base64.encodeToString(ticket, Base64.NO_WRAP) + "\"}");
            try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                assertArrayEquals(ticket, in.readAllBytes());
            }
        }
    }

    @Test
    public void printRawRejectsMissingHostOrPayload() throws Exception {
        for (String options : new String[] {"{\"host\":\"\",\"payload\":\"QQ==\"}", "{\"host\":\"127.0.0.1\"}"}) {
            assertEquals("host/payload шаардлагатай", error("printRaw", options));
        }
    }

    @Test
    public void printRawRejectsWithTheSocketErrorWhenNothingListensOrBase64IsBad() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String printer = "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"payload\":";
        assertEquals("Connection refused", error("printRaw", printer + "\"QQ==\"}"));
        assertEquals("bad base-64", error("printRaw", printer + "\"Q\"}"));
    }

    @Test
    public void usbStatusReportsThePrinterOrNoneAndAsksWhenTold() throws Exception {
        assertEquals("{\"found\":false}", data("usbStatus", "{}").toString());
        UsbPrinter.attach(1208, 514, "POS-80", PRINTER, false);
        assertEquals("{\"found\":true,\"name\":\"POS-80\",\"vendorId\":1208,\"productId\":514,\"hasPermission\":false}",
                data("usbStatus", "{}").toString());
        assertEquals(0, PermissionDialog.asked);
        assertFalse(data("usbStatus", "{\"requestPermission\":true}").getBool("hasPermission"));
        PermissionDialog.grant = true;
        assertTrue(data("usbStatus", "{\"requestPermission\":true}").getBool("hasPermission"));
        assertEquals(2, PermissionDialog.asked);
    }

    @Test
    public void deviceChoicePrefersThePrinterClassUnlessBothIdsAreGiven() throws Exception {
        UsbPrinter.attach(1, 1, "vendor", VENDOR, true);
        UsbPrinter.attach(2, 2, "printer", PRINTER, true);
        assertEquals("printer", data("usbStatus", "{}").getString("name"));
        assertEquals("vendor", data("usbStatus", "{\"vendorId\":1,\"productId\":1}").getString("name"));
        assertFalse(data("usbStatus", "{\"vendorId\":1,\"productId\":2}").getBool("found"));
    }

    @Test
    public void printUsbWritesIn4096ByteTransfersAfterAskingOnce() throws Exception {
        byte[] ticket = new byte[10000];
        new Random(1).nextBytes(ticket);
        UsbPrinter.attach(1208, 514, "POS-80", PRINTER, false);
        PermissionDialog.grant = true;
        data("printUsb", "{\"payload\":\"" + Base64.encodeToString(ticket, Base64.NO_WRAP) + "\"}");
        assertEquals(1, PermissionDialog.asked);
        assertEquals(Arrays.asList(4096, 4096, 1808), UsbPrinter.transfers);
        assertArrayEquals(ticket, UsbPrinter.received.toByteArray());
        assertTrue(UsbPrinter.closed);
    }

    @Test
    public void printUsbRejectsEachFailure() throws Exception {
        assertEquals("payload шаардлагатай", error("printUsb", "{}"));
        String print = "{\"payload\":\"QQ==\"}";
        assertTrue(error("printUsb", print).startsWith("USB принтер олдсонгүй"));
        UsbPrinter.attach(1208, 514, "POS-80", PRINTER, false);
        assertEquals("USB принтер ашиглах зөвшөөрөл өгөгдөөгүй байна.", error("printUsb", print));
        UsbPrinter.attach(1208, 514, "POS-80", PRINTER, true);
        assertEquals("bad base-64", error("printUsb", "{\"payload\":\"Q\"}"));
        UsbPrinter.busy = true;
        assertEquals("USB принтерийг өөр програм ашиглаж байна", error("printUsb", print));
        assertTrue(UsbPrinter.closed);
        UsbPrinter.busy = false;
        UsbPrinter.broken = true;
        assertTrue(error("printUsb", print).startsWith("USB принтер хариу өгсөнгүй"));
        assertEquals(0, UsbPrinter.received.size());
    }
}
