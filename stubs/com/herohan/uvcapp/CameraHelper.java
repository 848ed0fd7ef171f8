/* Stand-in for the UVC camera library's CameraHelper (com.herohan:UVCAndroid is served by no
 * registry here). It does the library's USB work on Android's UsbManager: lists the video-class
 * devices, reports their attach and detach, opens one only with USB permission, and closes it on
 * release. The camera behind it is StandInCamera. Callbacks run on the calling thread. */
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraHelper implements ICameraHelper {
    private final Context mContext = ActivityThread.currentApplication();
    private final UsbManager mUsb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    private final Set<String> mOpenedDevices = new HashSet<>();
    private final List<Surface> mSurfaces = new ArrayList<>();
    private StateCallback mCallback;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private StandInCamera mCamera;   /* non-null while the camera is open */
    IFrameCallback mFrameCallback;   /* read by StandInCamera */

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (mCallback == null || !isVideoDevice(device)) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mCallback.onAttach(device);
            } else {
                if (device.equals(mDevice)) closeDevice();
                mCallback.onDetach(device);
            }
        }
    };

    public CameraHelper() {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
        else mContext.registerReceiver(mUsbReceiver, filter);
    }

    private static boolean isVideoDevice(UsbDevice device) {
        if (device == null) return false;
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    @Override public void setStateCallback(StateCallback callback) {
        mCallback = callback;
    }

    @Override public List<UsbDevice> getDeviceList() {
        List<UsbDevice> list = new ArrayList<>();
        for (UsbDevice device : mUsb.getDeviceList().values()) {
            if (isVideoDevice(device)) list.add(device);
        }
        return list;
    }

    @Override public void selectDevice(UsbDevice device) {
        if (!mUsb.hasPermission(device)) {
            mCallback.onCancel(device);
            return;
        }
        closeDevice();
        mConnection = mUsb.openDevice(device);
        mDevice = device;
        mCallback.onDeviceOpen(device, mOpenedDevices.add(device.getDeviceName()));
    }

    @Override public void openCamera() {
        if (mDevice == null || mCamera != null || StandInCamera.sPlugged == null) return;
        mCamera = StandInCamera.sPlugged;
        mCallback.onCameraOpen(mDevice);
    }

    @Override public boolean isCameraOpened() {
        return mCamera != null;
    }

    @Override public Size getPreviewSize() {
        return mCamera != null ? mCamera.mSize : null;
    }

    /** The stand-in camera sends RGBX frames, pixel format 6, the one the screen asks for. */
    @Override public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mFrameCallback = callback;
    }

    @Override public void startPreview() {
        if (mCamera != null && !mCamera.mPreviews.contains(this)) mCamera.mPreviews.add(this);
    }

    @Override public void addSurface(Surface surface, boolean isRecordable) {
        // The surface is only recorded here and nothing is drawn on it, whereas the library
        // renders the preview onto each added surface.
        if (!mSurfaces.contains(surface)) mSurfaces.add(surface);
    }

    @Override public void removeSurface(Surface surface) {
        mSurfaces.remove(surface);
    }

    @Override public void release() {
        closeDevice();
        mContext.unregisterReceiver(mUsbReceiver);
        mCallback = null;
    }

    private void closeDevice() {
        UsbDevice device = mDevice;
        if (device == null) return;
        if (mCamera != null) {
            mCamera.mPreviews.remove(this);
            mCamera = null;
            mCallback.onCameraClose(device);
        }
        mConnection.close();
        mConnection = null;
        mDevice = null;
        mCallback.onDeviceClose(device);
    }
}
