/*
 * Checks that PageModeManager calls turn into the exact byte stream the printer receives, issuing
 * a group of calls and then comparing the joined expected bytes with expect. Coordinates and sizes
 * travel as two-byte little-endian values, and text, barcodes, images and QR codes are each
 * preceded by the position prefix that position builds. The second test shows the three raster
 * image sources producing the same image command, and then inputs that are refused without sending
 * anything.
 */
package com.renvirel.printerSDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A page built with PageModeManager. */
public class PageModeTest extends LinkTestBase {

    /** GS $ y, ESC $ x: the page position, Y first. */
    private static byte[] position(int x, int y) {
        // The low byte comes first; y >> 8 is the high byte only for values that fit in 16 bits,
        // e.g. y = 300 gives 0x2C, 0x01.
        return bytes(0x1D, 0x24, y & 0xFF, y >> 8, 0x1B, 0x24, x & 0xFF, x >> 8);
    }

    @Test
    public void pageArrivesAsItsCommandSequence() throws Exception {
        assertTrue(PageModeManager.selectPageModeEx(link));
        // The no-argument form sends 200, 200 in its first command and an area of 576 by 1200
        // (0x0240, 0x04B0) at origin 0, 0.
        expect(0x1D, 0x50, 200, 200, 0x1B, 0x4C, 0x1B, 0x57, 0, 0, 0, 0, 0x40, 0x02, 0xB0, 0x04,
                0x1B, 0x54, 0x00, position(0, 0));
        assertTrue(PageModeManager.selectPageModeEx(link, 100, 50, 8, 16, 320, 240));
        assertTrue(PageModeManager.selectPageModeEx(link, 8, 16, 320, 240));
        // This area is origin 8, 16 with size 320 by 240 (0x0140, 0x00F0); the six-argument call
        // sends 100, 50 where the four-argument one sends 200, 200.
        byte[] area = bytes(0x1B, 0x4C, 0x1B, 0x57, 8, 0, 16, 0, 0x40, 0x01, 0xF0, 0x00, 0x1B, 0x54, 0x00, position(0, 0));
        expect(0x1D, 0x50, 100, 50, area, 0x1D, 0x50, 200, 200, area);
        // 300 and -1 arrive as 0xFF and 0x00, so both values are clamped into a byte.
        assertTrue(PageModeManager.setMovementUnits(link, 300, -1));
        assertTrue(PageModeManager.pageSetPageArea(link, 10, 20, 300, 400));
        assertTrue(PageModeManager.pageSetPageDrawDirection(link, PrinterConstants.PAGE_DIRECTION_TOP_TO_BOTTOM));
        // Direction 5 arrives as 0, while TOP_TO_BOTTOM sends 3.
        assertTrue(PageModeManager.pageSetPageDrawDirection(link, 5));
        expect(0x1D, 0x50, 0xFF, 0x00, 0x1B, 0x57, 10, 0, 20, 0, 0x2C, 0x01, 0x90, 0x01, 0x1B, 0x54, 3, 0x1B, 0x54, 0);

        assertTrue(PageModeManager.pageDrawLine(link, 0, 0, 300, 0));
        assertTrue(PageModeManager.pageDrawRectangleBorder(link, 10, 10, 20, 5));
        assertTrue(PageModeManager.pageDrawFilledRectangle(link, 0, 0, 4, 1));
        // Each shape is a 1D 28 51 command whose fourth byte is its length: a line (0,0)-(300,0);
        // the border at 10,10 sized 20 by 5 sent as corners (10,10)-(30,15); and the filled 4 by 1
        // rectangle sent as two lines, at y 0 and y 1.
        expect(0x1D, 0x28, 0x51, 0x0C, 0x00, 0x30, 0, 0, 0, 0, 0x2C, 0x01, 0, 0, 0x01, 0x01, 0x30,
                0x1D, 0x28, 0x51, 0x0E, 0x00, 0x31, 10, 0, 10, 0, 30, 0, 15, 0, 0x01, 0x01, 0x30, 0x30, 0x01,
                0x1D, 0x28, 0x51, 0x0C, 0x00, 0x30, 0, 0, 0, 0, 4, 0, 0, 0, 0x01, 0x01, 0x30,
                0x1D, 0x28, 0x51, 0x0C, 0x00, 0x30, 0, 0, 1, 0, 4, 0, 1, 0, 0x01, 0x01, 0x30);

        assertTrue(PageModeManager.pageDrawText(link, 5, 6, "Hi"));
        assertTrue(PageModeManager.pageDrawTextUTF8(link, 1, 2, "价"));
        assertTrue(PageModeManager.pageDrawTextGBK(link, 1, 2, "价"));
        assertTrue(PageModeManager.pageDrawTextInBIG5(link, 1, 2, "價"));
        assertTrue(PageModeManager.pageDrawTextInShiftJIS(link, 1, 2, "価"));
        assertTrue(PageModeManager.pageDrawTextInEUCKR(link, 1, 2, "가"));
        // Each text follows its position with no line feed; the variants differ only in the
        // charset of the text bytes.
        expect(position(5, 6), "Hi", position(1, 2), "价", position(1, 2), "价".getBytes("GBK"),
                position(1, 2), "價".getBytes("Big5"), position(1, 2), "価".getBytes("Shift_JIS"),
                position(1, 2), "가".getBytes("EUC-KR"));

        assertTrue(PageModeManager.pageDrawBarcode(link, 30, 300, PrinterConstants.BARCODE_TYPE_CODE128, "123"));
        // CODE128 data gains a "{B" prefix, so "123" becomes 5 bytes; the short form sends the
        // fixed values 2, 55 and 4 ahead of it.
        expect(position(30, 300), 0x1D, 0x48, 2, 0x1D, 0x68, 55, 0x1D, 0x77, 4, 0x1D, 0x6B, 0x49, 5, "{B123");
        assertTrue(PageModeManager.pageDrawBarcodeWithCenteredHri(link, 0, 10, 73, "12345", 50, 2, 4));
        // The HRI string is drawn separately at (60, 64); 64 is the top 10 plus the height 50 plus
        // the last argument 4.
        expect(position(0, 10), 0x1D, 0x48, 0, 0x1D, 0x68, 50, 0x1D, 0x77, 2, 0x1D, 0x6B, 0x49, 7, "{B12345",
                position(60, 64), "12345");
        assertTrue(PageModeManager.pageDrawNvBitmap(link, 1, 2, 3, 0));
        assertTrue(PageModeManager.pageDrawQRCode(link, 0, 0, 4, 2, "Q"));
        // The QR code is a fixed series of four commands: size 4, argument 2 sent as 0x31, a store
        // command whose length 4 is 3 header bytes plus the 1 data byte, then print.
        expect(position(1, 2), 0x1C, 0x70, 3, 0, position(0, 0),
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 4, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x50, 0x30, "Q", 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);

        assertTrue(PageModeManager.pagePrintPage(link));
        assertTrue(PageModeManager.pageClearPage(link));
        assertTrue(PageModeManager.exitPageMode(link));
        assertTrue(PageModeManager.selectPageMode(link));
        // Printing sends 0x0C and clearing 0x18; exiting sends 1B 53, and selectPageMode repeats
        // the default setup that selectPageModeEx sent.
        expect(0x0C, 0x18, 0x1B, 0x53, 0x1D, 0x50, 200, 200, 0x1B, 0x4C,
                0x1B, 0x57, 0, 0, 0, 0, 0x40, 0x02, 0xB0, 0x04, 0x1B, 0x54, 0x00, position(0, 0));
        // No stray bytes may follow the last command within the quiet time.
        expectNothingMore();
    }

    @Test
    public void rasterImagesArePlacedAtTheirPosition() throws Exception {
        int[] black = new int[8];
        Arrays.fill(black, Color.BLACK);
        // Eight black pixels in one row pack into the single byte 0xFF; the command carries a
        // width of 1 byte and a height of 1 row.
        byte[] gsV0 = bytes(0x1D, 0x76, 0x30, 0x00, 1, 0, 1, 0, 0xFF);
        assertTrue(PageModeManager.pageDrawRasterImageFromPixels(link, 8, 9, black, 8, 1, 8, 1));
        expect(position(8, 9), gsV0);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The same pixels encoded as PNG must decode back to the same raster, so the data and file
        // sources send identical bytes.
        Bitmap.createBitmap(black, 8, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(PageModeManager.pageDrawRasterImageFromData(link, 3, 4, png.toByteArray(), 8, 1));
        expect(position(3, 4), gsV0);
        File file = File.createTempFile("page", ".png");
        Files.write(file.toPath(), png.toByteArray());
        assertTrue(PageModeManager.pageDrawRasterImageFromFile(link, 5, 6, file.getPath(), 8, 1));
        expect(position(5, 6), gsV0);
        file.delete();

        // The file was deleted just above, so loading it fails.
        assertFalse(PageModeManager.pageDrawRasterImageFromFile(link, 0, 0, file.getPath(), 8, 1));
        assertFalse(PageModeManager.pageDrawRasterImageFromData(link, 0, 0, new byte[0], 8, 1));
        // A 3 by 3 image needs 9 pixels but the array holds only 8, so the call is refused.
        assertFalse(PageModeManager.pageDrawRasterImageFromPixels(link, 0, 0, black, 3, 3, 8, 1));
        assertFalse(PageModeManager.pageDrawText(link, 0, 0, ""));
        assertFalse(PageModeManager.pageDrawBarcode(link, 0, 0, 73, null));
        assertFalse(PageModeManager.pageDrawQRCode(link, 0, 0, 3, 1, ""));
        expectNothingMore();
    }
}
