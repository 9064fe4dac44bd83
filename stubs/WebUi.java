// Stand-in for the kiosk's web UI (not in this repository) calling KassPrinter as Capacitor's
// native-bridge.js does, and for the device's WebView package. Its test is the README's start.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;

import mn.kass.kiosk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPrinter.class, PermissionDialog.class})
public class WebUi {
    private static int callbacks;

    @Test
    public void start() throws Exception {
        UsbPrinter.reset();
        PermissionDialog.grant = "grant".equals(System.getProperty("dialog"));
        String usb = System.getProperty("usb");
        if (usb != null) {
            String[] p = usb.split(":", 4); // vendorId:productId:interfaceClass:name
            UsbPrinter.attach(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[3], Integer.parseInt(p[2]),
                    Boolean.getBoolean("permission"));
        }
        System.out.println(call(launch(), System.getProperty("call"), System.getProperty("options", "{}")));
        if (UsbPrinter.received.size() > 0) {
            System.out.println("USB printer received " + UsbPrinter.received.size() + " bytes:");
            System.out.println(UsbPrinter.received.toString(StandardCharsets.ISO_8859_1));
        }
    }

    /** Launches MainActivity as Android does, with a current WebView package installed. */
    public static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one KassPrinter call to the bridge and returns its reply, window.Capacitor.fromNative(...). */
    public static String call(MainActivity activity, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbacks);
        JSObject message = new JSObject().put("callbackId", id).put("pluginId", "KassPrinter")
                .put("methodName", method).put("options", new JSObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plug-in replies from its own threads; the reply reaches the WebView on the main looper.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = shadowOf(webView).getLastEvaluatedJavascript();
            if (reply != null && reply.contains("\"callbackId\":\"" + id + "\"")) return reply;
        }
        throw new AssertionError("No reply to " + method);
    }
}
