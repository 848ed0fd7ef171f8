/*
 * Shows a USB UVC thermal camera. After the CAMERA runtime permission is granted, it creates a
 * camera helper and polls every 1.5 s for a device, requesting USB permission through a broadcast
 * PendingIntent when needed. The helper's state callbacks open the camera, size a bitmap and pixel
 * buffer from the preview size, register the frame callback and attach the SurfaceView. Each frame
 * is either copied straight into the bitmap or passed through ThermalProcessor, then posted to the
 * ImageView on the UI thread. mConnecting keeps the poll from starting a second attempt, onStop
 * releases the helper and onStart rebuilds it, and settings and the last crash trace are kept in
 * SharedPreferences.
 */
package us.zensaren.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.widget.AspectRatioSurfaceView;

import java.util.List;

/**
 * Thermal-cam view over a USB UVC connection.
 *   UVC camera -> IFrameCallback -> ThermalProcessor -> Bitmap -> ImageView.
 * The live UVC preview is also added to the AspectRatioSurfaceView.
 */
public class ThermalActivity extends AppCompatActivity {

    private AspectRatioSurfaceView mCameraView;
    /**
     * Target for the processed bitmap; it stays hidden until the first frame arrives.
     */
    private ImageView mThermalImage;
    /**
     * Status and diagnostic text, shown by status() and hidden once the preview or the first frame
     * is up.
     */
    private TextView mStatus;

    /**
     * Fetched in onStart; while it is null, connectWithPermission neither opens a device nor asks
     * for permission.
     */
    private UsbManager mUsb;
    /**
     * Main-looper handler that runs mScan, so the poll and its helper calls happen on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a selectDevice or permission request is outstanding, or after a denial; mScan
     * skips polling while it is set, and onDetach, onCancel, startCameraStack or a failed attempt
     * clear it.
     */
    private boolean mConnecting = false;
    /**
     * Volatile so the reset in onCameraOpen is visible to the UI-thread check, whichever thread
     * the helper calls back on.
     */
    private volatile boolean mFirstFrameShown = false;
    /**
     * The permission PendingIntent carries this action and is limited to this package, and
     * mPermReceiver filters on it.
     */
    private static final String ACTION_USB_PERMISSION = "us.zensaren.app.USB_PERMISSION";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA = 4711;

    /**
     * Preview size set in onCameraOpen; while either is 0 the frame callback drops every frame.
     */
    private int mW, mH;
    /**
     * ARGB_8888 bitmap of mW by mH, overwritten by each frame and also read by saveSnapshot.
     */
    private android.graphics.Bitmap mBitmap;
    /**
     * Scratch array of mW*mH ARGB ints for the adjustment path.
     */
    private int[] mPixels;

    /* Processing + display adjustments (persisted). */
    private final ThermalProcessor mProc = new ThermalProcessor();
    /**
     * Settings file; crash traces go to the separate "gt" file.
     */
    private static final String PREFS = "gt_thermal";
    /**
     * 1.0 plus zoom progress / 100, e.g. progress 50 gives 1.5.
     */
    private float mZoom = 1.0f;          /* image scale */
    private boolean mFlipH = false;      /* horizontal flip/mirror */
    private boolean mFlipV = false;      /* vertical flip/mirror */

    /**
     * The fields are copied to locals first, so one frame uses a single size and bitmap even if
     * onCameraOpen swaps them mid-frame.
     */
    private final IFrameCallback mFrameCb = frame -> {
        try {
            final int w = mW, h = mH;
            final android.graphics.Bitmap bmp = mBitmap;
            if (w <= 0 || h <= 0 || bmp == null || frame == null) return;

            // clear() resets position to 0 and limit to capacity, so the copy and process both
            // read from the start of the buffer.
            frame.clear();
            if (mProc.isIdentity()) {
                /* Identity settings: copy the frame straight into the bitmap. */
                int need = w * h * 4;
                // An ARGB_8888 bitmap needs 4 bytes per pixel, e.g. 256x192 needs 196608 bytes; a
                // shorter buffer is skipped rather than passed to copyPixelsFromBuffer, which
                // would throw.
                if (frame.capacity() < need) return;
                bmp.copyPixelsFromBuffer(frame);
            } else {
                /* Adjustment path: run the frame through ThermalProcessor. */
                if (mPixels == null) return;          /* not sized yet -> skip */
                // A false result skips the frame, and the bitmap keeps the previous image.
                if (!mProc.process(frame, w, h, mPixels)) return;
                // Stride equals w because mPixels holds rows back to back.
                bmp.setPixels(mPixels, 0, w, 0, 0, w, h);
            }

            if (mThermalImage == null) return;
            runOnUiThread(() -> {
                mThermalImage.setImageBitmap(bmp);
                // Runs once per camera open; onCameraOpen clears the flag so a reopened camera
                // reveals the image again.
                if (!mFirstFrameShown) {
                    mFirstFrameShown = true;
                    mThermalImage.setVisibility(View.VISIBLE);
                    mStatus.setVisibility(View.GONE);
                }
            });
        } catch (Throwable ignored) { /* never crash the stream */ }
    };

    /**
     * Receives the USB permission result; it is registered in onStart and unregistered in onStop.
     */
    private final BroadcastReceiver mPermReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            // Opens only when permission was granted, the device extra is present and the helper
            // still exists; anything else is treated as a denial.
            if (granted && device != null && mCameraHelper != null) {
                status("Permission granted, opening...");
                try { mCameraHelper.selectDevice(device); }
                catch (Throwable t) { status("open: " + t); }
            } else {
                /* Stop re-requesting until the camera is replugged (onDetach clears this). */
                mConnecting = true;
                status("USB permission denied. Unplug the cam, plug it back in, and tap "
                        + "Allow + 'use by default for this device'.");
            }
        }
    };

    /* Re-poll for the camera every 1.5 s while not connected. */
    private final Runnable mScan = new Runnable() {
        // Reposts itself at the end, so once started it polls until onStop removes it.
        @Override public void run() {
            try {
                // Polls only when a helper exists, no attempt is pending and no camera is open.
                if (mCameraHelper != null && !mConnecting && !mCameraHelper.isCameraOpened()) {
                    List<UsbDevice> list = mCameraHelper.getDeviceList();
                    if (list != null && list.size() > 0) {
                        // Only the first UVC device in the list is used.
                        connectWithPermission(list.get(0));
                    } else {
                        /* Diagnostic: list every raw USB device Android sees, so
                         * we can tell "no prompt because Android can't open the
                         * UVC interface" from "nothing is plugged in". */
                        UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
                        // The helper's list is empty, so every raw USB device is listed to show
                        // whether anything is plugged in at all.
                        StringBuilder dbg = new StringBuilder(
                                "Waiting for thermal camera…\nPlug the TH5-J into USB.\n\n");
                        int raw = 0;
                        if (um != null) {
                            for (UsbDevice d : um.getDeviceList().values()) {
                                raw++;
                                dbg.append("USB: vid=").append(d.getVendorId())
                                        .append(" pid=").append(d.getProductId())
                                        .append(" class=").append(d.getDeviceClass())
                                        .append("\n");
                            }
                        }
                        dbg.append("\n(Android sees ").append(raw)
                                .append(" USB device(s), UVC: 0)");
                        status(dbg.toString());
                    }
                }
            } catch (Throwable t) { status("scan: " + t); }
            // Reposts even when this run threw, which keeps the poll going.
            mHandler.postDelayed(this, 1500);
        }
    };

    private final ICameraHelper.StateCallback mStateListener = new ICameraHelper.StateCallback() {
        @Override public void onAttach(UsbDevice device) {
            // Connects on attach at once instead of waiting for the next poll.
            try { status("Camera attached…"); connectWithPermission(device); }
            catch (Throwable t) { status("attach: " + t); }
        }
        @Override public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
            try {
                status("Device open, starting preview...");
                // Opening the camera leads to onCameraOpen, where the preview is set up.
                if (mCameraHelper != null) mCameraHelper.openCamera();
            } catch (Throwable t) { status("open: " + t); }
        }
        @Override public void onCameraOpen(UsbDevice device) {
            try {
                if (mCameraHelper == null) return;
                // Buffers are reallocated for each open, e.g. 256x192 gives 49152 ints and a
                // 196608-byte bitmap.
                Size size = mCameraHelper.getPreviewSize();
                if (size != null) {
                    mW = size.width; mH = size.height;
                    mPixels = new int[mW * mH];          /* processed-pixel scratch */
                    mBitmap = android.graphics.Bitmap.createBitmap(
                            mW, mH, android.graphics.Bitmap.Config.ARGB_8888);
                    /* Lock the surface aspect to the preview frame size so the
                     * image isn't stretched. */
                    runOnUiThread(() -> mCameraView.setAspectRatio(size.width, size.height));
                }
                // Reset before frames can arrive, so the first frame of this open shows the image.
                mFirstFrameShown = false;
                // If the callback can't be set, only the SurfaceView preview runs.
                try { mCameraHelper.setFrameCallback(mFrameCb, 6); }
                catch (Throwable ignored) { /* surface preview still shows */ }
                // The preview starts before the surface is added; surfaceCreated adds it too if
                // the surface appears later.
                mCameraHelper.startPreview();
                mCameraHelper.addSurface(mCameraView.getHolder().getSurface(), false);
                runOnUiThread(() -> mStatus.setVisibility(View.GONE));
            } catch (Throwable t) { status("preview: " + t); }
        }
        // Detaches the preview surface; buffers and flags stay until the next onCameraOpen.
        @Override public void onCameraClose(UsbDevice device) {
            try { if (mCameraHelper != null && mCameraView != null)
                    mCameraHelper.removeSurface(mCameraView.getHolder().getSurface()); }
            catch (Throwable ignored) { }
        }
        @Override public void onDeviceClose(UsbDevice device) { }
        // Clearing mConnecting lets the poll try again once the camera is replugged.
        @Override public void onDetach(UsbDevice device) {
            mConnecting = false; status("Thermal camera unplugged.");
        }
        @Override public void onCancel(UsbDevice device) {
            // Like onDetach, clears the flag so the poll can retry.
            mConnecting = false;
            status("USB permission denied (vid=" +
                    (device != null ? device.getVendorId() : -1) +
                    " pid=" +
                    (device != null ? device.getProductId() : -1) +
                    ").\nUnplug, replug, and tap Allow + 'always'. "
                    + "If NO allow prompt appears on plug-in, send the dev this vid/pid.");
        }
    };

    /* ---- view transform (zoom + flip) ---- */
    private void applyViewTransform() {
        // Zoom and flip are applied to the view only, not to the pixels or the saved snapshot.
        if (mThermalImage == null) return;
        // The flip sign multiplies the zoom, e.g. flipH with zoom 1.5 gives scaleX -1.5.
        mThermalImage.setScaleX((mFlipH ? -1f : 1f) * mZoom);
        mThermalImage.setScaleY((mFlipV ? -1f : 1f) * mZoom);
    }

    /* ---- save the current frame as PNG to the Pictures folder ---- */
    private void saveSnapshot() {
        try {
            // Reads the live bitmap that the frame callback writes into.
            android.graphics.Bitmap bmp = mBitmap;
            if (bmp == null) { android.widget.Toast.makeText(this, "No frame yet", android.widget.Toast.LENGTH_SHORT).show(); return; }
            android.content.ContentValues cv = new android.content.ContentValues();
            // A millisecond timestamp keeps names distinct between saves.
            String name = "thermal_" + System.currentTimeMillis() + ".png";
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from API 29; older versions use the collection's default
            // folder.
            if (Build.VERSION.SDK_INT >= 29)
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ZensaRen");
            android.net.Uri uri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // insert returns null when the row can't be created.
            if (uri == null) { android.widget.Toast.makeText(this, "Save failed", android.widget.Toast.LENGTH_SHORT).show(); return; }
            // try-with-resources closes the stream even if compress throws; any throw ends in the
            // error toast.
            try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, os);
            }
            android.widget.Toast.makeText(this, "Saved to Pictures/ZensaRen", android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            android.widget.Toast.makeText(this, "Save error: " + t, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Either opens a device that already has permission or asks for it; both set mConnecting, and
     * a failure clears it again.
     */
    private void connectWithPermission(UsbDevice dev) {
        if (dev == null || mCameraHelper == null) return;
        if (mUsb != null && mUsb.hasPermission(dev)) {
            mConnecting = true; status("Opening thermal camera…");
            try { mCameraHelper.selectDevice(dev); }
            catch (Throwable t) { status("open: " + t); mConnecting = false; }
        } else if (mUsb != null) {
            mConnecting = true; status("Requesting USB permission… tap Allow.");
            try {
                // From API 31 the flag must be given explicitly, and the system has to add the
                // device and grant extras, so the intent is mutable.
                int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                        flags);
                // The answer arrives as an ACTION_USB_PERMISSION broadcast to mPermReceiver.
                mUsb.requestPermission(dev, pi);
            } catch (Throwable t) { status("perm req: " + t); mConnecting = false; }
        }
    }

    /**
     * Callable from any thread, since the UI update is posted to the main thread.
     */
    private void status(String msg) {
        if (mStatus == null) return;  /* setup failed before the views existed */
        runOnUiThread(() -> { mStatus.setVisibility(View.VISIBLE); mStatus.setText(msg); });
    }

    /**
     * The previous handler, chained to and restored in onDestroy, and the one this screen
     * installed.
     */
    private Thread.UncaughtExceptionHandler mPrevCrashHandler, mCrashHandler;

    /**
     * Stores the full stack trace as a string under thermal_crash; onCreate shows and removes it
     * on the next launch.
     */
    private void saveCrash(Throwable t) {
        try {
            java.io.StringWriter sw = new java.io.StringWriter();
            t.printStackTrace(new java.io.PrintWriter(sw));
            getSharedPreferences("gt", MODE_PRIVATE).edit().putString("thermal_crash", sw.toString()).apply();
        } catch (Throwable ignored) { }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Thread.UncaughtExceptionHandler prev = mPrevCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the previous handler so the normal crash handling still runs after the trace
        // is stored. onDestroy puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler(mCrashHandler = (th, ex) -> { saveCrash(ex); if (prev != null) prev.uncaughtException(th, ex); });
        // Any failure in view setup replaces the layout with a plain error text.
        try {
            setContentView(R.layout.activity_thermal);
            mCameraView = findViewById(R.id.camera_view);
            mThermalImage = findViewById(R.id.thermal_image);
            mStatus = findViewById(R.id.status);
            findViewById(R.id.closeBtn).setOnClickListener(v -> finish());
            setupControls();
            // Shows the trace left by an earlier crash once, then deletes it.
            String last = getSharedPreferences("gt", MODE_PRIVATE).getString("thermal_crash", null);
            if (last != null) { status("Last error:\n" + last);
                getSharedPreferences("gt", MODE_PRIVATE).edit().remove("thermal_crash").apply(); }
            // When the surface is recreated while the camera is open, it is attached again; when
            // destroyed, it is detached.
            mCameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    try { if (mCameraHelper != null && mCameraHelper.isCameraOpened())
                            mCameraHelper.addSurface(holder.getSurface(), false); }
                    catch (Throwable ignored) { } }
                @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) { }
                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    try { if (mCameraHelper != null) mCameraHelper.removeSurface(holder.getSurface()); }
                    catch (Throwable ignored) { } }
            });
        } catch (Throwable t) {
            saveCrash(t);
            TextView tv = new TextView(this);
            tv.setText("Thermal screen error:\n" + t);
            tv.setTextColor(0xFFFF6633); tv.setPadding(40, 120, 40, 40);
            tv.setTextIsSelectable(true);
            setContentView(tv);
        }
    }

    private View mCrosshairView;

    /* ---- settings panel + live controls (all persisted) ---- */
    private void setupControls() {
        // Optional view; it is null-checked before the crosshair box toggles it.
        mCrosshairView = findViewById(R.id.crosshair_view);
        final View panel = findViewById(R.id.settingsPanel);
        // The settings button toggles the panel; Done only hides it.
        findViewById(R.id.settingsBtn).setOnClickListener(v ->
                panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.doneBtn).setOnClickListener(v -> panel.setVisibility(View.GONE));
        findViewById(R.id.snapBtn).setOnClickListener(v -> saveSnapshot());

        // Each listener writes its raw control value back at once, so the restore below reads the
        // same units.
        final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        /* Palette */
        Spinner palette = findViewById(R.id.paletteSpinner);
        // The spinner position is the palette index given to ThermalProcessor.setPalette.
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, ThermalPalettes.NAMES);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        palette.setAdapter(ad);
        palette.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                mProc.setPalette(pos); sp.edit().putInt("palette", pos).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });

        /* Brightness: offset = progress - 100 (100 = no change) */
        final TextView bL = findViewById(R.id.brightnessLabel);
        SeekBar brightness = findViewById(R.id.brightnessBar);
        brightness.setOnSeekBarChangeListener(new SimpleSeek() { @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
            // Progress 130 gives +30 and progress 100 gives 0.
            int b = v - 100; mProc.setBrightness(b); bL.setText("Brightness: " + b);
            sp.edit().putInt("brightness", v).apply(); } });

        /* Contrast: multiplier = 0.5 + progress / 100 (50 = 1.0) */
        final TextView cL = findViewById(R.id.contrastLabel);
        SeekBar contrast = findViewById(R.id.contrastBar);
        contrast.setOnSeekBarChangeListener(new SimpleSeek() { @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
            // Progress 0 gives 0.5, 50 gives 1.0 and 100 gives 1.5.
            float c = 0.5f + (v / 100f); mProc.setContrast(c);
            cL.setText(String.format("Contrast: %.2f", c));
            sp.edit().putInt("contrast", v).apply(); } });

        /* Zoom: scale = 1.0 + progress / 100 */
        final TextView zL = findViewById(R.id.zoomLabel);
        SeekBar zoom = findViewById(R.id.zoomBar);
        zoom.setOnSeekBarChangeListener(new SimpleSeek() { @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
            // Progress 100 gives 2.0x; applyViewTransform applies it at once.
            mZoom = 1.0f + (v / 100f); zL.setText(String.format("Zoom: %.1fx", mZoom));
            applyViewTransform(); sp.edit().putInt("zoom", v).apply(); } });

        /* Sharpness: progress passed straight to the processor */
        final TextView shL = findViewById(R.id.sharpenLabel);
        SeekBar sharpen = findViewById(R.id.sharpenBar);
        sharpen.setOnSeekBarChangeListener(new SimpleSeek() { @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
            // The raw progress goes to the processor unchanged.
            mProc.setSharpen(v); shL.setText("Sharpness: " + v);
            sp.edit().putInt("sharpen", v).apply(); } });

        /* Checkboxes */
        ((CheckBox) findViewById(R.id.flipHCheck)).setOnCheckedChangeListener((b, c) -> {
            // Flip settings change view scale only, never the processor.
            mFlipH = c; applyViewTransform(); sp.edit().putBoolean("flipH", c).apply(); });
        ((CheckBox) findViewById(R.id.flipVCheck)).setOnCheckedChangeListener((b, c) -> {
            mFlipV = c; applyViewTransform(); sp.edit().putBoolean("flipV", c).apply(); });
        ((CheckBox) findViewById(R.id.invertCheck)).setOnCheckedChangeListener((b, c) -> {
            // Invert, auto levels and outline are processor settings.
            mProc.setInvert(c); sp.edit().putBoolean("invert", c).apply(); });
        ((CheckBox) findViewById(R.id.autoLevelsCheck)).setOnCheckedChangeListener((b, c) -> {
            mProc.setAutoLevels(c); sp.edit().putBoolean("auto", c).apply(); });
        ((CheckBox) findViewById(R.id.outlineCheck)).setOnCheckedChangeListener((b, c) -> {
            mProc.setOutline(c); sp.edit().putBoolean("outline", c).apply(); });
        ((CheckBox) findViewById(R.id.crosshairCheck)).setOnCheckedChangeListener((b, c) -> {
            // The crosshair is only a view toggle and doesn't change frames.
            if (mCrosshairView != null)
                mCrosshairView.setVisibility(c ? View.VISIBLE : View.GONE);
            sp.edit().putBoolean("crosshair", c).apply(); });

        /* Reset */
        findViewById(R.id.resetBtn).setOnClickListener(v -> {
            ((Spinner) findViewById(R.id.paletteSpinner)).setSelection(0);
            ((SeekBar) findViewById(R.id.brightnessBar)).setProgress(100);
            ((SeekBar) findViewById(R.id.contrastBar)).setProgress(50);
            ((SeekBar) findViewById(R.id.zoomBar)).setProgress(0);
            ((SeekBar) findViewById(R.id.sharpenBar)).setProgress(0);
            ((CheckBox) findViewById(R.id.flipHCheck)).setChecked(false);
            ((CheckBox) findViewById(R.id.flipVCheck)).setChecked(false);
            ((CheckBox) findViewById(R.id.invertCheck)).setChecked(false);
            ((CheckBox) findViewById(R.id.autoLevelsCheck)).setChecked(false);
            ((CheckBox) findViewById(R.id.outlineCheck)).setChecked(false);
            ((CheckBox) findViewById(R.id.crosshairCheck)).setChecked(false);
        });

        /* Restore persisted state */
        ((SeekBar) findViewById(R.id.brightnessBar)).setProgress(sp.getInt("brightness", 100));
        ((SeekBar) findViewById(R.id.contrastBar)).setProgress(sp.getInt("contrast", 50));
        ((SeekBar) findViewById(R.id.zoomBar)).setProgress(sp.getInt("zoom", 0));
        ((SeekBar) findViewById(R.id.sharpenBar)).setProgress(sp.getInt("sharpen", 0));
        ((CheckBox) findViewById(R.id.flipHCheck)).setChecked(sp.getBoolean("flipH", false));
        ((CheckBox) findViewById(R.id.flipVCheck)).setChecked(sp.getBoolean("flipV", false));
        ((CheckBox) findViewById(R.id.invertCheck)).setChecked(sp.getBoolean("invert", false));
        ((CheckBox) findViewById(R.id.autoLevelsCheck)).setChecked(sp.getBoolean("auto", false));
        ((CheckBox) findViewById(R.id.outlineCheck)).setChecked(sp.getBoolean("outline", false));
        ((CheckBox) findViewById(R.id.crosshairCheck)).setChecked(sp.getBoolean("crosshair", false));
        // The palette is restored like the other controls, through its listener, which also passes
        // it to the processor.
        palette.setSelection(sp.getInt("palette", 0));
        /* Zoom/flip are derived from the zoom + checkbox listeners above. */
    }

    /* tiny SeekBar adapter so only onProgressChanged needs implementing */
    private abstract static class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        /**
         * No-op touch handlers for the listeners above.
         */
        @Override public void onStartTrackingTouch(SeekBar s) { }
        @Override public void onStopTrackingTouch(SeekBar s) { }
    }

    @Override protected void onStart() {
        super.onStart();
        try {
            // Taken before the receiver is registered and the helper starts, so
            // connectWithPermission can use it.
            mUsb = (UsbManager) getSystemService(Context.USB_SERVICE);
            IntentFilter pf = new IntentFilter(ACTION_USB_PERMISSION);
            // From API 33 a flag is required; the receiver is exported because the permission
            // result broadcast is sent by the system.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(mPermReceiver, pf, Context.RECEIVER_EXPORTED);
            else registerReceiver(mPermReceiver, pf);
            // Starts the helper now, or after the CAMERA permission answer.
            ensureCameraThenStart();
        } catch (Throwable t) { saveCrash(t); status("Camera init failed:\n" + t); }
    }

    /** Requests the CAMERA runtime permission if needed, then starts the helper. */
    private void ensureCameraThenStart() {
        // If already granted, start at once; otherwise onRequestPermissionsResult continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCameraStack();
        } else {
            status("Grant the Camera permission to use the thermal cam…");
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
        }
    }

    private void startCameraStack() {
        try {
            // A fresh helper on each start, since onStop releases and nulls the old one.
            mCameraHelper = new CameraHelper();
            mCameraHelper.setStateCallback(mStateListener);
            mConnecting = false;
            // First poll after 300 ms, then every 1.5 s.
            mHandler.postDelayed(mScan, 300);
        } catch (Throwable t) { saveCrash(t); status("Camera init failed:\n" + t); }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_CAMERA) {
            // An empty result array, as when the request is dismissed, counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCameraStack();
            else status("Camera permission is required for the USB thermal cam.\n"
                    + "Enable it in Settings > Apps > ZensaRen > Permissions > Camera, then reopen this screen.");
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Stops the poll first, so it can't call a helper that is being released.
        mHandler.removeCallbacks(mScan);
        try { unregisterReceiver(mPermReceiver); } catch (Throwable ignored) { }
        // Nulling the helper makes the callbacks and the poll skip their helper calls until
        // onStart builds a new one.
        try { if (mCameraHelper != null) { mCameraHelper.release(); mCameraHelper = null; } }
        catch (Throwable ignored) { }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Only while this screen's handler is still the default, so a newer screen's stays.
        if (Thread.getDefaultUncaughtExceptionHandler() == mCrashHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPrevCrashHandler);
    }

    /**
     * Null before startCameraStack and after onStop; each use checks for null.
     */
    private ICameraHelper mCameraHelper;
}
