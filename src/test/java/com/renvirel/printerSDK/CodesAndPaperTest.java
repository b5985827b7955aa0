package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;

/** Barcodes, 2D codes, and paper and device commands. */
public class CodesAndPaperTest extends LinkTestBase {

    @Test
    public void barcodeSendsSettingsThenLengthPrefixedData() throws Exception {
        assertTrue(PosPrinterManager.printBarcode(link, PrinterConstants.BARCODE_TYPE_CODE128, "12345", 2, 80, 3));
        expect(0x1D, 0x48, 0x02, 0x1D, 0x68, 80, 0x1D, 0x77, 0x03, 0x1D, 0x6B, 0x49, 7, "{B12345");
        assertTrue(PosPrinterManager.printBarcode(link, PrinterConstants.BARCODE_TYPE_CODE128, "{C1234", 0, 50, 2));
        expect(0x1D, 0x48, 0x00, 0x1D, 0x68, 50, 0x1D, 0x77, 0x02, 0x1D, 0x6B, 0x49, 6, "{C1234");
        assertTrue(PosPrinterManager.printBarcode(link, PrinterConstants.BARCODE_TYPE_CODE39, "AB1", 1, 60, 2));
        expect(0x1D, 0x48, 0x01, 0x1D, 0x68, 60, 0x1D, 0x77, 0x02, 0x1D, 0x6B, 0x45, 3, "AB1");
        assertTrue(new PrinterCommands().printBarcodeRaw(link, 73, "XY".getBytes()));
        expect(0x1D, 0x6B, 0x49, 2, "XY");
        assertTrue(PosPrinterManager.setBarcodeHRIPosition(link, 3));
        assertTrue(PosPrinterManager.setBarcodeReadableTextPosition(link, 2));
        assertTrue(PosPrinterManager.setBarcodeReadableTextFontType(link, 1));
        assertTrue(PosPrinterManager.setBarcodeHeight(link, 100));
        assertTrue(PosPrinterManager.setBarcodeWidth(link, 4));
        expect(0x1D, 0x48, 3, 0x1D, 0x48, 2, 0x1D, 0x66, 1, 0x1D, 0x68, 100, 0x1D, 0x77, 4);

        assertFalse(PosPrinterManager.printBarcode(link, 73, "", 2, 80, 3));
        assertFalse(new PrinterCommands().printBarcodeRaw(link, 73, null));
        assertFalse(new PrinterCommands().printBarcodeRaw(null, 73, new byte[]{1}));
        expectNothingMore();
    }

    @Test
    public void qrCodeClampsSettingsThenStoresAndPrints() throws Exception {
        assertTrue(PosPrinterManager.printQRCodeStandard(link, "hi", 20, 5, 9));
        expect(0x1B, 0x61, 0x00, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 16,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x33,
                0x1D, 0x28, 0x6B, 0x05, 0x00, 0x31, 0x50, 0x30, "hi",
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
        assertTrue(PosPrinterManager.printQRCodeStandard(link, "价", 0, 1, -1));
        expect(0x1B, 0x61, 0x01, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 3,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30,
                0x1D, 0x28, 0x6B, 0x06, 0x00, 0x31, 0x50, 0x30, "价",
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
        assertFalse(PosPrinterManager.printQRCodeStandard(link, "", 3, 0, 0));
        assertTrue(PosPrinterManager.sendCommand(link, PrinterCommands.printQRCode("hi", 4)));
        expect(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 4,
                0x1D, 0x28, 0x6B, 0x05, 0x00, 0x31, 0x50, 0x30, "hi",
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
        expectNothingMore();
    }

    @Test
    public void doubleQrWritesPositionsAndLengthsHighByteFirst() throws Exception {
        String second = "x".repeat(260);
        assertTrue(PosPrinterManager.printDoubleQRCode(link, 1, 300, "AB", 1, 2, 10, second, 2, 3));
        expect(0x1F, 0x51, 0x02, 0x01, 0x01, 0x2C, 0x00, 0x02, 0x01, 0x02, "AB",
                0x00, 0x0A, 0x01, 0x04, 0x02, 0x03, second);
        expectNothingMore();
    }

    @Test
    public void pdf417ClampsSettingsAndStoresItsLength() throws Exception {
        assertTrue(PosPrinterManager.printPDF417(link, 40, -1, 1, 9, 10, 1, "PDF"));
        expect(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, 30,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, 0,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, 2,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, 8,
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, 0x30, 8,
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, 1,
                0x1D, 0x28, 0x6B, 0x06, 0x00, 0x30, 0x50, 0x30, "PDF",
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30);
        assertFalse(PosPrinterManager.printPDF417(link, 3, 3, 3, 3, 3, 0, ""));
        expectNothingMore();
    }

    @Test
    public void paperAndDeviceCommandsArrive() throws Exception {
        assertTrue(PosPrinterManager.feedLine(link));
        assertTrue(PosPrinterManager.feedPaper(link));
        assertTrue(PosPrinterManager.printAndFeedLines(link, 3));
        assertTrue(PosPrinterManager.printAndFeedDots(link, 24));
        assertTrue(PosPrinterManager.reverseFeed(link, 300));
        assertTrue(PosPrinterManager.reverseFeed(link, -1));
        assertTrue(PosPrinterManager.cut(link));
        assertTrue(PosPrinterManager.fullCutPaper(link));
        assertTrue(PosPrinterManager.halfCutPaper(link));
        assertTrue(PosPrinterManager.feedAndHalfCutPaper(link));
        expect(0x0A, 0x1B, 0x4A, 0x00, 0x1B, 0x64, 3, 0x1B, 0x4A, 24, 0x1B, 0x65, 0xFF, 0x1B, 0x65, 0x00,
                0x1D, 0x56, 0x00, 0x1B, 0x69, 0x1B, 0x6D, 0x1D, 0x56, 0x42, 0x00);

        assertTrue(PosPrinterManager.openCashDrawer(link, PrinterConstants.CASH_DRAWER_PIN5));
        assertTrue(PosPrinterManager.openCashDrawer(link, 7));
        assertTrue(PosPrinterManager.beep(link));
        assertTrue(PosPrinterManager.beep(link, 3, 5));
        assertTrue(PosPrinterManager.sendSelfTest(link));
        assertTrue(PosPrinterManager.printNvBitmap(link, 300, 7));
        assertTrue(PosPrinterManager.clearBuffer(link));
        assertTrue(PosPrinterManager.cancelPrintCmd(link));
        expect(0x1B, 0x70, 0x01, 50, 50, 0x1B, 0x70, 0x00, 50, 50, 0x1B, 0x42, 1, 100, 0x1B, 0x42, 3, 5,
                0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02, 0x1C, 0x70, 0xFF, 0x03, 0x18, 0x18);

        CompletableFuture<byte[]> request = printer.answer(3, (byte) 0x0C);
        assertArrayEquals(new byte[]{0x0C}, PosPrinterManager.transmitStatus(link, 9, 2000));
        assertArrayEquals(new byte[]{0x1D, 0x72, 0x04}, request.get());

        comm.disconnectPrinter(link);
        assertFalse(PosPrinterManager.cut(link));
        assertFalse(PosPrinterManager.beep(link));
        assertFalse(PosPrinterManager.reverseFeed(link, 1));
        assertTrue(PosPrinterManager.transmitStatus(link, 1, 100) == null);
    }
}
