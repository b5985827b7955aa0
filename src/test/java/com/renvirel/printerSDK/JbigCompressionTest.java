package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvirel.printerSDK.utils.ImageUtils;
import com.renvirel.printerSDK.utils.JbigNative;
import com.renvirel.printerSDK.utils.RasterImageCompressor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** JBIG stripes through JbigNative and the native jbig_encoder library. */
public class JbigCompressionTest extends LinkTestBase {

    /** Rows of a mostly white raster with a black bar every 50 rows. */
    static byte[][] mostlyWhite(int width, int height) {
        byte[][] rows = new byte[height][(width + 7) / 8];
        for (int y = 0; y < height; y += 50) {
            rows[y][0] = (byte) 0xFF;
        }
        return rows;
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
    }

    private static long be32(byte[] b, int o) {
        return (b[o] & 0xFFL) << 24 | (b[o + 1] & 0xFFL) << 16 | (b[o + 2] & 0xFFL) << 8 | (b[o + 3] & 0xFFL);
    }

    /**
     * Parses 1F 28 4A stripe commands; checks each length, width and height field against the
     * JBIG header (BIH) inside, and gives the stripe heights in order.
     */
    static List<Integer> stripeHeights(byte[] data, int width) {
        List<Integer> heights = new ArrayList<>();
        int o = 0;
        while (o < data.length) {
            assertArrayEquals(new byte[]{0x1F, 0x28, 0x4A}, new byte[]{data[o], data[o + 1], data[o + 2]});
            int len = u16(data, o + 3);
            assertEquals(width, u16(data, o + 5));
            int stripe = data[o + 7] & 0xFF;
            int bih = o + 8;
            assertEquals("BIH width", width, be32(data, bih + 4));
            assertEquals("BIH height", stripe, be32(data, bih + 8));
            heights.add(stripe);
            o += 5 + len;
        }
        assertEquals("commands end exactly at the data's end", data.length, o);
        return heights;
    }

    @Test
    public void jbigModeSplitsTallRasterIntoStripesOfAtMost255Rows() {
        assertTrue(JbigNative.isAvailable());
        byte[][] rows = mostlyWhite(64, 600);
        byte[] out = RasterImageCompressor.compress(rows, 64, 600, RasterImageCompressor.MODE_JBIG);
        assertEquals(List.of(255, 255, 90), stripeHeights(out, 64));
    }

    @Test
    public void autoPicksJbigOnlyWhereItIsShorter() {
        byte[][] white = mostlyWhite(64, 300);
        byte[] auto = RasterImageCompressor.compress(white, 64, 300, RasterImageCompressor.MODE_AUTO);
        assertEquals(List.of(255, 45), stripeHeights(auto, 64));
        assertTrue(auto.length < RasterImageCompressor.buildGsV0(white, 300).length);

        byte[][] noise = new byte[40][8];
        Random random = new Random(7);
        for (byte[] row : noise) {
            random.nextBytes(row);
        }
        byte[] gsV0 = RasterImageCompressor.buildGsV0(noise, 40);
        assertArrayEquals(gsV0, RasterImageCompressor.compress(noise, 64, 40, RasterImageCompressor.MODE_AUTO));
        assertArrayEquals(gsV0, RasterImageCompressor.compress(noise, 64, 40, RasterImageCompressor.MODE_JBIG));
    }

    @Test
    public void nativeEncoderRefusesBadInput() {
        assertEquals(null, JbigNative.encodeSafe(null, 8, 1, 1));
        assertEquals(null, JbigNative.encodeSafe(new byte[4], 64, 4, 8));
        assertEquals(null, JbigNative.encodeSafe(new byte[8], 64, 1, 4));
    }

    @Test
    public void jbigImageReachesThePrinterAsStripes() throws Exception {
        int[] pixels = new int[64 * 300];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int x = 0; x < 32; x++) {
            pixels[100 * 64 + x] = 0xFF000000;
        }
        byte[] expected = ImageUtils.printRasterImageFromPixels(pixels, 64, 300, 64, 300,
                PrinterConstants.RASTER_COMPRESSION_JBIG);
        assertEquals(List.of(255, 45), stripeHeights(expected, 64));

        assertTrue(PosPrinterManager.printRasterImageFromPixels(link, pixels, 64, 300, 64, 300,
                PrinterConstants.RASTER_COMPRESSION_JBIG));
        expect(expected);
    }
}
