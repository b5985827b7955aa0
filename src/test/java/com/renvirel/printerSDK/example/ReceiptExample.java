/*
 * Prints a small receipt on a network printer at the host and port given by system properties, and
 * writes each SDK call and its result to standard output. When no connected link is returned, it
 * throws before sending any command. Text, barcode and QR commands are followed by a 64×32 picture
 * drawn with Canvas and sent as raster pixels. A real-time status query comes next, then a feed
 * and a cut, and finally the connection is closed and its state is printed.
 */
package com.renvirel.printerSDK.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvirel.printerSDK.CommunicationManager;
import com.renvirel.printerSDK.PosPrinterManager;
import com.renvirel.printerSDK.PrinterConstants;
import com.renvirel.printerSDK.communication.PrinterConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: prints a small receipt on a network printer. Robolectric plays the Android
 * host. Start it with
 * mvn -B test -Dtest=ReceiptExample -Dprinter.host=127.0.0.1 -Dprinter.port=9100
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    /**
     * Prints each call as "call -> result", so the run gives a record of what every command
     * returned.
     */
    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void printReceipt() {
        String host = System.getProperty("printer.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("printer.port", "9100"));
        CommunicationManager comm = CommunicationManager.getInstance(RuntimeEnvironment.getApplication());
        PrinterConnection printer = comm.connectNetworkPrinter(host, port);
        // A null link or one that is not connected stops the run here with the address in the
        // message, rather than failing later inside a print call.
        if (printer == null || !printer.isConnected()) {
            throw new IllegalStateException("no printer at " + host + ":" + port);
        }
        show("initPrinter", PosPrinterManager.initPrinter(printer));
        show("setAlignment(center)", PosPrinterManager.setAlignment(printer, PrinterConstants.ALIGNMENT_CENTER));
        show("setTextBold(true)", PosPrinterManager.setTextBold(printer, true));
        show("printText(title)", PosPrinterManager.printText(printer, "RENVIREL CAFE"));
        show("setTextBold(false)", PosPrinterManager.setTextBold(printer, false));
        show("setAlignment(left)", PosPrinterManager.setAlignment(printer, PrinterConstants.ALIGNMENT_LEFT));
        show("printTextLineLeftRight", PosPrinterManager.printTextLineLeftRight(printer, "Flat white", "3.50"));
        show("printTextLineLeftRight", PosPrinterManager.printTextLineLeftRight(printer, "Total", "3.50"));
        show("printBarcode(Code128)", PosPrinterManager.printBarcode(printer,
                PrinterConstants.BARCODE_TYPE_CODE128, "20261216042", 2, 60, 2));
        show("printQRCodeStandard", PosPrinterManager.printQRCodeStandard(printer, "order 42", 4,
                PrinterConstants.ALIGNMENT_CENTER, 1));

        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // The picture starts all white, with a black bar along the top and a black circle below it
        // as the only dark pixels.
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        canvas.drawRect(4, 4, 60, 12, ink);
        canvas.drawCircle(32, 22, 8, ink);
        // 64 × 32 gives 2048 ARGB values. getPixels fills them row by row, with a stride of 64,
        // one full row.
        int[] pixels = new int[64 * 32];
        picture.getPixels(pixels, 0, 64, 0, 0, 64, 32);
        show("printRasterImageFromPixels(GS v 0)", PosPrinterManager.printRasterImageFromPixels(printer,
                pixels, 64, 32, 64, 32, PrinterConstants.RASTER_COMPRESSION_GS_V0));

        byte[] status = comm.queryRTStatus(printer, PrinterConstants.STATUS_TYPE_PRINTER, 2000);
        // The reply is null when nothing arrives within 2000 ms. Otherwise %02X prints its first
        // byte as two hex digits; a negative byte is shown as its unsigned value, so 0x92 prints
        // as "92".
        show("queryRTStatus(1)", status == null ? "no reply" : String.format("%02X", status[0]));
        show("printAndFeedLines(3)", PosPrinterManager.printAndFeedLines(printer, 3));
        show("cut", PosPrinterManager.cut(printer));
        comm.disconnectPrinter(printer);
        // The connection state is printed after disconnecting, so the output shows whether the
        // link reports itself closed.
        show("disconnectPrinter, connected", printer.isConnected());
    }
}
