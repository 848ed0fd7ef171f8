/* Stand-in for the UVC camera library's Size (com.herohan:UVCAndroid is served by no registry
 * here): a camera frame size in pixels. */
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
