/* Stand-in for the USB thermal camera itself, the device behind CameraHelper (no camera is
 * plugged in here). A test or the start makes one with its frame size; the newest one made is the
 * camera that CameraHelper opens. sendFrame hands it an RGBX frame (4 bytes a pixel, pixel format
 * 6) that reaches the frame callback of every helper previewing it, on the calling thread. */
package com.herohan.uvcapp;

import com.serenegiant.usb.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class StandInCamera {
    static StandInCamera sPlugged;
    final Size mSize;
    final List<CameraHelper> mPreviews = new ArrayList<>();

    public StandInCamera(int width, int height) {
        mSize = new Size(width, height);
        sPlugged = this;
    }

    /** Delivers one frame as a direct buffer, as a device would; returns how many previews got it. */
    public int sendFrame(byte[] rgbx) {
        int delivered = 0;
        for (CameraHelper helper : new ArrayList<>(mPreviews)) {
            if (helper.mFrameCallback == null) continue;
            ByteBuffer frame = ByteBuffer.allocateDirect(rgbx.length);
            frame.put(rgbx);
            helper.mFrameCallback.onFrame(frame);
            delivered++;
        }
        return delivered;
    }
}
