package us.zensaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.herohan.uvcapp.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ThermalActivityTest {
    static final String USB_PERMISSION = "us.zensaren.app.USB_PERMISSION";
    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    final UsbDevice cam = usbDevice("/dev/bus/usb/002/005", 3034, 22576, UsbConstants.USB_CLASS_VIDEO);

    static UsbDevice usbDevice(String name, int vendorId, int productId, int deviceClass) {
        return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An RGBX frame whose pixels all hold the grey level v. */
    static byte[] grey(int w, int h, int v) {
        byte[] f = new byte[w * h * 4];
        for (int i = 0; i < f.length; i++) f[i] = (byte) ((i & 3) == 3 ? 0xFF : v);
        return f;
    }

    /** The frame copied straight into a bitmap, in this host's byte order. */
    static Bitmap straight(byte[] frame) {
        Bitmap b = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
        return b;
    }

    ActivityController<ThermalActivity> start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ThermalActivity.class).setup();
    }

    static String status(ThermalActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    static Bitmap shown(ThermalActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.thermal_image)).getDrawable()).getBitmap();
    }

    /** Answers the USB permission request as the system would, through its PendingIntent. */
    void answerUsbPermission(UsbDevice device, boolean granted) throws Exception {
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(USB_PERMISSION)
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no USB permission request", pi);
        if (granted) shadowOf(usb).addOrUpdateUsbDevice(device, true);
        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle(0);
    }

    @Test public void startsWithItsLayoutAndListsTheRawUsbDevicesWhileWaiting() {
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 1133, 49948, 3), true);

        ThermalActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.thermal_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settingsPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.crosshair_view).getVisibility());

        idle(300);
        String text = status(activity);
        assertTrue(text, text.startsWith("Waiting for thermal camera"));
        assertTrue(text, text.contains("USB: vid=1133 pid=49948 class=3\n"));
        assertTrue(text, text.endsWith("(Android sees 1 USB device(s), UVC: 0)"));

        // Re-polled every 1.5 s: a second non-camera device shows up in the next scan.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 1, 2, 9), true);
        idle(1500);
        assertTrue(status(activity).endsWith("(Android sees 2 USB device(s), UVC: 0)"));
    }

    @Test public void asksForTheCameraPermissionAndStartsTheScanOnlyWhenGranted() {
        ThermalActivity activity = Robolectric.buildActivity(ThermalActivity.class).setup().get();
        assertEquals("Grant the Camera permission to use the thermal cam…", status(activity));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        for (int[] denied : new int[][]{ { PackageManager.PERMISSION_DENIED }, {} }) {
            activity.onRequestPermissionsResult(code, new String[]{ Manifest.permission.CAMERA }, denied);
            idle(2000);
            assertTrue(status(activity).startsWith("Camera permission is required for the USB thermal cam.\n"));
        }
        activity.onRequestPermissionsResult(code, new String[]{ Manifest.permission.CAMERA },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        idle(300);
        assertTrue(status(activity).startsWith("Waiting for thermal camera"));
    }

    @Test public void connectsTheFirstCameraThroughTheUsbPermissionRequest() throws Exception {
        StandInCamera camera = new StandInCamera(8, 4);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 1133, 49948, 3), true);
        shadowOf(usb).addOrUpdateUsbDevice(cam, false);
        ThermalActivity activity = start().get();
        idle(300);
        assertEquals("Requesting USB permission… tap Allow.", status(activity));

        answerUsbPermission(cam, true);
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
        View surface = activity.findViewById(R.id.camera_view);
        surface.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(1000, surface.getMeasuredWidth());
        assertEquals(500, surface.getMeasuredHeight());
        assertEquals(1, camera.sendFrame(grey(8, 4, 0x40)));
        assertEquals(8, shown(activity).getWidth());
        assertEquals(4, shown(activity).getHeight());
    }

    @Test public void opensAPermittedCameraOnAttach() {
        new StandInCamera(8, 4);
        ThermalActivity activity = start().get();
        shadowOf(usb).addOrUpdateUsbDevice(cam, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cam));
        idle(0);
        assertEquals("Device open, starting preview...", status(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
    }

    @Test public void aDeniedCameraIsAskedForAgainOnlyAfterItIsReplugged() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(cam, false);
        ThermalActivity activity = start().get();
        idle(300);
        answerUsbPermission(cam, false);
        idle(3000);
        assertTrue(status(activity).startsWith("USB permission denied. Unplug the cam"));

        shadowOf(usb).removeUsbDevice(cam);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam));
        idle(0);
        assertEquals("Thermal camera unplugged.", status(activity));
        shadowOf(usb).addOrUpdateUsbDevice(cam, false);
        idle(1500);
        assertEquals("Requesting USB permission… tap Allow.", status(activity));

        // A grant for a device that holds no USB permission: the helper answers onCancel.
        app.sendBroadcast(new Intent(USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, cam).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
        assertTrue(status(activity).startsWith("USB permission denied (vid=3034 pid=22576).\n"));
    }

    @Test public void framesReachTheImageStraightOrThroughTheProcessor() {
        StandInCamera camera = new StandInCamera(8, 4);
        shadowOf(usb).addOrUpdateUsbDevice(cam, true);
        ThermalActivity activity = start().get();
        idle(300);
        assertEquals(View.GONE, activity.findViewById(R.id.thermal_image).getVisibility());
        byte[] frame = grey(8, 4, 0x40);
        frame[5] = 0x7F;
        camera.sendFrame(frame);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thermal_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
        assertTrue(shown(activity).sameAs(straight(frame)));
        camera.sendFrame(grey(8, 3, 0x80));   /* short: skipped */
        assertTrue(shown(activity).sameAs(straight(frame)));

        ((Spinner) activity.findViewById(R.id.paletteSpinner)).setSelection(2);   /* Black hot */
        idle(0);
        camera.sendFrame(grey(8, 4, 0x40));
        assertEquals(ThermalPalettes.lut(2)[0x40], shown(activity).getPixel(7, 3));
        camera.sendFrame(grey(8, 3, 0x80));
        assertEquals(ThermalPalettes.lut(2)[0x40], shown(activity).getPixel(7, 3));
    }

    @Test public void stopReleasesTheCameraStartOpensItAnewAndCloseFinishes() {
        StandInCamera camera = new StandInCamera(8, 4);
        shadowOf(usb).addOrUpdateUsbDevice(cam, true);
        ActivityController<ThermalActivity> controller = start();
        idle(300);
        assertEquals(1, camera.sendFrame(grey(8, 4, 1)));

        controller.pause().stop();
        assertEquals(0, camera.sendFrame(grey(8, 4, 1)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(USB_PERMISSION)));
        idle(0);
        assertEquals("no scan left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        controller.restart().resume();
        idle(300);
        assertEquals(1, camera.sendFrame(grey(8, 4, 1)));
        ThermalActivity activity = controller.get();
        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
