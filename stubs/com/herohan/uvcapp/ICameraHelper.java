/* Stand-in for the UVC camera library's ICameraHelper (com.herohan:UVCAndroid is served by no
 * registry here): the members that ThermalActivity calls. CameraHelper implements it. */
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;

import java.util.List;

public interface ICameraHelper {
    void setStateCallback(StateCallback callback);

    /** The attached USB video-class devices. */
    List<UsbDevice> getDeviceList();

    /** Opens the device when USB permission is held (onDeviceOpen), else answers onCancel. */
    void selectDevice(UsbDevice device);

    /** Opens the camera of the open device (onCameraOpen). */
    void openCamera();

    boolean isCameraOpened();

    /** The open camera's frame size, or null. */
    Size getPreviewSize();

    void setFrameCallback(IFrameCallback callback, int pixelFormat);

    void startPreview();

    void addSurface(Surface surface, boolean isRecordable);

    void removeSurface(Surface surface);

    /** Closes what is open (onCameraClose, onDeviceClose) and stops listening for USB events. */
    void release();

    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }
}
