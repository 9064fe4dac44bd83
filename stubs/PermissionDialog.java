// Stand-in for the system's USB permission dialog, which Robolectric leaves unanswered: it answers
// as the user would, by the setting `grant`, and sends the app's PendingIntent with the answer.
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {
    public static boolean grant;
    public static int asked;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        asked++;
        if (grant) grantPermission(device);
        pi.send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
    }
}
