/*
 * Checks ThermalProcessor's per-pixel steps and the ThermalPalettes tables against expected values
 * worked out by hand. `run` builds the RGBX frame with ThermalActivityTest.frame, asserts that
 * `process` accepted it and returns the ARGB output. Each worked example sits next to its
 * assertion.
 */
package us.zensaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

public class ThermalProcessorTest {

    /** Runs one w x h frame, each pixel 0xRRGGBB, through p. */
    static int[] run(ThermalProcessor p, int w, int h, int... rgb) {
        int[] out = new int[rgb.length];
        assertTrue(p.process(ByteBuffer.wrap(ThermalActivityTest.frame(w, h, i -> rgb[i])), w, h, out));
        return out;
    }

    @Test public void identityHoldsOnlyWhileNoSettingChangesTheFrame() {
        ThermalProcessor p = new ThermalProcessor();
        p.setPalette(0);
        // 0.5 + 50/100 = 1.0, the contrast that the default bar value gives.
        p.setContrast(0.5f + 50 / 100f);
        assertTrue(p.isIdentity());
        // Each change is tried on a fresh processor, so each one on its own must end identity.
        List<Consumer<ThermalProcessor>> changes = List.of(q -> q.setPalette(1), q -> q.setBrightness(-1),
                q -> q.setContrast(1.01f), q -> q.setInvert(true), q -> q.setAutoLevels(true),
                q -> q.setSharpen(1), q -> q.setOutline(true));
        for (Consumer<ThermalProcessor> change : changes) {
            ThermalProcessor q = new ThermalProcessor();
            change.accept(q);
            assertFalse(q.isIdentity());
        }
    }

    @Test public void rawToneWorksPerChannelAndClampsBeforeInvert() {
        ThermalProcessor p = new ThermalProcessor();
        p.setContrast(2f);   /* 200 -> 272 -> 255, 100 -> 72, 10 -> -108 -> 0 */
        assertEquals(0xFFFF4800, run(p, 1, 1, 0xC8640A)[0]);
        p.setInvert(true);
        // Inversion comes after clamping: 255 becomes 0, 72 becomes 183 (0xB7), and 0 becomes 255.
        assertEquals(0xFF00B7FF, run(p, 1, 1, 0xC8640A)[0]);
        p.setInvert(false);
        p.setContrast(1f);
        p.setBrightness(-30);
        // 200 - 30 = 170 (0xAA), 100 - 30 = 70 (0x46), and 10 - 30 is clamped to 0.
        assertEquals(0xFFAA4600, run(p, 1, 1, 0xC8640A)[0]);
    }

    @Test public void palettesMapTheStretchedThenTonedLuma() {
        ThermalProcessor p = new ThermalProcessor();
        int[] white = ThermalPalettes.lut(1);
        p.setPalette(1);
        p.setBrightness(10);   /* luma (200*77 + 100*150 + 50*29) >> 8 = 124, toned to 134 */
        assertEquals(white[134], run(p, 1, 1, 0xC86432)[0]);
        p.setBrightness(0);
        // (125 - 50) * 255 / 150 = 127.5, which truncates to 127.
        p.setAutoLevels(true);   /* luma 50..200 stretched by 1.7: 125 -> 127 */
        assertArrayEquals(new int[]{ white[0], white[127], white[255] },
                run(p, 3, 1, 0x323232, 0x7D7D7D, 0xC8C8C8));
        // When the minimum and maximum luma are equal, the stretch would divide by zero, so the
        // luma is kept at 125.
        assertEquals(white[125], run(p, 2, 1, 0x7D7D7D, 0x7D7D7D)[0]);   /* flat: no stretch */
    }

    @Test public void rawAutoLevelsStretchesEachChannelByTheLumaRange() {
        ThermalProcessor p = new ThermalProcessor();
        p.setAutoLevels(true);   /* luma 50..200; the third pixel has luma 103 and channels beyond */
        // For 0xDC287D: (220 - 50) * 1.7 = 289, clamped to 255. (40 - 50) * 1.7 is negative, so 0.
        // (125 - 50) * 1.7 = 127.5, giving 0x7F.
        assertArrayEquals(new int[]{ 0xFF000000, 0xFFFFFFFF, 0xFFFF007F },
                run(p, 3, 1, 0x323232, 0xC8C8C8, 0xDC287D));
    }

    @Test public void sharpenClampsEachChannelAndScalesItsWeightByFifths() {
        ThermalProcessor p = new ThermalProcessor();
        int g = 0x646464;
        p.setSharpen(5);   /* weight 1, per channel: 250 -> 850 -> 255, 0 -> -400 -> 0, 100 stays */
        // Index 4 is the centre of the 3 by 3 frame, the only pixel that is not on the border.
        assertEquals(0xFFFF0064, run(p, 3, 3, g, g, g, g, 0xFA0064, g, g, g, g)[4]);
        p.setSharpen(1);   /* weight 0.2: 120 + 80 * 0.2 = 136 */
        assertEquals(0xFF888888, run(p, 3, 3, g, g, g, g, 0x787878, g, g, g, g)[4]);
    }

    @Test public void outlineMarksEdgesAboveMagnitude64InsideTheBorderFromUntonedLuma() {
        ThermalProcessor p = new ThermalProcessor();
        p.setOutline(true);
        p.setBrightness(-255);   /* tone blacks everything out; edges still come from the luma */
        int[] weak = run(p, 4, 3, 0, 0, 0x101010, 0x101010, 0, 0, 0x101010, 0x101010, 0, 0, 0x101010, 0x101010);
        // A step of 16 gives 4 * 16 = 64, which is not above the threshold, so nothing is marked.
        for (int c : weak) assertEquals(0xFF000000, c);   /* 4 * 16 = 64: not above */
        int[] strong = run(p, 4, 3, 0, 0, 0x111111, 0x111111, 0, 0, 0x111111, 0x111111, 0, 0, 0x111111, 0x111111);
        // A step of 17 gives 68, which is above the threshold. Only indices 5 and 6, the two inner
        // pixels of row 1, are off the border.
        for (int i = 0; i < 12; i++) assertEquals(i == 5 || i == 6 ? 0xFF00FF66 : 0xFF000000, strong[i]);
    }

    @Test public void processRefusesMissingOrShortBuffers() {
        ThermalProcessor p = new ThermalProcessor();
        // A null buffer or output, an output shorter than w*h, fewer than 4*w*h bytes, and a limit
        // cutting the readable bytes to 8 are each refused.
        assertFalse(p.process(null, 2, 2, new int[4]));
        assertFalse(p.process(ByteBuffer.allocate(16), 2, 2, null));
        assertFalse(p.process(ByteBuffer.allocate(16), 2, 2, new int[3]));
        assertFalse(p.process(ByteBuffer.allocate(15), 2, 2, new int[4]));
        assertFalse(p.process((ByteBuffer) ByteBuffer.allocate(16).limit(8), 2, 2, new int[4]));
    }

    @Test public void paletteTablesInterpolateTheirStopsAndAreOpaque() {
        assertNull(ThermalPalettes.lut(0));
        assertNull(ThermalPalettes.lut(-1));
        assertNull(ThermalPalettes.lut(ThermalPalettes.NAMES.length));
        assertEquals(0xFF808080, ThermalPalettes.lut(1)[128]);
        assertEquals(0xFFFFFFFF, ThermalPalettes.lut(2)[0]);
        assertEquals(0xFF001478, ThermalPalettes.lut(5)[21]);   /* halfway from (0,0,40) to (0,40,200) */
        assertEquals(0xFFFFFFC8, ThermalPalettes.lut(3)[255]);  /* Iron's repeated 255 stop */
        for (int i = 1; i < ThermalPalettes.NAMES.length; i++) {
            // Every palette but 0 gives fully opaque colours.
            for (int c : ThermalPalettes.lut(i)) assertEquals(0xFF, c >>> 24);
        }
    }
}
