/*
 * Drives ThermalActivity under Robolectric from launch to finish and checks what it shows: fake
 * USB devices go into the shadow UsbManager, `camera` pushes RGBX frames into the open preview,
 * and the main looper is advanced by `idle` so the activity's scheduled USB scans and posted
 * callbacks run. Results are read back from the views: status text, the bitmap in the thermal
 * image, the controls and their labels, plus toasts, preferences and MediaStore inserts. Order
 * matters throughout: `start` grants the camera permission before setup, and `startWithCamera`
 * adds the device before starting and then waits for the first scan. The frame helpers here are
 * shared with ThermalProcessorTest.
 */
package us.zensaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.herohan.uvcapp.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class ThermalActivityTest {
    /**
     * Must equal the action the activity puts in its USB permission PendingIntent;
     * `answerUsbPermission` looks that PendingIntent up by this action, so a mismatch fails its
     * assertNotNull.
     */
    static final String USB_PERMISSION = "us.zensaren.app.USB_PERMISSION";
    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    final UsbDevice cam = usbDevice("/dev/bus/usb/002/005", 3034, 22576, UsbConstants.USB_CLASS_VIDEO);
    final StandInCamera camera = new StandInCamera(8, 4);

    /**
     * Built with no configurations, so the device has no interfaces and the class argument alone
     * decides whether CameraHelper treats it as a video device. For example, class 3 is listed as
     * a raw device but not counted as UVC.
     */
    static UsbDevice usbDevice(String name, int vendorId, int productId, int deviceClass) {
        return new UsbDevice.Builder(name, vendorId, productId, deviceClass, 0, 0, "maker", "product",
                "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
    }

    /**
     * Moves the main looper clock forward by `millis` and runs every task due by then. `idle(0)`
     * runs only work that is already due, such as a broadcast just sent or a post from a spinner
     * selection.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An RGBX frame: pixel i gets the colour rgb(i), 0xRRGGBB. */
    static byte[] frame(int w, int h, IntUnaryOperator rgb) {
        // Four bytes per pixel in R, G, B, X order with X always 0xFF. For example, 0x407F40 gives
        // bytes 0x40, 0x7F, 0x40, 0xFF.
        byte[] f = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            int c = rgb.applyAsInt(i);
            f[4 * i] = (byte) (c >> 16);
            f[4 * i + 1] = (byte) (c >> 8);
            f[4 * i + 2] = (byte) c;
            f[4 * i + 3] = (byte) 0xFF;
        }
        return f;
    }

    static byte[] grey(int w, int h, int v) {
        // Multiplying by 0x010101 copies v into all three channels: 0x40 becomes 0x404040.
        return frame(w, h, i -> v * 0x010101);
    }

    /** The frame copied straight into a bitmap, in this host's byte order. */
    static Bitmap straight(byte[] frame) {
        // Fixed at 8 by 4, so it only suits 128-byte frames like the camera's. It is the expected
        // image whenever the activity passes a frame through without change.
        Bitmap b = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
        return b;
    }

    ActivityController<ThermalActivity> start() {
        // Granting CAMERA before setup means the activity never shows its runtime prompt and
        // starts scanning straight away. `setup` runs the activity through create, start and
        // resume.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ThermalActivity.class).setup();
    }

    ActivityController<ThermalActivity> startWithCamera() {
        // The device is already present and permitted when the activity starts, so the first scan
        // opens it without a permission round. The 300 ms wait is the time every test here allows
        // for that first scan.
        shadowOf(usb).addOrUpdateUsbDevice(cam, true);
        ActivityController<ThermalActivity> controller = start();
        idle(300);
        return controller;
    }

    static String status(ThermalActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    static Bitmap shown(ThermalActivity a) {
        // Throws if the image holds no BitmapDrawable yet, so call it only after a frame has been
        // shown.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.thermal_image)).getDrawable()).getBitmap();
    }

    /** Answers the USB permission request as the system would, through its PendingIntent. */
    void answerUsbPermission(UsbDevice device, boolean granted) throws Exception {
        // FLAG_NO_CREATE returns only a PendingIntent the activity has already created for this
        // action, package and request code 0, otherwise null. A non-null result therefore proves
        // that a request was made.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(USB_PERMISSION)
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("no USB permission request", pi);
        // On a grant, the device is re-added with permission so that the helper's `hasPermission`
        // check passes when the activity selects it.
        if (granted) shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // The extras are filled into the activity's own intent, which the mutable flag allows,
        // just as the system answers a request. The following `idle(0)` delivers the broadcast.
        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle(0);
    }

    @Test public void startsWithItsLayoutAndListsTheRawUsbDevicesWhileWaiting() {
        // Class 3 is not video, so this device appears in the raw list but the UVC count stays 0.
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
        // A device added after the first scan shows up once another 1.5 s have passed, which
        // proves the scan repeats.
        idle(1500);
        assertTrue(status(activity).endsWith("(Android sees 2 USB device(s), UVC: 0)"));
    }

    @Test public void asksForTheCameraPermissionAndStartsTheScanOnlyWhenGranted() {
        // No camera permission is granted here, so the activity has to ask for it.
        ThermalActivity activity = Robolectric.buildActivity(ThermalActivity.class).setup().get();
        assertEquals("Grant the Camera permission to use the thermal cam…", status(activity));
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // Covers both an explicit denial and an empty result array, which Android delivers when
        // the prompt is cancelled; both must leave the denial text.
        for (int[] denied : new int[][]{ { PackageManager.PERMISSION_DENIED }, {} }) {
            activity.onRequestPermissionsResult(code, new String[]{ Manifest.permission.CAMERA }, denied);
            // Even after 2 s the text is still the denial, so no scan has replaced it.
            idle(2000);
            assertTrue(status(activity).startsWith("Camera permission is required for the USB thermal cam.\n"));
        }
        activity.onRequestPermissionsResult(code, new String[]{ Manifest.permission.CAMERA },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        idle(300);
        assertTrue(status(activity).startsWith("Waiting for thermal camera"));
    }

    @Test public void connectsTheFirstCameraThroughTheUsbPermissionRequest() throws Exception {
        // A non-video device is added first, so the activity must skip it to reach the camera.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 1133, 49948, 3), true);
        // The camera is present without permission, which forces the request flow.
        shadowOf(usb).addOrUpdateUsbDevice(cam, false);
        ThermalActivity activity = start().get();
        idle(300);
        assertEquals("Requesting USB permission… tap Allow.", status(activity));

        answerUsbPermission(cam, true);
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
        View surface = activity.findViewById(R.id.camera_view);
        // Measured at exactly 1000 by 1000, the view keeps the width and takes half of it as
        // height. That is the 2:1 shape of the 8 by 4 frame.
        surface.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        assertEquals(1000, surface.getMeasuredWidth());
        assertEquals(500, surface.getMeasuredHeight());
        // sendFrame returns 1 while a preview is running here and 0 after the activity stops.
        assertEquals(1, camera.sendFrame(grey(8, 4, 0x40)));
        assertEquals(8, shown(activity).getWidth());
        assertEquals(4, shown(activity).getHeight());
    }

    @Test public void opensAPermittedCameraOnAttach() {
        ThermalActivity activity = start().get();
        shadowOf(usb).addOrUpdateUsbDevice(cam, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, cam));
        idle(0);
        // The status text is set even though the view is hidden once the device opens.
        assertEquals("Device open, starting preview...", status(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
    }

    @Test public void aDeniedCameraIsAskedForAgainOnlyAfterItIsReplugged() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(cam, false);
        ThermalActivity activity = start().get();
        idle(300);
        answerUsbPermission(cam, false);
        // Three seconds cover two further scans, and the denied camera is still not asked for
        // again.
        idle(3000);
        assertTrue(status(activity).startsWith("USB permission denied. Unplug the cam"));

        shadowOf(usb).removeUsbDevice(cam);
        // The real detach broadcast makes the helper report `onDetach`, which the activity shows
        // as "unplugged".
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, cam));
        idle(0);
        assertEquals("Thermal camera unplugged.", status(activity));
        // The device comes back without permission, and the next scan 1.5 s later asks for it
        // again.
        shadowOf(usb).addOrUpdateUsbDevice(cam, false);
        idle(1500);
        assertEquals("Requesting USB permission… tap Allow.", status(activity));

        // A grant for a device that holds no USB permission: the helper answers onCancel.
        app.sendBroadcast(new Intent(USB_PERMISSION).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, cam).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
        // The denial text names the device by its ids, 3034 and 22576.
        assertTrue(status(activity).startsWith("USB permission denied (vid=3034 pid=22576).\n"));
    }

    @Test public void framesReachTheImageStraightOrThroughTheProcessor() {
        ThermalActivity activity = startWithCamera().get();
        assertEquals(View.GONE, activity.findViewById(R.id.thermal_image).getVisibility());
        // Only pixel 1 differs from the rest, so a swapped or shifted channel would break the
        // sameAs comparison.
        byte[] frame = frame(8, 4, i -> i == 1 ? 0x407F40 : 0x404040);
        camera.sendFrame(frame);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thermal_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
        assertTrue(shown(activity).sameAs(straight(frame)));
        // 8 by 3 is 96 bytes instead of the 128 expected, so the frame is dropped and the previous
        // image stays.
        camera.sendFrame(grey(8, 3, 0x80));   /* short: skipped */
        assertTrue(shown(activity).sameAs(straight(frame)));

        ((Spinner) activity.findViewById(R.id.paletteSpinner)).setSelection(2);   /* Black hot */
        // A spinner selection reaches its listener through a post, so the looper must run before
        // the next frame.
        idle(0);
        camera.sendFrame(grey(8, 4, 0x40));
        // (7, 3) is the last pixel, which shows that the whole frame was mapped through the
        // palette table.
        assertEquals(ThermalPalettes.lut(2)[0x40], shown(activity).getPixel(7, 3));
        camera.sendFrame(grey(8, 3, 0x80));
        // A short frame is also dropped on the palette path, so the last mapped image stays.
        assertEquals(ThermalPalettes.lut(2)[0x40], shown(activity).getPixel(7, 3));
    }

    @Test public void stopReleasesTheCameraStartOpensItAnewAndCloseFinishes() {
        ActivityController<ThermalActivity> controller = startWithCamera();
        assertEquals(1, camera.sendFrame(grey(8, 4, 1)));

        controller.pause().stop();
        // After stop, no preview receives frames any more.
        assertEquals(0, camera.sendFrame(grey(8, 4, 1)));
        // The USB permission receiver has been unregistered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(USB_PERMISSION)));
        idle(0);
        // A zero next-task time means the looper holds no pending task, so the repeating scan has
        // stopped.
        assertEquals("no scan left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Restart and resume open the camera again, and frames flow once more after the first
        // scan.
        controller.restart().resume();
        idle(300);
        assertEquals(1, camera.sendFrame(grey(8, 4, 1)));
        ThermalActivity activity = controller.get();
        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The three arrays are index-aligned with the progress and label arguments of `set` and
     * `assertControls`. CHECKS includes the crosshair box, so checks=true also shows the
     * crosshair.
     */
    static final int[] BARS = { R.id.brightnessBar, R.id.contrastBar, R.id.zoomBar, R.id.sharpenBar };
    static final int[] LABELS = { R.id.brightnessLabel, R.id.contrastLabel, R.id.zoomLabel, R.id.sharpenLabel };
    static final int[] CHECKS = { R.id.flipHCheck, R.id.flipVCheck, R.id.invertCheck,
            R.id.autoLevelsCheck, R.id.outlineCheck, R.id.crosshairCheck };

    /**
     * The pixels come out row by row, so pixel (x, y) sits at index y*w + x; the outline test
     * relies on this.
     */
    static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    static void set(ThermalActivity a, int palette, int brightness, int contrast, int zoom, int sharpen, boolean checks) {
        ((Spinner) a.findViewById(R.id.paletteSpinner)).setSelection(palette);
        int[] progress = { brightness, contrast, zoom, sharpen };
        // SeekBar listeners fire at once, but the palette selection needs the `idle(0)` below.
        for (int i = 0; i < BARS.length; i++) ((SeekBar) a.findViewById(BARS[i])).setProgress(progress[i]);
        for (int id : CHECKS) ((CheckBox) a.findViewById(id)).setChecked(checks);
        idle(0);
    }

    static void assertControls(ThermalActivity a, int palette, int[] progress, boolean checks, String... labels) {
        assertEquals(palette, ((Spinner) a.findViewById(R.id.paletteSpinner)).getSelectedItemPosition());
        for (int i = 0; i < BARS.length; i++) {
            assertEquals(progress[i], ((SeekBar) a.findViewById(BARS[i])).getProgress());
            assertEquals(labels[i], ((TextView) a.findViewById(LABELS[i])).getText().toString());
        }
        for (int id : CHECKS) assertEquals(checks, ((CheckBox) a.findViewById(id)).isChecked());
        // The crosshair view follows the crosshair box, which is set together with all the other
        // checks.
        assertEquals(checks ? View.VISIBLE : View.GONE, a.findViewById(R.id.crosshair_view).getVisibility());
    }

    @Test public void paletteSpinnerListsTheTenPalettesAndRecoloursByLuma() {
        ThermalActivity activity = startWithCamera().get();
        Spinner spinner = activity.findViewById(R.id.paletteSpinner);
        // The spinner offers exactly the entries of ThermalPalettes.NAMES.
        assertEquals(10, spinner.getCount());
        for (int i = 0; i < 10; i++) assertEquals(ThermalPalettes.NAMES[i], spinner.getItemAtPosition(i));

        byte[] orange = frame(8, 4, i -> 0xC86432);   /* luma (200*77 + 100*150 + 50*29) >> 8 = 124 */
        // Iron maps the luma of 124, not the channels, to its table entry.
        spinner.setSelection(3);   /* Iron */
        idle(0);
        camera.sendFrame(orange);
        assertEquals(ThermalPalettes.lut(3)[124], shown(activity).getPixel(0, 0));
        spinner.setSelection(0);   /* Raw (camera) */
        idle(0);
        camera.sendFrame(orange);
        // Palette 0 passes camera frames through unchanged.
        assertTrue(shown(activity).sameAs(straight(orange)));
    }

    @Test public void toneControlsChangeTheNextFrameAndWriteTheirLabels() {
        ThermalActivity activity = startWithCamera().get();
        ((SeekBar) activity.findViewById(R.id.brightnessBar)).setProgress(130);
        ((SeekBar) activity.findViewById(R.id.contrastBar)).setProgress(150);
        // The labels read brightness as progress minus 100 and contrast as 0.5 + progress/100. So
        // 130 gives 30, 150 gives 2.00, and the defaults of 100 and 50 give 0 and 1.00.
        assertEquals("Brightness: 30", ((TextView) activity.findViewById(R.id.brightnessLabel)).getText().toString());
        assertEquals("Contrast: 2.00", ((TextView) activity.findViewById(R.id.contrastLabel)).getText().toString());
        camera.sendFrame(grey(8, 4, 100));
        assertEquals(0xFF666666, shown(activity).getPixel(0, 0));   /* (100 - 128) * 2 + 128 + 30 = 102 */
        ((CheckBox) activity.findViewById(R.id.invertCheck)).setChecked(true);
        camera.sendFrame(grey(8, 4, 100));
        // Invert is applied after the tone step: 255 - 102 = 153, which is 0x99.
        assertEquals(0xFF999999, shown(activity).getPixel(0, 0));   /* 255 - 102 */
    }

    @Test public void autoLevelsSharpenAndOutlineWorkOnTheNextFrame() {
        ThermalActivity activity = startWithCamera().get();
        CheckBox autoLevels = activity.findViewById(R.id.autoLevelsCheck);
        autoLevels.setChecked(true);
        // The left half is 100 and the right half 110. Auto levels stretches that range to 0 and
        // 255, which the two corner pixels show.
        camera.sendFrame(frame(8, 4, i -> i % 8 < 4 ? 0x646464 : 0x6E6E6E));   /* 100 | 110 */
        assertEquals(0xFF000000, shown(activity).getPixel(0, 0));
        assertEquals(0xFFFFFFFF, shown(activity).getPixel(7, 0));
        autoLevels.setChecked(false);

        SeekBar sharpen = activity.findViewById(R.id.sharpenBar);
        sharpen.setProgress(5);
        assertEquals("Sharpness: 5", ((TextView) activity.findViewById(R.id.sharpenLabel)).getText().toString());
        camera.sendFrame(frame(8, 4, i -> i == 11 ? 0x787878 : 0x646464));   /* 120 at (3, 1) among 100 */
        assertEquals(0xFFC8C8C8, shown(activity).getPixel(3, 1));   /* 120 + (4 * 120 - 4 * 100) */
        // Pixels on the outer edge get no sharpening.
        assertEquals(0xFF646464, shown(activity).getPixel(3, 0));   /* border kept */
        sharpen.setProgress(0);

        ((CheckBox) activity.findViewById(R.id.outlineCheck)).setChecked(true);
        // The left four columns are 0 and the right four are 200.
        camera.sendFrame(frame(8, 4, i -> i % 8 < 4 ? 0 : 0xC8C8C8));   /* a sharp step */
        int[] px = pixels(shown(activity));
        for (int i = 0; i < px.length; i++) {
            // An edge pixel lies in rows 1 or 2, because the top and bottom rows are border. It
            // also lies in columns 3 or 4, on either side of the step. Every other pixel must
            // differ from the outline colour 0xFF00FF66.
            boolean edge = i / 8 % 3 != 0 && (i % 8 == 3 || i % 8 == 4);
            assertEquals("pixel " + i, edge, px[i] == 0xFF00FF66);
        }
    }

    @Test public void zoomAndFlipsScaleTheImageView() {
        // No camera is needed, because zoom and the flips only scale the view.
        ThermalActivity activity = start().get();
        View image = activity.findViewById(R.id.thermal_image);
        ((SeekBar) activity.findViewById(R.id.zoomBar)).setProgress(150);
        // Progress 150 reads as 2.5x, and the reset default of 0 reads as 1.0x.
        assertEquals("Zoom: 2.5x", ((TextView) activity.findViewById(R.id.zoomLabel)).getText().toString());
        assertEquals(2.5f, image.getScaleX(), 0f);
        ((CheckBox) activity.findViewById(R.id.flipHCheck)).setChecked(true);
        // A flip negates the scale on its own axis and leaves the zoom size unchanged.
        assertEquals(-2.5f, image.getScaleX(), 0f);
        assertEquals(2.5f, image.getScaleY(), 0f);
        ((CheckBox) activity.findViewById(R.id.flipVCheck)).setChecked(true);
        assertEquals(-2.5f, image.getScaleY(), 0f);
    }

    @Test public void crosshairCheckShowsAndHidesTheCrosshair() {
        ThermalActivity activity = start().get();
        CheckBox check = activity.findViewById(R.id.crosshairCheck);
        check.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crosshair_view).getVisibility());
        check.setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.crosshair_view).getVisibility());
    }

    @Test public void settingsPanelTogglesAndResetReturnsEveryControlToItsDefault() {
        ThermalActivity activity = start().get();
        View panel = activity.findViewById(R.id.settingsPanel);
        View settings = activity.findViewById(R.id.settingsBtn);
        settings.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        settings.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        settings.performClick();
        activity.findViewById(R.id.doneBtn).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        set(activity, 4, 20, 120, 90, 3, true);
        activity.findViewById(R.id.resetBtn).performClick();
        idle(0);
        assertControls(activity, 0, new int[]{ 100, 50, 0, 0 }, false,
                "Brightness: 0", "Contrast: 1.00", "Zoom: 1.0x", "Sharpness: 0");
    }

    @Test public void everySettingIsSavedAndRestoredOnTheNextStart() {
        ActivityController<ThermalActivity> first = start();
        set(first.get(), 3, 130, 150, 150, 2, true);
        // Destroying the activity saves its settings.
        first.pause().stop().destroy();
        // Eleven entries: the palette, four bars and six checks.
        assertEquals(11, app.getSharedPreferences("gt_thermal", Context.MODE_PRIVATE).getAll().size());

        ThermalActivity activity = startWithCamera().get();
        assertControls(activity, 3, new int[]{ 130, 150, 150, 2 }, true,
                "Brightness: 30", "Contrast: 2.00", "Zoom: 2.5x", "Sharpness: 2");
        // Zoom 2.5 combined with the restored vertical flip gives -2.5.
        assertEquals(-2.5f, activity.findViewById(R.id.thermal_image).getScaleY(), 0f);
        // Built from the same saved values: brightness 130 - 100 = 30 and contrast 0.5 + 150/100 =
        // 2. The zoom, flip and crosshair settings act on views, so they are left out.
        ThermalProcessor expected = new ThermalProcessor();
        expected.setPalette(3);
        expected.setBrightness(30);
        expected.setContrast(2f);
        expected.setSharpen(2);
        expected.setInvert(true);
        expected.setAutoLevels(true);
        expected.setOutline(true);
        // Pixel i has red 7i, green 5i and blue 3i, which stays at most 217, 155 and 93 for i =
        // 31, so no channel spills into the next.
        byte[] f = frame(8, 4, i -> i * 0x070503);
        int[] out = new int[32];
        expected.process(ByteBuffer.wrap(f), 8, 4, out);
        camera.sendFrame(f);
        assertArrayEquals(out, pixels(shown(activity)));
    }

    @Test public void snapshotSavesTheFrameOnScreenAsAPngThroughMediaStore() {
        ThermalActivity activity = start().get();
        activity.findViewById(R.id.snapBtn).performClick();
        // The snapshot button reports that no frame has arrived yet.
        assertEquals("No frame yet", ShadowToast.getTextOfLatestToast());

        shadowOf(usb).addOrUpdateUsbDevice(cam, true);
        idle(300);
        ((Spinner) activity.findViewById(R.id.paletteSpinner)).setSelection(3);
        idle(0);
        camera.sendFrame(frame(8, 4, i -> i * 0x070503));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();   /* the first row inserted gets id 1 */
        // Once the insert's row is opened for writing, the PNG bytes land in `png`.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        activity.findViewById(R.id.snapBtn).performClick();

        assertEquals("Saved to Pictures/ZensaRen", ShadowToast.getTextOfLatestToast());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("thermal_\\d+\\.png"));
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/ZensaRen", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The saved PNG decodes to exactly the pixels on screen, so the snapshot holds the
        // processed image and not the raw frame.
        assertArrayEquals(pixels(shown(activity)), pixels(saved));
    }

    @Test public void aCrashIsShownOnceOnTheNextStartAndABrokenSetupShowsTheErrorScreen() {
        // A handler that does nothing, set as default, so the test can tell whether the activity
        // puts the previous handler back.
        Thread.UncaughtExceptionHandler none = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(none);
        // A recreated screen leaves no handler of its own behind once it is destroyed.
        start().recreate().pause().stop().destroy();
        // The activity has put the previous handler back in place.
        assertSame(none, Thread.getDefaultUncaughtExceptionHandler());
        start();
        // Calling the activity's handler directly stores the crash trace under "thermal_crash" in
        // the "gt" preferences.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        SharedPreferences gt = app.getSharedPreferences("gt", Context.MODE_PRIVATE);
        assertTrue(gt.getString("thermal_crash", "").startsWith("java.lang.IllegalStateException: boom\n"));
        // The next start shows the stored trace and removes it, so the start after that shows an
        // empty status.
        assertTrue(status(start().get()).startsWith("Last error:\njava.lang.IllegalStateException: boom\n"));
        assertFalse(gt.contains("thermal_crash"));
        assertEquals("", status(start().get()));

        // A setting stored under the wrong type makes the layout setup throw.
        app.getSharedPreferences("gt_thermal", Context.MODE_PRIVATE).edit().putString("brightness", "x").commit();
        ThermalActivity broken = start().get();
        TextView error = (TextView) ((ViewGroup) broken.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(error.getText().toString().startsWith("Thermal screen error:\njava.lang.ClassCastException"));
    }
}
