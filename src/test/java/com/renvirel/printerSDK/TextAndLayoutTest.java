/*
 * Checks PosPrinterManager's text, style and layout calls over the base class link by comparing
 * the exact bytes LoopbackPrinter receives. Text helpers encode in their named charset and add a
 * line feed; the left-right helper places the right-hand text with an absolute position computed
 * from its width; each setter sends one short command, and the bytes arrive in call order. The
 * refusal tests check that empty input, a null link or a closed link give false and put nothing on
 * the wire.
 */
package com.renvirel.printerSDK;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Receipt text, and text style and layout. */
public class TextAndLayoutTest extends LinkTestBase {

    @Test
    public void textArrivesInEachEncodingWithLineFeed() throws Exception {
        assertTrue(PosPrinterManager.printText(link, "Tea"));
        assertTrue(PosPrinterManager.printTextInUTF8(link, "价格"));
        assertTrue(PosPrinterManager.printTextInGBK(link, "价格"));
        assertTrue(PosPrinterManager.printTextInBIG5(link, "價格"));
        assertTrue(PosPrinterManager.printTextInShiftJIS(link, "価格"));
        assertTrue(PosPrinterManager.printTextInEUCKR(link, "가격"));
        // The calls run first and the bytes are checked afterwards; since take removes bytes from
        // the front, the expects must follow the call order.
        expect("Tea", 0x0A);
        expect("价格".getBytes("UTF-8"), 0x0A);
        expect("价格".getBytes("GBK"), 0x0A);
        expect("價格".getBytes("Big5"), 0x0A);
        expect("価格".getBytes("Shift_JIS"), 0x0A);
        expect("가격".getBytes("EUC-KR"), 0x0A);
    }

    @Test
    public void leftRightLinePlacesRightTextByItsWidth() throws Exception {
        assertTrue(PosPrinterManager.printTextLineLeftRight(link, "Tea", "12.50"));
        // With the defaults, "12.50" at 12 dots per character is 60 dots wide and lands at 0x0204
        // = 516, which is 576 - 60.
        expect("Tea", 0x1B, 0x24, 0x04, 0x02, "12.50", 0x0A);
        assertTrue(PosPrinterManager.printTextLineLeftRight(link, "A", "B", 384, 0));
        // A character width of 0 still counts 12 dots: 384 - 12 = 372 = 0x0174.
        expect("A", 0x1B, 0x24, 0x74, 0x01, "B", 0x0A);
        assertTrue(PosPrinterManager.printTextLineLeftRight(link, "Long", "too wide", 24, 12));
        // When the right text is wider than the line (8 x 12 = 96 > 24), the position is clamped
        // to 0.
        expect("Long", 0x1B, 0x24, 0x00, 0x00, "too wide", 0x0A);
    }

    @Test
    public void emptyTextIsRefusedAndSendsNothing() throws Exception {
        assertFalse(PosPrinterManager.printText(link, ""));
        assertFalse(PosPrinterManager.printTextInUTF8(link, null));
        assertFalse(PosPrinterManager.printTextInGBK(link, ""));
        assertFalse(PosPrinterManager.printTextInBIG5(link, ""));
        assertFalse(PosPrinterManager.printTextInShiftJIS(link, ""));
        assertFalse(PosPrinterManager.printTextInEUCKR(link, ""));
        // A null link is refused as well.
        assertFalse(PosPrinterManager.printText(null, "x"));
        expectNothingMore();
    }

    @Test
    public void styleAndLayoutSequenceArrivesInOrder() throws Exception {
        assertTrue(PosPrinterManager.initPrinter(link));
        assertTrue(PosPrinterManager.resetPrinter(link));
        assertTrue(PosPrinterManager.setAlignment(link, PrinterConstants.ALIGNMENT_RIGHT));
        assertTrue(PosPrinterManager.setTextBold(link, true));
        // Underline 2 is sent as given; rotate false below sends 0.
        assertTrue(PosPrinterManager.setTextUnderline(link, 2));
        assertTrue(PosPrinterManager.setTextUpsideDown(link, true));
        assertTrue(PosPrinterManager.setTextRotate(link, false));
        assertTrue(PosPrinterManager.setReverse(link, true));
        // Combining PRINT_MODE_BOLD and PRINT_MODE_UNDERLINE arrives as the one byte 0x88.
        assertTrue(PosPrinterManager.setPrintMode(link, PrinterConstants.PRINT_MODE_BOLD | PrinterConstants.PRINT_MODE_UNDERLINE));
        // Width goes in the high nibble and height in the low: 1, 2 is sent as 0x12, and 9, -1 as
        // 0x70, clamped to 7 and 0.
        assertTrue(PosPrinterManager.setTextScale(link, 1, 2));
        assertTrue(PosPrinterManager.setTextScale(link, 9, -1));
        assertTrue(PosPrinterManager.setAsciiTextFontType(link, PrinterConstants.ASCII_FONT_TYPE_B));
        assertTrue(PosPrinterManager.setLineSpacing(link, 30));
        // setLineSpacing and setTextLineHeight send the same 1B 33 command; the two spacing
        // setters below both send 1B 20.
        assertTrue(PosPrinterManager.setTextLineHeight(link, 40));
        assertTrue(PosPrinterManager.setCharSpacing(link, 2));
        assertTrue(PosPrinterManager.setAsciiTextCharRightSpacing(link, 3));
        assertTrue(PosPrinterManager.setKanjiTextCharSpacing(link, 1, 2));
        expect(0x1B, 0x40, 0x1B, 0x40, 0x1B, 0x61, 0x02, 0x1B, 0x45, 0x01, 0x1B, 0x2D, 0x02,
                0x1B, 0x7B, 0x01, 0x1B, 0x56, 0x00, 0x1D, 0x42, 0x01, 0x1B, 0x21, 0x88,
                0x1D, 0x21, 0x12, 0x1D, 0x21, 0x70, 0x1B, 0x4D, 0x01, 0x1B, 0x33, 30, 0x1B, 0x33, 40,
                0x1B, 0x20, 0x02, 0x1B, 0x20, 0x03, 0x1B, 0x43, 0x01, 0x02);

        assertTrue(PosPrinterManager.setCharacterSet(link, 15));
        assertTrue(PosPrinterManager.setCharacterCodepage(link, 16));
        assertTrue(PosPrinterManager.setChineseMode(link));
        assertTrue(PosPrinterManager.setChineseDoubleSize(link, true));
        // The boolean overload with true sends 1, while the int overload with 2 sends 0.
        assertTrue(PosPrinterManager.setChineseDoubleSize(link, 2));
        // BIG5 is sent as 3.
        assertTrue(PosPrinterManager.setDoubleByteEncoding(link, PrinterConstants.DOUBLE_BYTE_ENCODING_BIG5));
        assertTrue(PosPrinterManager.setSingleByteMode(link));
        expect(0x1B, 0x52, 15, 0x1B, 0x74, 16, 0x1C, 0x26, 0x1C, 0x57, 0x01, 0x1C, 0x57, 0x00,
                0x1B, 0x39, 0x03, 0x1C, 0x2E);

        // Both absolute forms use 1B 24 with a little-endian value: 400 = 0x0190 and 300 = 0x012C.
        assertTrue(PosPrinterManager.setPrintPosition(link, 400));
        assertTrue(PosPrinterManager.setHorizontalAbsolutePrintPosition(link, 300));
        // Negative relative moves go as two's complement: -10 = 0xFFF6 and -2 = 0xFFFE.
        assertTrue(PosPrinterManager.setHorizontalRelativePrintPosition(link, -10));
        assertTrue(PosPrinterManager.setVerticalAbsolutePrintPosition(link, 20));
        assertTrue(PosPrinterManager.setVerticalRelativePrintPosition(link, -2));
        assertTrue(PosPrinterManager.setPrintAreaLeftMargin(link, 8));
        assertTrue(PosPrinterManager.setPrintAreaWidth(link, 576));
        // Stops 8 and 16 pass as given, 300 is sent as 0xFF, and a 0 ends the list.
        assertTrue(PosPrinterManager.setTabPositions(link, new int[]{8, 16, 300}));
        assertTrue(PosPrinterManager.horizontalTab(link));
        // The line moves to column 10 and prints 4 underscores, one for each column from 10 up to
        // 14.
        assertTrue(PosPrinterManager.printHorizontalLine(link, 10, 14));
        // The fixed line sends 3 segments: 0-200, 201-400 and 401-575.
        assertTrue(PosPrinterManager.fixedHorizontalLine(link));
        assertTrue(PosPrinterManager.sendCommand(link, new byte[]{0x12, 0x54}));
        expect(0x1B, 0x24, 0x90, 0x01, 0x1B, 0x24, 0x2C, 0x01, 0x1B, 0x5C, 0xF6, 0xFF,
                0x1D, 0x24, 0x14, 0x00, 0x1D, 0x5C, 0xFE, 0xFF, 0x1D, 0x4C, 0x08, 0x00, 0x1D, 0x57, 0x40, 0x02,
                0x1B, 0x44, 0x08, 0x10, 0xFF, 0x00, 0x09, 0x1B, 0x24, 0x0A, 0x00, "____",
                0x1D, 0x27, 0x03, 0x00, 0x00, 0xC8, 0x00, 0xC9, 0x00, 0x90, 0x01, 0x91, 0x01, 0x3F, 0x02,
                0x12, 0x54);
    }

    @Test
    public void emptyLinesAndCommandsAreRefused() throws Exception {
        // A line whose end is not past its start is refused: 10 to 10, and 40 to 10.
        assertFalse(PosPrinterManager.printHorizontalLine(link, 10, 10));
        assertFalse(PosPrinterManager.printHorizontalLine(link, 40, 10));
        assertFalse(PosPrinterManager.sendCommand(link, new byte[0]));
        // A null array still sends 1B 44 with only the 0 terminator.
        assertTrue(PosPrinterManager.setTabPositions(link, null));
        expect(0x1B, 0x44, 0x00);
        // After disconnect the setters report false, and expectNothingMore confirms no bytes
        // reached the printer.
        comm.disconnectPrinter(link);
        assertFalse(PosPrinterManager.setTextBold(link, true));
        assertFalse(PosPrinterManager.setTextScale(link, 1, 1));
        expectNothingMore();
    }
}
