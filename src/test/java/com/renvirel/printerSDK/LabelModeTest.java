package com.renvirel.printerSDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvirel.printerSDK.utils.ImageUtils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A label built with LabelModeManager in the JPL language. */
public class LabelModeTest extends LinkTestBase {

    @Test
    public void labelArrivesAsItsJplSequence() throws Exception {
        assertTrue(LabelModeManager.Label_EnableLabelMode(link));
        assertTrue(LabelModeManager.Label_PageBegin(link, 0, 0, 576, 240, 0));
        expect(0x1C, 0x4C, 0x1A, 0x5B, 0x01, 0, 0, 0, 0, 0x40, 0x02, 0xF0, 0x00, 0);

        assertTrue(LabelModeManager.Label_DrawText(link, 10, 20, "A"));
        assertTrue(LabelModeManager.Label_DrawText(link, 10, 20, PrinterConstants.LABEL_FONT_HEIGHT_24, 0, "B"));
        assertTrue(LabelModeManager.Label_DrawTextInUTF8(link, 0, 1, "价"));
        assertTrue(LabelModeManager.Label_DrawTextInUTF8(link, 0, 1, 32, 1, "价"));
        assertTrue(LabelModeManager.Label_DrawTextInGBK(link, 2, 3, "价"));
        assertTrue(LabelModeManager.Label_DrawTextInGBK(link, 2, 3, 16, 2, "价"));
        byte[] gbk = "价".getBytes("GBK");
        expect(0x1A, 0x54, 0x00, 10, 0, 20, 0, "A", 0,
                0x1A, 0x54, 0x01, 10, 0, 20, 0, 24, 0, 0, 0, "B", 0,
                0x1B, 0x39, 0x01, 0x1A, 0x54, 0x00, 0, 0, 1, 0, "价", 0,
                0x1B, 0x39, 0x01, 0x1A, 0x54, 0x01, 0, 0, 1, 0, 32, 0, 1, 0, "价", 0,
                0x1B, 0x39, 0x00, 0x1A, 0x54, 0x00, 2, 0, 3, 0, gbk, 0,
                0x1B, 0x39, 0x00, 0x1A, 0x54, 0x01, 2, 0, 3, 0, 16, 0, 2, 0, gbk, 0);

        assertTrue(LabelModeManager.Label_DrawBarcode(link, 10, 30, PrinterConstants.LABEL_BARCODE_TYPE_CODE128, "123"));
        assertTrue(LabelModeManager.Label_DrawBarcode(link, 5, 300, 8, 100, 3, 1, "9"));
        assertTrue(LabelModeManager.Label_SetBarcodeTextPosition(link, 2));
        assertTrue(LabelModeManager.Label_DrawQRCode(link, 5, 6, "Q"));
        assertTrue(LabelModeManager.Label_DrawQRCode(link, 5, 6, 3, 4, 2, 1, "R"));
        assertTrue(LabelModeManager.Label_DrawPDF417Code(link, 7, 8, "P"));
        assertTrue(LabelModeManager.Label_DrawPDF417Code(link, 7, 8, 4, 1, 2, 1, 0, "S"));
        expect(0x1A, 0x30, 0x00, 10, 0, 30, 0, 8, 80, 2, 0, "123", 0,
                0x1A, 0x30, 0x00, 5, 0, 0x2C, 0x01, 8, 100, 3, 1, "9", 0,
                0x1D, 0x48, 2,
                0x1A, 0x31, 0x00, 0, 2, 5, 0, 6, 0, 3, 0, "Q", 0,
                0x1A, 0x31, 0x00, 3, 4, 5, 0, 6, 0, 2, 1, "R", 0,
                0x1A, 0x31, 0x01, 0, 2, 3, 7, 0, 8, 0, 3, 0, "P", 0,
                0x1A, 0x31, 0x01, 4, 1, 2, 7, 0, 8, 0, 1, 0, "S", 0);

        assertTrue(LabelModeManager.Label_DrawLine(link, 0, 0, 300, 0));
        assertTrue(LabelModeManager.Label_DrawLine(link, 0, 0, 300, 0, 2, 1));
        assertTrue(LabelModeManager.Label_DrawRect(link, 1, 2, 50, 30));
        assertTrue(LabelModeManager.Label_DrawRect(link, 1, 2, 50, 30, 3, 0));
        assertTrue(LabelModeManager.Label_DrawBox(link, 1, 2, 50, 30, 1));
        assertTrue(LabelModeManager.Label_BackPaperToPrintPosition(link));
        assertTrue(LabelModeManager.Label_PagePrint(link));
        assertTrue(LabelModeManager.Label_PagePrint(link, 3));
        assertTrue(LabelModeManager.Label_PagePrint(link, 300));
        assertTrue(LabelModeManager.Label_DisableLabelMode(link));
        expect(0x1A, 0x5C, 0x00, 0, 0, 0, 0, 0x2C, 0x01, 0, 0,
                0x1A, 0x5C, 0x01, 0, 0, 0, 0, 0x2C, 0x01, 0, 0, 2, 0, 1,
                0x1A, 0x26, 0x00, 1, 0, 2, 0, 50, 0, 30, 0,
                0x1A, 0x26, 0x01, 1, 0, 2, 0, 50, 0, 30, 0, 3, 0, 0,
                0x1A, 0x2A, 0x00, 1, 0, 2, 0, 50, 0, 30, 0, 1,
                0x1C, 0x42, 0x1A, 0x4F, 0x01, 1, 0x1A, 0x4F, 0x01, 3, 0x1A, 0x4F, 0x01, 0xFF,
                0x1C, 0x4C, 0x00);
        expectNothingMore();
    }

    @Test
    public void imagesAreWrappedInBitmapCommands() throws Exception {
        int[] pixels = new int[16 * 2];
        Arrays.fill(pixels, Color.BLACK);
        byte[] raster = ImageUtils.printRasterImageFromPixels(pixels, 16, 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 16, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("label", ".png");
        Files.write(file.toPath(), png.toByteArray());

        assertTrue(LabelModeManager.Label_DrawImageFromPixels(link, 1, 2, pixels, 16, 2));
        assertTrue(LabelModeManager.Label_DrawImageFromData(link, 1, 2, png.toByteArray()));
        assertTrue(LabelModeManager.Label_DrawImageFromFile(link, 1, 2, file.getPath()));
        assertTrue(LabelModeManager.Label_DrawImageAdvanced(link, 1, 2, pixels, 16, 2, 0x0102));
        byte[] bitmap = bytes(0x1A, 0x21, 0x00, 1, 0, 2, 0, 16, 0, 2, 0, raster);
        expect(bitmap, bitmap, bitmap, 0x1A, 0x21, 0x01, 1, 0, 2, 0, 16, 0, 2, 0, 0x02, 0x01, raster);
        file.delete();

        assertFalse(LabelModeManager.Label_DrawImageFromFile(link, 1, 2, file.getPath()));
        assertFalse(LabelModeManager.Label_DrawImageFromData(link, 1, 2, new byte[]{1, 2}));
        assertFalse(LabelModeManager.Label_DrawImageFromPixels(link, 1, 2, pixels, 16, 3));
        assertFalse(LabelModeManager.Label_DrawImageAdvanced(link, 1, 2, pixels, 0, 2, 0));
        expectNothingMore();
    }

    @Test
    public void outOfRangeArgumentsThrowOrFailAndSendNothing() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> LabelModeManager.Label_PageBegin(link, 576, 0, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> LabelModeManager.Label_PageBegin(link, 0, 1200, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> LabelModeManager.Label_PageBegin(link, 100, 0, 500, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> LabelModeManager.Label_PageBegin(link, 0, 0, 576, 1201, 0));
        assertThrows(IllegalArgumentException.class, () -> LabelModeManager.Label_PageBegin(link, 0, 0, 576, 1, 2));
        assertThrows(IllegalArgumentException.class, () -> JPLCommands.pageBegin(0, 0, 0, 1, 0));

        assertFalse(LabelModeManager.Label_PagePrint(link, 0));
        assertFalse(LabelModeManager.Label_DrawText(link, -1, 0, "A"));
        assertFalse(LabelModeManager.Label_DrawText(link, 0, 0, ""));
        assertFalse(LabelModeManager.Label_DrawText(link, 0, 0, 0, 0, "A"));
        assertFalse(LabelModeManager.Label_DrawBarcode(link, 0, 0, 30, "1"));
        assertFalse(LabelModeManager.Label_DrawBarcode(link, 0, 0, 8, 80, 5, 0, "1"));
        assertFalse(LabelModeManager.Label_DrawQRCode(link, 0, 0, 21, 1, 1, 0, "Q"));
        assertFalse(LabelModeManager.Label_DrawPDF417Code(link, 0, 0, 31, 1, 1, 1, 0, "P"));
        assertFalse(LabelModeManager.Label_SetBarcodeTextPosition(link, 4));
        expectNothingMore();

        comm.disconnectPrinter(link);
        assertFalse(LabelModeManager.Label_EnableLabelMode(link));
        assertFalse(LabelModeManager.Label_PageBegin(link, 0, 0, 1, 1, 0));
    }
}
