/*
 * Holds a set of named color palettes, each precomputed at class load into a 256-entry opaque ARGB
 * table by linearly interpolating a short list of {level, r, g, b} stops. NAMES and the table
 * array share indices, so an index picked from NAMES selects the matching table through lut. Index
 * 0 and any out-of-range index yield null, which callers treat as keeping the camera's own colors.
 */
package us.zensaren.app;

public final class ThermalPalettes {

    public static final String[] NAMES = {
            "Raw (camera)", "White hot", "Black hot", "Iron",
            "Lava", "Rainbow", "Jet", "Hot", "Arctic", "Inferno"
    };

    private static final int[][] LUTS = new int[NAMES.length][];
    static {
        LUTS[0] = null; // Raw: render the camera's own colors
        LUTS[1] = build(new int[][]{{  0, 0,0,0},{255, 255,255,255}});
        LUTS[2] = build(new int[][]{{  0, 255,255,255},{255, 0,0,0}});
        LUTS[3] = build(new int[][]{{  0, 0,0,0},{ 32, 17,0,66},{ 72, 71, 0,120},{110,135,15, 82},{150,193,54, 28},{190,236,121,0},{225,253,191,38},{255,255,255,200},{255,255,255,255}});
        LUTS[4] = build(new int[][]{{  0, 0,0,0},{ 64, 60,0, 0},{128,160,18, 0},{190,240,110,0},{230,255,200,40},{255,255,255,200}});
        LUTS[5] = build(new int[][]{{  0, 0,0,40},{ 42, 0,40,200},{ 85, 0,180,180},{128,0,200, 40},{170,220,210,0},{212,235,110,0},{255,255, 0, 0}});
        LUTS[6] = build(new int[][]{{  0, 0,0,128},{ 32, 0,0,255},{ 96, 0,255,255},{128,0,255,128},{160,255,255,0},{224,255, 0, 0},{255,128, 0, 0}});
        LUTS[7] = build(new int[][]{{  0, 0,0,0},{ 95, 255,0,0},{190, 255,255,0},{255, 255,255,255}});
        LUTS[8] = build(new int[][]{{  0, 0,0,0},{ 80, 0,30,90},{150,0,110,200},{210,120,210,245},{255,255,255,255}});
        LUTS[9] = build(new int[][]{{  0, 0,0,4},{ 50, 40,11,84},{100,120,28,109},{150,190,55, 82},{200,236,121,35},{235,251,180,26},{255,252,255,164}});
    }

    public static int[] lut(int i) {
        // Index 0, negative indices and indices past the end all return null rather than throwing.
        return (i <= 0 || i >= LUTS.length) ? null : LUTS[i];
    }

    // interpolate color stops {v,r,g,b} into a 256-entry ARGB table indexed by level
    private static int[] build(int[][] st) {
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            int s = 0;
            while (s < st.length - 2 && v > st[s + 1][0]) s++;
            int[] a = st[s], b = st[s + 1];
            // Equal stop levels give u = 0, so there is no division by zero. The clamp makes
            // levels before the first stop or after the last one take the end colors. Example, Hot
            // at v = 100: the segment is 95..190 and u = 5/95 ≈ 0.053, so green rounds to 13 and
            // the entry is red 255, green 13, blue 0.
            float u = (b[0] == a[0]) ? 0 : (float)(v - a[0]) / (b[0] - a[0]);
            if (u < 0) u = 0; if (u > 1) u = 1;
            int r = Math.round(a[1] + (b[1] - a[1]) * u);
            int g = Math.round(a[2] + (b[2] - a[2]) * u);
            int bb= Math.round(a[3] + (b[3] - a[3]) * u);
            // Alpha is always fully opaque, and clamp keeps each channel within one byte so a
            // shifted value can't spill into its neighbour.
            t[v] = (0xFF << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(bb);
        }
        return t;
    }

    private static int clamp(int x) { return x < 0 ? 0 : (x > 255 ? 255 : x); }

    private ThermalPalettes() {}
}
