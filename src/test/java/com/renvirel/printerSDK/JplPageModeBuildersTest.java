package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JPLCommands' page-mode names build the same bytes as their PrinterCommands twins. */
public class JplPageModeBuildersTest {

    private static void same(byte[] expected, byte[] actual) {
        assertTrue("builds bytes", expected.length > 0);
        assertArrayEquals(expected, actual);
    }

    @Test
    public void pageModeBuildersMatchPrinterCommands() {
        byte[] raster = {0x1D, 0x76, 0x30, 0x00, 0x01, 0x00, 0x01, 0x00, (byte) 0x80};
        same(PrinterCommands.selectPageModeEx(100, 50, 8, 16, 320, 240), JPLCommands.selectPageModeEx(100, 50, 8, 16, 320, 240));
        same(PrinterCommands.selectPageModeEx(8, 16, 320, 240), JPLCommands.selectPageModeEx(8, 16, 320, 240));
        same(PrinterCommands.selectPageModeEx(0, 0, 576, 1200), JPLCommands.selectPageModeEx());
        same(PrinterCommands.cancelPrintDataInPageMode(), JPLCommands.pageClearPage());
        same(PrinterCommands.setMovementUnits(180, 360), JPLCommands.setMovementUnits(180, 360));
        same(PrinterCommands.setPrintAreaInPageMode(10, 20, 300, 400), JPLCommands.pageSetPageArea(10, 20, 300, 400));
        same(PrinterCommands.setPrintAreaDirection(2), JPLCommands.pageSetPageDrawDirection(2));
        same(PrinterCommands.drawRectangleInPageMode(1, 5, 6, 30, 3), JPLCommands.pageDrawRectangle(1, 5, 6, 30, 3));
        same(PrinterCommands.pageDrawText(10, 20, "A"), JPLCommands.pageDrawText(10, 20, "A"));
        same(PrinterCommands.pageDrawTextUTF8(1, 2, "价格"), JPLCommands.pageDrawTextUTF8(1, 2, "价格"));
        same(PrinterCommands.pageDrawTextGBK(1, 2, "价格"), JPLCommands.pageDrawTextGBK(1, 2, "价格"));
        same(PrinterCommands.pageDrawTextInBIG5(1, 2, "價格"), JPLCommands.pageDrawTextInBIG5(1, 2, "價格"));
        same(PrinterCommands.pageDrawTextInShiftJIS(1, 2, "価格"), JPLCommands.pageDrawTextInShiftJIS(1, 2, "価格"));
        same(PrinterCommands.pageDrawTextInEUCKR(1, 2, "가격"), JPLCommands.pageDrawTextInEUCKR(1, 2, "가격"));
        same(PrinterCommands.drawBarcodeInPageMode(30, 40, 73, "12345"), JPLCommands.pageDrawBarcode(30, 40, 73, "12345"));
        same(PrinterCommands.drawQRCodeInPageMode(30, 40, 4, 2, "hello"), JPLCommands.pageDrawQRCode(30, 40, 4, 2, "hello"));
        same(PrinterCommands.pageDrawRasterImage(3, 4, 8, 1, raster), JPLCommands.pageDrawRasterImage(3, 4, 8, 1, raster));
    }
}
