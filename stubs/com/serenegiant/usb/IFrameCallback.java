/* Stand-in for the UVC camera library's IFrameCallback (com.herohan:UVCAndroid is served by no
 * registry here): receives each preview frame. */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
