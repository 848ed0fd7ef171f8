/*
 * Turns one packed four-bytes-per-pixel frame into opaque ARGB pixels. It applies tone
 * (brightness, contrast, invert), an optional auto-levels stretch, and either a palette or the
 * camera's own colors, then optional sharpening and an edge outline. Setters that change tone or
 * palette rebuild the cached tone table and palette at once, while the other flags are read on
 * each process call. All setters and process are synchronized on the instance, so settings can't
 * change partway through a frame. Scratch buffers persist between calls and are resized only when
 * the pixel count changes.
 */
package us.zensaren.app;

import java.nio.ByteBuffer;

public final class ThermalProcessor {

    private static final int OUTLINE_COLOR = 0xFF00FF66;

    // A palette maps toned luma to color; a null palette means "Raw" (camera colors).
    private int paletteIndex = 0;
    private int brightness = 0;
    private float contrast = 1f;
    private boolean invert = false;
    private boolean autoLevels = false;
    private int sharpen = 0;
    private boolean outline = false;
    private final int[] toneLut = new int[256];
    private int[] palette = null;     // cached builtin palette (or null = Raw/unknown)
    /**
     * Set by rebuild; true exactly when the tone table maps every level to itself.
     */
    private boolean toneIsIdentity = true;

    public ThermalProcessor() { rebuild(); }

    public synchronized void setPalette(int i)        { paletteIndex = i; rebuild(); }
    public synchronized void setBrightness(int b)     { brightness = b; rebuild(); }
    public synchronized void setContrast(float c)     { contrast = c; rebuild(); }
    public synchronized void setInvert(boolean v)     { invert = v; rebuild(); }
    /**
     * These three need no rebuild, because process reads them directly on each call.
     */
    public synchronized void setAutoLevels(boolean v) { autoLevels = v; }
    public synchronized void setSharpen(int v)        { sharpen = v; }
    public synchronized void setOutline(boolean v)    { outline = v; }

    public int getPaletteIndex() { return paletteIndex; }
    // true when no setting would change the frame
    public synchronized boolean isIdentity() {
        // A null palette covers both Raw and any out-of-range index, since lut returns null for
        // both.
        return palette == null && toneIsIdentity && !autoLevels && sharpen == 0 && !outline;
    }

    private void rebuild() {
        palette = ThermalPalettes.lut(paletteIndex);
        toneIsIdentity = (brightness == 0 && contrast == 1f && !invert);
        for (int i = 0; i < 256; i++) {
            // Contrast pivots around mid-grey 128, and brightness shifts the result afterwards.
            // For example, contrast 2 with brightness 10 sends level 100 to 82, and sends level
            // 200 to 282, which is clamped to 255.
            int v = Math.round((i - 128) * contrast + 128 + brightness);
            if (v < 0) v = 0; if (v > 255) v = 255;
            // Inversion runs after clamping, so it mirrors the already clamped value.
            if (invert) v = 255 - v;
            toneLut[i] = v;
        }
    }

    // scratch, sized to the frame and reused across calls
    private byte[] lumBuf;
    private int[] tmpBuf;
    private int bufN = 0;
    private void ensureBuffers(int n) {
        // Old contents are kept when the size matches; lumBuf is only read on paths where the same
        // call has filled it first.
        if (bufN != n) { lumBuf = new byte[n]; tmpBuf = new int[n]; bufN = n; }
    }

    // process one packed RGBA frame into out[]; returns false if either is missing or too small
    public synchronized boolean process(ByteBuffer frame, int w, int h, int[] out) {
        if (frame == null || out == null) return false;
        int n = w * h;
        // Reads use absolute offsets from 0, so position is ignored. Absolute reads stop at the
        // limit, so the limit must cover 4 bytes per pixel, and the fourth byte is never read.
        if (out.length < n || frame.limit() < n * 4) return false;
        ensureBuffers(n);

        final int[] tone = toneLut;
        final int[] pal = palette;
        // Luminance is needed for the palette lookup, the auto-levels min/max and the Sobel
        // outline. With none of these, lumBuf is left unfilled and mn/mx stay at 255/0.
        final boolean hasLum = (pal != null || autoLevels || outline);
        int mn = 255, mx = 0;

        // pass 1: luminance -> lumBuf, and min/max for auto-levels
        if (hasLum) {
            for (int i = 0; i < n; i++) {
                int o = i << 2;
                int r = frame.get(o) & 0xFF, g = frame.get(o + 1) & 0xFF, b = frame.get(o + 2) & 0xFF;
                // The weights sum to 256, so the shift gives a weighted average; white (255, 255,
                // 255) yields exactly 255.
                int lum = (r * 77 + g * 150 + b * 29) >> 8;   // 0..255
                if (lum > 255) lum = 255;
                lumBuf[i] = (byte) lum;
                if (lum < mn) mn = lum;
                if (lum > mx) mx = lum;
            }
        }
        // A flat frame (mx == mn) leaves stretch off, which avoids a division by zero. Example: mn
        // 50 and mx 200 give a scale of 1.7, so level 125 becomes 127.
        boolean stretch = autoLevels && mx > mn;
        float sScale = stretch ? 255f / (mx - mn) : 1f;

        // pass 2: map to colour
        for (int i = 0; i < n; i++) {
            if (pal != null) {
                int lum = lumBuf[i] & 0xFF;
                if (stretch) {
                    // Stretching happens before the tone table, so brightness and contrast act on
                    // the stretched level.
                    int s = (int)((lum - mn) * sScale);
                    lum = s < 0 ? 0 : (s > 255 ? 255 : s);
                }
                out[i] = pal[tone[lum]];
            } else {
                int o = i << 2;
                int r = frame.get(o) & 0xFF, g = frame.get(o + 1) & 0xFF, b = frame.get(o + 2) & 0xFF;
                // Each channel is stretched using the luminance range, so a channel can lie
                // outside mn..mx; clampStretch holds the result to 0..255.
                if (stretch) {
                    r = clampStretch(r, mn, sScale);
                    g = clampStretch(g, mn, sScale);
                    b = clampStretch(b, mn, sScale);
                }
                // In Raw mode the tone table is applied to each channel separately. The frame's
                // fourth byte is dropped and alpha is forced opaque.
                out[i] = (0xFF << 24) | (tone[r] << 16) | (tone[g] << 8) | tone[b];
            }
        }

        // sharpen: 3x3 cross, centre * (1+4a) - a * (sum of 4 neighbours); border pixels copied
        if (sharpen > 0) {
            // A sharpen value of 5 gives a = 1; larger values push harder.
            float a = sharpen / 5f;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int idx = y * w + x;
                    if (x == 0 || y == 0 || x == w - 1 || y == h - 1) { tmpBuf[idx] = out[idx]; continue; }
                    // Neighbours are read from out, which still holds unsharpened colors because
                    // results go to tmpBuf until the copy below.
                    int c = out[idx], up = out[idx - w], dn = out[idx + w], lf = out[idx - 1], rt = out[idx + 1];
                    int rr = sharpCh((c >> 16) & 0xFF, (up >> 16) & 0xFF, (dn >> 16) & 0xFF, (lf >> 16) & 0xFF, (rt >> 16) & 0xFF, a);
                    int gg = sharpCh((c >> 8) & 0xFF, (up >> 8) & 0xFF, (dn >> 8) & 0xFF, (lf >> 8) & 0xFF, (rt >> 8) & 0xFF, a);
                    int bb = sharpCh(c & 0xFF, up & 0xFF, dn & 0xFF, lf & 0xFF, rt & 0xFF, a);
                    tmpBuf[idx] = (0xFF << 24) | (rr << 16) | (gg << 8) | bb;
                }
            }
            // Copying back only after the full pass means every pixel is filtered from the same
            // unsharpened input.
            System.arraycopy(tmpBuf, 0, out, 0, n);
        }

        // Sobel edge outline, green, over the edges
        if (outline) {
            // Runs after sharpening but reads lumBuf, the frame's own luminance, so edges don't
            // depend on palette, tone, stretch or sharpen. The one-pixel border is never outlined.
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    int idx = y * w + x;
                    int tl = lumBuf[idx - w - 1] & 0xFF, tc = lumBuf[idx - w] & 0xFF, tr = lumBuf[idx - w + 1] & 0xFF;
                    int ml = lumBuf[idx - 1] & 0xFF,                              mr = lumBuf[idx + 1] & 0xFF;
                    int bl = lumBuf[idx + w - 1] & 0xFF, bc = lumBuf[idx + w] & 0xFF, br = lumBuf[idx + w + 1] & 0xFF;
                    int gx = (tr + 2 * mr + br) - (tl + 2 * ml + bl);
                    int gy = (bl + 2 * bc + br) - (tl + 2 * tc + tr);
                    // 4096 is 64 squared, so a pixel is marked when the gradient magnitude exceeds
                    // 64.
                    if (gx * gx + gy * gy > 4096) out[idx] = OUTLINE_COLOR;
                }
            }
        }
        return true;
    }

    private static int clampStretch(int c, int mn, float scale) {
        // After scaling, values below mn turn negative and values above mx can exceed 255; both
        // are clamped.
        int v = (int)((c - mn) * scale);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int sharpCh(int c, int up, int dn, int lf, int rt, float a) {
        // Example: a centre of 100 with four neighbours of 80 and a = 1 gives 100 + (400 - 320) =
        // 180.
        int v = Math.round(c + (4 * c - up - dn - lf - rt) * a);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
