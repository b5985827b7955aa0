package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvirel.printerSDK.utils.ImageUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Raster images and the image helpers, with Robolectric's native graphics. */
public class ImageTest extends LinkTestBase {

    /** Black and white noise, which no compression makes shorter than GS v 0. */
    private static int[] noise(int width, int height) {
        int[] pixels = new int[width * height];
        Random random = new Random(3);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextBoolean() ? Color.BLACK : Color.WHITE;
        }
        return pixels;
    }

    /** The GS v 0 rows that the pixels threshold to: a set bit for black, most significant first. */
    private static byte[] rows(int[] pixels, int width) {
        int perRow = (width + 7) / 8;
        byte[] out = new byte[pixels.length / width * perRow];
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.BLACK) {
                out[i / width * perRow + i % width / 8] |= (byte) (0x80 >> (i % width % 8));
            }
        }
        return out;
    }

    private static byte[] png(int[] pixels, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private byte[] gsV0Header(int bytesPerRow, int rows) {
        return bytes(0x1D, 0x76, 0x30, 0x00, bytesPerRow, 0x00, rows, 0x00);
    }

    @Test
    public void bitmapPrintsAsGsV0RowsAfterThresholding() throws Exception {
        int[] pixels = noise(384, 6);
        pixels[0] = Color.rgb(100, 100, 100);
        pixels[1] = Color.rgb(160, 160, 160);
        pixels[2] = Color.TRANSPARENT;
        Bitmap bitmap = Bitmap.createBitmap(pixels, 384, 6, Bitmap.Config.ARGB_8888);
        assertTrue(PosPrinterManager.printImage(link, bitmap));
        pixels[0] = Color.BLACK;
        pixels[1] = Color.WHITE;
        pixels[2] = Color.WHITE;
        expect(gsV0Header(48, 6), rows(pixels, 384));
        assertFalse(PosPrinterManager.printImage(link, null));
        expectNothingMore();
    }

    @Test
    public void fileDataAndPixelsAreScaledToTheTargetSize() throws Exception {
        int[] pixels = new int[8 * 4];
        Arrays.fill(pixels, Color.WHITE);
        byte[] png = png(pixels, 8, 4);
        File file = File.createTempFile("picture", ".png");
        Files.write(file.toPath(), png);

        assertTrue(PosPrinterManager.printRasterImageFromFile(link, file.getPath(), 16, 0,
                PrinterConstants.RASTER_COMPRESSION_GS_V0));
        expect(gsV0Header(2, 8), new byte[16]);
        assertTrue(PosPrinterManager.printRasterImageFromData(link, png, 32, 2,
                PrinterConstants.RASTER_COMPRESSION_GS_V0));
        expect(gsV0Header(4, 2), new byte[8]);
        assertTrue(PosPrinterManager.printRasterImageFromPixels(link, pixels, 8, 4, 12, 0,
                PrinterConstants.RASTER_COMPRESSION_GS_V0));
        expect(gsV0Header(2, 6), new byte[12]);
        file.delete();
    }

    @Test
    public void lineRleModeSendsOneCommandPerRow() throws Exception {
        int[] pixels = new int[64 * 3];
        Arrays.fill(pixels, Color.WHITE);
        for (int x = 0; x < 64; x++) {
            int pattern = (x / 8) % 2 == 0 ? 0xAA : 0x55;
            if ((pattern >> (7 - x % 8) & 1) == 1) {
                pixels[64 + x] = Color.BLACK;
            }
        }
        assertTrue(PosPrinterManager.printRasterImageFromPixels(link, pixels, 64, 3, 64, 3,
                PrinterConstants.RASTER_COMPRESSION_LINE_RLE));
        expect(0x1F, 0x28, 0x50, 0x02, 0x00, 8, 0x00,
                0x1F, 0x28, 0x50, 0x09, 0x00, 0x00, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55, 0xAA, 0x55,
                0x1F, 0x28, 0x50, 0x02, 0x00, 8, 0x00);
        expectNothingMore();
    }

    @Test
    public void badImagesAreRefusedAndSendNothing() throws Exception {
        assertFalse(PosPrinterManager.printRasterImageFromFile(link, "/no/such/picture.png"));
        assertFalse(PosPrinterManager.printRasterImageFromFile(link, "   "));
        assertFalse(PosPrinterManager.printRasterImageFromData(link, new byte[0]));
        assertFalse(PosPrinterManager.printRasterImageFromData(link, "not a picture".getBytes()));
        assertFalse(PosPrinterManager.printRasterImageFromPixels(link, new int[5], 2, 2));
        assertFalse(PosPrinterManager.printRasterImageFromPixels(link, new int[4], 2, 2, 0, 0));
        expectNothingMore();
    }

    @Test
    public void imageHelpersDecodeMeasureAndLoad() throws Exception {
        int[] pixels = {Color.rgb(0, 255, 0), Color.rgb(200, 200, 200), Color.TRANSPARENT,
                Color.rgb(10, 20, 250), Color.WHITE, Color.rgb(130, 130, 130)};
        Bitmap bw = ImageUtils.convertToBlackAndWhite(Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888));
        int[] got = new int[6];
        bw.getPixels(got, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK, Color.WHITE, Color.WHITE}, got);
        assertNull(ImageUtils.convertToBlackAndWhite(null));

        byte[] png = png(pixels, 3, 2);
        assertArrayEquals(pixels, ImageUtils.decodeImageToPixels(png));
        assertArrayEquals(new int[]{3, 2}, ImageUtils.getImageDimensions(png));
        assertEquals(3, ImageUtils.getImageWidth(png));
        assertEquals(2, ImageUtils.getImageHeight(png));
        assertNull(ImageUtils.decodeImageToPixels(new byte[]{1, 2, 3}));
        assertNull(ImageUtils.getImageDimensions(null));
        assertEquals(-1, ImageUtils.getImageWidth(new byte[0]));
        assertEquals(-1, ImageUtils.getImageHeight(new byte[]{1}));

        File file = File.createTempFile("helper", ".png");
        Files.write(file.toPath(), png);
        assertArrayEquals(png, ImageUtils.loadImageFromFile(file.getPath()));
        assertNull(ImageUtils.loadImageFromFile(" "));
        assertNull(ImageUtils.loadImageFromFile(file.getPath() + ".missing"));

        int[] picture = noise(16, 2);
        Files.write(file.toPath(), png(picture, 16, 2));
        assertArrayEquals(bytes(gsV0Header(2, 2), rows(picture, 16)),
                ImageUtils.printRasterImageFromFileOptimized(file.getPath(), 16, 0));
        assertNull(ImageUtils.printRasterImageFromFileOptimized(file.getPath() + ".missing", 16, 0));
        file.delete();
    }
}
