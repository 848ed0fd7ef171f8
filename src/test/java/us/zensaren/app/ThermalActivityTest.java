package us.zensaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThermalActivityTest {

    static UsbDevice usbDevice(String name, int vendorId, int productId, int deviceClass) {
        return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
    }

    @Test public void startsWithItsLayoutAndListsTheRawUsbDevicesWhileWaiting() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 1133, 49948, 3), true);

        ThermalActivity activity = Robolectric.buildActivity(ThermalActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        assertEquals(View.GONE, activity.findViewById(R.id.thermal_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.crosshair_view).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String text = status.getText().toString();
        assertTrue(text, text.startsWith("Waiting for thermal camera"));
        assertTrue(text, text.contains("USB: vid=1133 pid=49948 class=3\n"));
        assertTrue(text, text.endsWith("(Android sees 1 USB device(s), UVC: 0)"));

        // Re-polled every 1.5 s: a second non-camera device shows up in the next scan.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 1, 2, 9), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(status.getText().toString().endsWith("(Android sees 2 USB device(s), UVC: 0)"));
    }
}
