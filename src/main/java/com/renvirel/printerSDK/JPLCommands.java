/*
 * Builds raw byte commands for a printer's JPL label language, one static method per command, and
 * keeps no state of its own. Each builder checks its arguments, throws IllegalArgumentException on
 * a bad one, and only then fills a new byte array. Integers are written as 16 bits with the low
 * byte first, while text and barcode data end with a single zero byte. Nothing is sent from here:
 * the caller joins the arrays and writes them to the printer in whatever order it chooses. The
 * page-mode methods near the end build the same bytes as their PrinterCommands twins.
 */
package com.renvirel.printerSDK;

/**
 * JPL语言指令集
 */

public class JPLCommands {

    /*
     * JPL：开启标签模式
     */
    public static byte[] enableLabelMode() {
        // Takes no arguments and returns the byte sequence held in PrinterConstants as it stands,
        // with nothing checked or built.
        return PrinterConstants.JPL_ENABLE_LABEL_MODE;
    }

    /*
     * JPL：关闭标签模式
     */
    public static byte[] disableLabelMode() {
        // Like enableLabelMode, this returns the PrinterConstants value directly.
        return PrinterConstants.JPL_DISABLE_LABEL_MODE;
    }

    /**
     * JPL：指定图像区域及其旋转方式
     *
     * @param x        图像区域左上角坐标x
     *                 范围：[0,575]
     * @param y        图像区域左上角坐标y
     *                 范围：[0,1199]
     * @param width    图像区域宽度
     *                 范围：[1,576]且x+width<=576
     * @param height   图像区域高度
     *                 范围：[1,1200]
     * @param rotation 图像区域的旋转
     *                 范围：0或1
     * @throws IllegalArgumentException 当参数超出有效范围时抛出
     */
    public static byte[] pageBegin(int x, int y, int width, int height, int rotation) {
        // 参数有效性验证
        if (x < 0 || x > 575) {
            // All five checks run before any array is built, so a bad argument leaves no partial
            // command behind. The upper bounds 575 and 1199 are one less than the largest width
            // (576) and height (1200), so the area's corner always falls inside that frame.
            throw new IllegalArgumentException("x坐标超出范围[0,575]: " + x);
        }
        if (y < 0 || y > 1199) {
            throw new IllegalArgumentException("y坐标超出范围[0,1199]: " + y);
        }
        // The x + width test keeps the area's right edge within 576. For example, x = 500 with
        // width = 100 gives 600 and throws, while x = 500 with width = 76 gives exactly 576 and
        // passes.
        if (width < 1 || width > 576 || (x + width) > 576) {
            throw new IllegalArgumentException("width超出范围[1,576]或x+width>576: width=" + width + ", x=" + x);
        }
        if (height < 1 || height > 1200) {
            throw new IllegalArgumentException("height超出范围[1,1200]: " + height);
        }
        // Only 0 and 1 pass, so the 0x01 mask applied to rotation below never changes the value.
        if (rotation != 0 && rotation != 1) {
            throw new IllegalArgumentException("rotation只能为0或1: " + rotation);
        }

        // Twelve bytes in all: three fixed leading bytes, then x, y, width and height as two bytes
        // each, then one rotation byte.
        byte[] command = new byte[12];
        command[0] = 0x1a;
        command[1] = 0x5b;
        command[2] = 0x01;

        // x坐标（低字节在前）
        command[3] = (byte) (x & 0xff);
        // After the checks, every value fits in 16 bits, so the shift-and-mask pair loses nothing.
        // For example, x = 300 (0x012C) is written as 0x2C followed by 0x01.
        command[4] = (byte) ((x >> 8) & 0xff);

        // y坐标（低字节在前）
        command[5] = (byte) (y & 0xff);
        command[6] = (byte) ((y >> 8) & 0xff);

        // width（低字节在前）
        command[7] = (byte) (width & 0xff);
        command[8] = (byte) ((width >> 8) & 0xff);

        // height（低字节在前）
        command[9] = (byte) (height & 0xff);
        // height = 1200 (0x04B0) becomes 0xB0 and then 0x04.
        command[10] = (byte) ((height >> 8) & 0xff);

        // 旋转
        command[11] = (byte) (rotation & 0x01);

        return command;
    }

    /*
     * JPL：退纸到打印位置
     */
    public static byte[] backPaperToPrintPosition() {
        // Returns the PrinterConstants value and builds no array.
        return PrinterConstants.JPL_BACK_PAPER_TO_PRINT_POSITION;
    }

    /**
     * JPL：打印标签
     * 默认打印1张标签
     * 相当于pagePrint(1)
     */
    public static byte[] pagePrint() {
        // Delegates to the one-argument overload, so it produces the same four-byte command with a
        // count byte of 1.
        return pagePrint(1);
    }

    /**
     * JPL：打印标签
     *
     * @param printNum 打印标签的份数
     *                 必须大于0，超过255时按255处理
     * @return 打印标签的命令
     */
    public static byte[] pagePrint(int printNum) {
        // 范围检测
        if (printNum <= 0) {
            // Zero and negative counts are rejected, but counts above 255 are not rejected; the
            // next check lowers them instead.
            throw new IllegalArgumentException("打印次数必须大于0: " + printNum);
        }
        if (printNum > 255) {
            // The count is sent as a single byte, so larger values are quietly reduced. For
            // example, printNum = 1000 becomes 255, and the byte sent is 0xFF.
            printNum = 255; // 最大255张
        }

        // Four bytes: three fixed leading bytes followed by one count byte.
        byte[] command = new byte[4];
        command[0] = 0x1a;
        command[1] = 0x4f;
        command[2] = 0x01;
        // Once the count has been clamped to 1..255 the mask does nothing. A count of 200 is
        // stored as the Java byte -56, which is the same bit pattern 0xC8.
        command[3] = (byte) (printNum & 0xff);

        return command;
    }

    /*
     * \x1a\x54\x00
     * JPL：绘制文本
     * 文本按平台默认编码转换
     */
    public static byte[] drawTextBasic(int x, int y, String text) {
        // x, y坐标有效性判断
        if (x < 0) {
            // Only the sign is checked, and there is no upper bound here. Each coordinate is then
            // written as its low 16 bits.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (text == null) {
            // A null string is treated as empty, so the result is then just the seven leading
            // bytes and the closing zero, eight bytes in all.
            text = "";
        }

        // getBytes() with no charset uses the JVM's default charset, so the same text can produce
        // different bytes on different devices. Unlike the UTF-8 and GBK variants, no encoding
        // command is placed in front.
        byte[] textBytes = text.getBytes();

        // Eight is seven leading bytes plus one closing zero. For example, "AB" at (10, 20) gives
        // a 10-byte array: bytes 3 to 6 are 0x0A, 0x00, 0x14, 0x00, bytes 7 and 8 are 0x41 and
        // 0x42, and byte 9 is 0.
        byte[] command = new byte[8 + textBytes.length];
        command[0] = 0x1a;
        command[1] = 0x54;
        command[2] = 0x00;
        command[3] = (byte) (x & 0xff);
        command[4] = (byte) ((x >> 8) & 0xff);
        command[5] = (byte) (y & 0xff);
        command[6] = (byte) ((y >> 8) & 0xff);
        // The text starts right after y's high byte, at index 7. The closing zero then lands at
        // index 7 + textBytes.length, which is the last slot.
        System.arraycopy(textBytes, 0, command, 7, textBytes.length);
        // 字符串结尾
        command[command.length - 1] = 0;

        return command;
    }

    /**
     * JPL：绘制文本
     * 文本按平台默认编码转换
     * @param x          文本左上角x坐标，不能为负数
     * @param y          文本左上角y坐标，不能为负数
     * @param fontHeight 字体的高度，必须大于0
     * @param fontType   字体的变形
     * @param text       待打印文本
     */
    public static byte[] drawTextAdvanced(int x, int y, int fontHeight, int fontType, String text) {
        // x, y坐标有效性判断
        if (x < 0) {
            // These are the same coordinate checks as drawTextBasic, plus a font height that must
            // be positive. fontType is not checked at all.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        if (fontHeight <= 0) {
            throw new IllegalArgumentException("字体高度必须大于0: " + fontHeight);
        }
        // 字符串为NULL时，直接使用空字符处理
        if (text == null) {
            text = "";
        }

        byte[] textBytes = text.getBytes();
        // Twelve is eleven leading bytes plus the closing zero. The extra four bytes compared with
        // drawTextBasic hold fontHeight and fontType.
        byte[] command = new byte[12 + textBytes.length];
        command[0] = 0x1a;
        command[1] = 0x54;
        command[2] = 0x01;
        command[3] = (byte) (x & 0xff);
        command[4] = (byte) ((x >> 8) & 0xff);
        command[5] = (byte) (y & 0xff);
        command[6] = (byte) ((y >> 8) & 0xff);
        // Font height is sent as two bytes, low byte first; for example, 24 becomes 0x18, 0x00.
        command[7] = (byte) (fontHeight & 0xff);
        command[8] = (byte) ((fontHeight >> 8) & 0xff);
        // fontType is written as 16 bits with no range check, so any int is accepted and only its
        // low two bytes are sent.
        command[9] = (byte) (fontType & 0xff);
        command[10] = (byte) ((fontType >> 8) & 0xff);
        // The text starts at index 11, after the fontType bytes.
        System.arraycopy(textBytes, 0, command, 11, textBytes.length);
        // 字符串结尾
        command[command.length - 1] = 0;

        return command;
    }

    /*
     * \x1a\x54\x00
     * JPL语言：绘制文本（UTF-8格式）
     * 命令前附带设置UTF-8编码的指令
     */
    public static byte[] drawTextUTF8(int x, int y, String text) {
        // x, y坐标有效性判断
        if (x < 0) {
            // The same checks as drawTextBasic, and they run before the encoding command is
            // requested.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (text == null) {
            text = "";
        }

        // 设置文本编码为UTF-8
        byte[] encodingCommand = PrinterCommands.setDoubleByteEncoding(PrinterConstants.DOUBLE_BYTE_ENCODING_UTF8);

        // 构建文本绘制命令，使用UTF-8编码
        byte[] textBytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The drawing part has the same layout as drawTextBasic: seven leading bytes, the text,
        // then a zero.
        byte[] drawTextCommand = new byte[8 + textBytes.length];
        drawTextCommand[0] = 0x1a;
        drawTextCommand[1] = 0x54;
        drawTextCommand[2] = 0x00;
        drawTextCommand[3] = (byte) (x & 0xff);
        drawTextCommand[4] = (byte) ((x >> 8) & 0xff);
        drawTextCommand[5] = (byte) (y & 0xff);
        drawTextCommand[6] = (byte) ((y >> 8) & 0xff);
        System.arraycopy(textBytes, 0, drawTextCommand, 7, textBytes.length);
        drawTextCommand[drawTextCommand.length - 1] = 0;

        // 组合命令：先设置编码，再绘制文本
        byte[] command = new byte[encodingCommand.length + drawTextCommand.length];
        System.arraycopy(encodingCommand, 0, command, 0, encodingCommand.length);
        System.arraycopy(drawTextCommand, 0, command, encodingCommand.length, drawTextCommand.length);

        return command;
    }

    /**
     * JPL语言：绘制文本（UTF-8格式，扩展参数）
     * 命令前附带设置UTF-8编码的指令
     *
     * @param x          文本的x位置
     * @param y          文本的y位置
     * @param fontHeight 字体的高度
     * @param fontType   字体的变形
     * @param text       文本参数，需要绘制的文本
     */
    public static byte[] drawTextUTF8Advanced(int x, int y, int fontHeight, int fontType, String text) {
        // x, y坐标有效性判断
        if (x < 0) {
            // This adds a positive-height check to drawTextUTF8's checks, and it runs before the
            // encoding command is built.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        if (fontHeight <= 0) {
            throw new IllegalArgumentException("字体高度必须大于0: " + fontHeight);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (text == null) {
            text = "";
        }

        // 设置文本编码为UTF-8
        byte[] encodingCommand = PrinterCommands.setDoubleByteEncoding(PrinterConstants.DOUBLE_BYTE_ENCODING_UTF8);

        // 构建高级文本绘制命令，使用UTF-8编码
        byte[] textBytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // This is the eleven-byte advanced layout of drawTextAdvanced, but the text bytes inside
        // it are UTF-8.
        byte[] drawTextCommand = new byte[12 + textBytes.length];
        drawTextCommand[0] = 0x1a;
        drawTextCommand[1] = 0x54;
        drawTextCommand[2] = 0x01;
        drawTextCommand[3] = (byte) (x & 0xff);
        drawTextCommand[4] = (byte) ((x >> 8) & 0xff);
        drawTextCommand[5] = (byte) (y & 0xff);
        drawTextCommand[6] = (byte) ((y >> 8) & 0xff);
        drawTextCommand[7] = (byte) (fontHeight & 0xff);
        drawTextCommand[8] = (byte) ((fontHeight >> 8) & 0xff);
        drawTextCommand[9] = (byte) (fontType & 0xff);
        drawTextCommand[10] = (byte) ((fontType >> 8) & 0xff);
        System.arraycopy(textBytes, 0, drawTextCommand, 11, textBytes.length);
        drawTextCommand[drawTextCommand.length - 1] = 0;

        // 组合命令：先设置编码，再绘制文本
        byte[] command = new byte[encodingCommand.length + drawTextCommand.length];
        System.arraycopy(encodingCommand, 0, command, 0, encodingCommand.length);
        System.arraycopy(drawTextCommand, 0, command, encodingCommand.length, drawTextCommand.length);

        return command;
    }

    /**
     * JPL：绘制GBK格式的文本
     * 命令前附带设置GBK编码的指令
     *
     * @param x          文本左上角x坐标
     * @param y          文本左上角y坐标
     * @param text       文本，需要绘制的文本
     */
    public static byte[] drawTextGBK(int x, int y, String text) {
        // x, y坐标有效性判断
        if (x < 0) {
            // These checks sit outside the try block, so they reach the caller as
            // IllegalArgumentException rather than wrapped.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (text == null) {
            text = "";
        }

        try {
            // 设置文本编码为GBK
            byte[] encodingCommand = PrinterCommands.setDoubleByteEncoding(PrinterConstants.DOUBLE_BYTE_ENCODING_GBK);

            // 构建文本绘制命令，使用GBK编码
            byte[] textBytes = text.getBytes("GBK");
            byte[] drawTextCommand = new byte[8 + textBytes.length];
            drawTextCommand[0] = 0x1a;
            drawTextCommand[1] = 0x54;
            drawTextCommand[2] = 0x00;
            drawTextCommand[3] = (byte) (x & 0xff);
            drawTextCommand[4] = (byte) ((x >> 8) & 0xff);
            drawTextCommand[5] = (byte) (y & 0xff);
            drawTextCommand[6] = (byte) ((y >> 8) & 0xff);
            System.arraycopy(textBytes, 0, drawTextCommand, 7, textBytes.length);
            drawTextCommand[drawTextCommand.length - 1] = 0;

            // 组合命令：先设置编码，再绘制文本
            byte[] command = new byte[encodingCommand.length + drawTextCommand.length];
            System.arraycopy(encodingCommand, 0, command, 0, encodingCommand.length);
            System.arraycopy(drawTextCommand, 0, command, encodingCommand.length, drawTextCommand.length);

            return command;
        } catch (java.io.UnsupportedEncodingException e) {
            // The checked exception is turned into an unchecked RuntimeException, so callers need
            // no throws clause. Java only guarantees a small set of standard charsets, and GBK is
            // not among them.
            throw new RuntimeException("GBK编码不支持", e);
        }
    }

    /**
     * JPL：绘制GBK格式的文本（高级参数）
     * 命令前附带设置GBK编码的指令
     *
     * @param x          文本左上角x坐标
     * @param y          文本左上角y坐标
     * @param fontHeight 字体高度
     * @param fontType   字体变形
     * @param text       文本，需要绘制的文本
     */
    public static byte[] drawTextGBKAdvanced(int x, int y, int fontHeight, int fontType, String text) {
        // x, y坐标有效性判断
        if (x < 0) {
            // The checks are the same as drawTextAdvanced's and, like drawTextGBK's, they sit
            // before the try block.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        if (fontHeight <= 0) {
            throw new IllegalArgumentException("字体高度必须大于0: " + fontHeight);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (text == null) {
            text = "";
        }

        try {
            // 设置文本编码为GBK
            byte[] encodingCommand = PrinterCommands.setDoubleByteEncoding(PrinterConstants.DOUBLE_BYTE_ENCODING_GBK);

            // 构建高级文本绘制命令，使用GBK编码
            byte[] textBytes = text.getBytes("GBK");
            // This is the same eleven-byte advanced layout as drawTextAdvanced, followed by the
            // GBK text and a zero.
            byte[] drawTextCommand = new byte[12 + textBytes.length];
            drawTextCommand[0] = 0x1a;
            drawTextCommand[1] = 0x54;
            drawTextCommand[2] = 0x01;
            drawTextCommand[3] = (byte) (x & 0xff);
            drawTextCommand[4] = (byte) ((x >> 8) & 0xff);
            drawTextCommand[5] = (byte) (y & 0xff);
            drawTextCommand[6] = (byte) ((y >> 8) & 0xff);
            drawTextCommand[7] = (byte) (fontHeight & 0xff);
            drawTextCommand[8] = (byte) ((fontHeight >> 8) & 0xff);
            drawTextCommand[9] = (byte) (fontType & 0xff);
            drawTextCommand[10] = (byte) ((fontType >> 8) & 0xff);
            System.arraycopy(textBytes, 0, drawTextCommand, 11, textBytes.length);
            drawTextCommand[drawTextCommand.length - 1] = 0;

            // 组合命令：先设置编码，再绘制文本
            byte[] command = new byte[encodingCommand.length + drawTextCommand.length];
            System.arraycopy(encodingCommand, 0, command, 0, encodingCommand.length);
            System.arraycopy(drawTextCommand, 0, command, encodingCommand.length, drawTextCommand.length);

            return command;
        } catch (java.io.UnsupportedEncodingException e) {
            // Same wrapping as drawTextGBK: an unsupported GBK charset ends up as a
            // RuntimeException.
            throw new RuntimeException("GBK编码不支持", e);
        }
    }



    /*
     * \x1a\x30\x00
     * JPL语言：绘制条形码
     */
    public static byte[] drawBarcode(int x, int y, int barcodeType, int barcodeHeight, int unitWidth,
                                    int rotate, String data) {
        // x, y坐标有效性判断
        if (x < 0) {
            // All six numeric checks run before the data is converted, so a bad argument throws
            // even when data is null.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        // Type must be 0..29, the unit width 1..4 and rotation 0..3. Height only has to be
        // positive.
        if (barcodeType < 0 || barcodeType > 29) {
            throw new IllegalArgumentException("条码类型超出范围[0,29]: " + barcodeType);
        }
        if (barcodeHeight <= 0) {
            throw new IllegalArgumentException("条码高度必须大于0: " + barcodeHeight);
        }
        if (unitWidth < 1 || unitWidth > 4) {
            throw new IllegalArgumentException("单位宽度超出范围[1,4]: " + unitWidth);
        }
        if (rotate < 0 || rotate > 3) {
            throw new IllegalArgumentException("旋转角度超出范围[0,3]: " + rotate);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (data == null) {
            data = "";
        }

        // The data is converted with the JVM's default charset, as in drawTextBasic, with no
        // encoding command in front.
        byte[] dataBytes = data.getBytes();
        // Twelve is eleven leading bytes plus the closing zero. The index counter below walks
        // these slots in order.
        byte[] command = new byte[12 + dataBytes.length];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x30;
        command[index++] = 0x00;
        command[index++] = (byte) (x & 0xff);
        command[index++] = (byte) ((x >> 8) & 0xff);
        command[index++] = (byte) (y & 0xff);
        command[index++] = (byte) ((y >> 8) & 0xff);
        // Type, height, unit width and rotation each take a single byte, unlike the coordinates,
        // which take two.
        command[index++] = (byte) barcodeType;
        command[index++] = (byte) barcodeHeight;
        command[index++] = (byte) unitWidth;
        command[index++] = (byte) rotate;
        System.arraycopy(dataBytes, 0, command, index, dataBytes.length);
        index += dataBytes.length;
        // After this write, index equals command.length, which confirms every slot has been
        // filled.
        command[index++] = 0;

        return command;
    }

    /*
     * \x1d\x48
     * JPL语言：设置条形码文本打印位置
     */
    public static byte[] setBarcodeTextPosition(int printPosition) {
        // 范围检测
        if (printPosition < 0 || printPosition > 3) {
            // Only 0 to 3 are accepted. The result is a three-byte command whose last byte is the
            // position value.
            throw new IllegalArgumentException("打印位置超出范围[0,3]: " + printPosition);
        }

        // Unlike the other builders, this command does not start with 0x1a; its two leading bytes
        // are the ones named in the method's header comment.
        byte[] command = new byte[3];
        command[0] = 0x1d;
        command[1] = 0x48;
        command[2] = (byte) printPosition;

        return command;
    }

    /*
     * \x1a\x31\x00
     * JPL语言：绘制二维码
     */
    public static byte[] drawQRCode(int x, int y, int qrCodeVersion,
                                   int correctionLevel, int unitWidth, int rotate, String data) {
        // x, y坐标有效性判断
        if (x < 0) {
            // As in drawBarcode, every range check runs before the data is converted.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        // Version must be 0..20, correction level 1..4, module size 1..4 and rotation 0..3.
        if (qrCodeVersion < 0 || qrCodeVersion > 20) {
            throw new IllegalArgumentException("二维码版本超出范围[0,20]: " + qrCodeVersion);
        }
        if (correctionLevel < 1 || correctionLevel > 4) {
            throw new IllegalArgumentException("纠错级别超出范围[1,4]: " + correctionLevel);
        }
        if (unitWidth < 1 || unitWidth > 4) {
            throw new IllegalArgumentException("模块大小超出范围[1,4]: " + unitWidth);
        }
        if (rotate < 0 || rotate > 3) {
            throw new IllegalArgumentException("旋转角度超出范围[0,3]: " + rotate);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (data == null) {
            data = "";
        }

        byte[] dataBytes = data.getBytes();
        // Twelve is eleven leading bytes plus the closing zero.
        byte[] command = new byte[12 + dataBytes.length];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x31;
        command[index++] = 0x00;
        // In this command, version and correction level come before the coordinates, which is a
        // different order from drawBarcode.
        command[index++] = (byte) qrCodeVersion;
        command[index++] = (byte) correctionLevel;
        command[index++] = (byte) (x & 0xff);
        command[index++] = (byte) ((x >> 8) & 0xff);
        command[index++] = (byte) (y & 0xff);
        command[index++] = (byte) ((y >> 8) & 0xff);
        command[index++] = (byte) unitWidth;
        command[index++] = (byte) rotate;
        // The data is copied in after the rotation byte, using the default charset as in
        // drawBarcode, and the zero follows it.
        System.arraycopy(dataBytes, 0, command, index, dataBytes.length);
        index += dataBytes.length;
        command[index++] = 0;

        return command;
    }

    /*
     * \x1a\x31\x01
     * JPL语言：绘制PDF417码
     */
    public static byte[] drawPDF417Code(int x, int y, int dataColumns,
                                       int errorCorrectionLevel, int lineToWidthRatio, int unitWidth,
                                       int rotate, String data) {
        // x, y坐标有效性判断
        if (x < 0) {
            // The coordinate checks match the other drawing builders.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        // Columns must be 0..30 (0 is the default that LabelModeManager sends), error correction
        // level 0..8, unit width 1..3 and rotation 0..3. lineToWidthRatio has no check.
        if (dataColumns < 0 || dataColumns > 30) {
            throw new IllegalArgumentException("列数超出范围[0,30]: " + dataColumns);
        }
        if (errorCorrectionLevel < 0 || errorCorrectionLevel > 8) {
            throw new IllegalArgumentException("纠错等级超出范围[0,8]: " + errorCorrectionLevel);
        }
        if (unitWidth < 1 || unitWidth > 3) {
            throw new IllegalArgumentException("码宽超出范围[1,3]: " + unitWidth);
        }
        if (rotate < 0 || rotate > 3) {
            throw new IllegalArgumentException("旋转角度超出范围[0,3]: " + rotate);
        }

        // 字符串为NULL时，直接使用空字符处理
        if (data == null) {
            data = "";
        }

        byte[] dataBytes = data.getBytes();
        // Thirteen is twelve leading bytes plus the closing zero.
        byte[] command = new byte[13 + dataBytes.length];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x31;
        command[index++] = 0x01;
        // Columns, correction level and ratio each take one byte and all come before the
        // coordinates.
        command[index++] = (byte) dataColumns;
        command[index++] = (byte) errorCorrectionLevel;
        command[index++] = (byte) lineToWidthRatio;
        command[index++] = (byte) (x & 0xff);
        command[index++] = (byte) ((x >> 8) & 0xff);
        command[index++] = (byte) (y & 0xff);
        command[index++] = (byte) ((y >> 8) & 0xff);
        command[index++] = (byte) unitWidth;
        command[index++] = (byte) rotate;
        System.arraycopy(dataBytes, 0, command, index, dataBytes.length);
        index += dataBytes.length;
        command[index++] = 0;

        return command;
    }

    /*
     * \x1a\x21\x00
     * JPL语言：绘制位图
     */
    public static byte[] drawBitmap(int x, int y, int width, int height, byte[] imageData) {
        // x, y坐标有效性判断
        if (x < 0) {
            // These are the coordinate checks; width and height must also be positive.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        if (width <= 0) {
            throw new IllegalArgumentException("宽度必须大于0: " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("高度必须大于0: " + height);
        }
        // A null or empty array is rejected. Beyond that, the bytes are taken as given and their
        // count is not compared with width or height.
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("位图数据不能为空");
        }

        // Eleven leading bytes followed by the image data, with no closing zero, so the array's
        // length is exactly 11 plus the image length.
        byte[] command = new byte[11 + imageData.length];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x21;
        command[index++] = 0x00;
        command[index++] = (byte) (x & 0xff);
        command[index++] = (byte) ((x >> 8) & 0xff);
        command[index++] = (byte) (y & 0xff);
        command[index++] = (byte) ((y >> 8) & 0xff);
        command[index++] = (byte) (width & 0xff);
        command[index++] = (byte) ((width >> 8) & 0xff);
        command[index++] = (byte) (height & 0xff);
        command[index++] = (byte) ((height >> 8) & 0xff);
        // The image bytes are copied as-is, starting right after height's high byte at index 11.
        System.arraycopy(imageData, 0, command, index, imageData.length);

        return command;
    }

    /*
     * \x1a\x21\x01
     * JPL语言：绘制位图（可指定显示方式）
     */
    public static byte[] drawBitmapAdvanced(int x, int y, int width,
                                          int height, int mode, byte[] imageData) {
        // x, y坐标有效性判断
        if (x < 0) {
            // The checks are identical to drawBitmap's; mode is not checked.
            throw new IllegalArgumentException("x坐标不能为负数: " + x);
        }
        if (y < 0) {
            throw new IllegalArgumentException("y坐标不能为负数: " + y);
        }
        if (width <= 0) {
            throw new IllegalArgumentException("宽度必须大于0: " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("高度必须大于0: " + height);
        }
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("位图数据不能为空");
        }

        // Thirteen leading bytes, two more than drawBitmap, to hold mode. Again there is no
        // closing zero.
        byte[] command = new byte[13 + imageData.length];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x21;
        command[index++] = 0x01;
        command[index++] = (byte) (x & 0xff);
        command[index++] = (byte) ((x >> 8) & 0xff);
        command[index++] = (byte) (y & 0xff);
        command[index++] = (byte) ((y >> 8) & 0xff);
        command[index++] = (byte) (width & 0xff);
        command[index++] = (byte) ((width >> 8) & 0xff);
        command[index++] = (byte) (height & 0xff);
        command[index++] = (byte) ((height >> 8) & 0xff);
        // mode is written as 16 bits, low byte first, with no range check.
        command[index++] = (byte) (mode & 0xff);
        command[index++] = (byte) ((mode >> 8) & 0xff);
        System.arraycopy(imageData, 0, command, index, imageData.length);

        return command;
    }

    /*
     * \x1a\x5c\x00
     * JPL语言：绘制直线
     */
    public static byte[] drawLine(int startX, int startY, int endX, int endY) {
        // Nothing is checked here. Each coordinate keeps only its low 16 bits; for example, -1 is
        // written as 0xFF, 0xFF.
        byte[] command = new byte[11];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x5c;
        command[index++] = 0x00;
        command[index++] = (byte) (startX & 0xff);
        command[index++] = (byte) ((startX >> 8) & 0xff);
        command[index++] = (byte) (startY & 0xff);
        command[index++] = (byte) ((startY >> 8) & 0xff);
        command[index++] = (byte) (endX & 0xff);
        command[index++] = (byte) ((endX >> 8) & 0xff);
        command[index++] = (byte) (endY & 0xff);
        command[index++] = (byte) ((endY >> 8) & 0xff);

        return command;
    }

    /*
     * \x1a\x5c\x01
     * JPL语言：绘制直线（可指定线宽和颜色）
     */
    public static byte[] drawLineAdvanced(int startX, int startY, int endX, int endY,
                                        int lineWidth, int color) {
        // Fourteen bytes: the 11-byte drawLine layout, then lineWidth as two bytes and color as
        // one byte.
        byte[] command = new byte[14];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x5c;
        command[index++] = 0x01;
        command[index++] = (byte) (startX & 0xff);
        command[index++] = (byte) ((startX >> 8) & 0xff);
        command[index++] = (byte) (startY & 0xff);
        command[index++] = (byte) ((startY >> 8) & 0xff);
        command[index++] = (byte) (endX & 0xff);
        command[index++] = (byte) ((endX >> 8) & 0xff);
        command[index++] = (byte) (endY & 0xff);
        command[index++] = (byte) ((endY >> 8) & 0xff);
        command[index++] = (byte) (lineWidth & 0xff);
        command[index++] = (byte) ((lineWidth >> 8) & 0xff);
        command[index++] = (byte) (color & 0xff);

        return command;
    }

    /*
     * \x1a\x26\x00
     * JPL语言：绘制长方形
     */
    public static byte[] drawRect(int x1, int y1, int x2, int y2) {
        // Same unchecked 11-byte layout as drawLine: three leading bytes and four 16-bit corner
        // values.
        byte[] command = new byte[11];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x26;
        command[index++] = 0x00;
        command[index++] = (byte) (x1 & 0xff);
        command[index++] = (byte) ((x1 >> 8) & 0xff);
        command[index++] = (byte) (y1 & 0xff);
        command[index++] = (byte) ((y1 >> 8) & 0xff);
        command[index++] = (byte) (x2 & 0xff);
        command[index++] = (byte) ((x2 >> 8) & 0xff);
        command[index++] = (byte) (y2 & 0xff);
        command[index++] = (byte) ((y2 >> 8) & 0xff);

        return command;
    }

    /*
     * \x1a\x26\x01
     * JPL语言：绘制长方形（可指定线宽和颜色）
     */
    public static byte[] drawRectAdvanced(int x1, int y1, int x2, int y2,
                                        int lineWidth, int color) {
        // Same layout as drawLineAdvanced: 14 bytes, with lineWidth as two bytes and color as the
        // final byte.
        byte[] command = new byte[14];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x26;
        command[index++] = 0x01;
        command[index++] = (byte) (x1 & 0xff);
        command[index++] = (byte) ((x1 >> 8) & 0xff);
        command[index++] = (byte) (y1 & 0xff);
        command[index++] = (byte) ((y1 >> 8) & 0xff);
        command[index++] = (byte) (x2 & 0xff);
        command[index++] = (byte) ((x2 >> 8) & 0xff);
        command[index++] = (byte) (y2 & 0xff);
        command[index++] = (byte) ((y2 >> 8) & 0xff);
        command[index++] = (byte) (lineWidth & 0xff);
        command[index++] = (byte) ((lineWidth >> 8) & 0xff);
        command[index++] = (byte) (color & 0xff);

        return command;
    }

    /*
     * \x1a\x2a\x00
     * JPL语言：绘制实心四边形
     */
    public static byte[] drawBox(int x1, int y1, int x2, int y2, int color) {
        // The first 11 bytes are built with the same layout as drawRect, without color.
        byte[] command = new byte[11];
        int index = 0;

        command[index++] = 0x1a;
        command[index++] = 0x2a;
        command[index++] = 0x00;
        command[index++] = (byte) (x1 & 0xff);
        command[index++] = (byte) ((x1 >> 8) & 0xff);
        command[index++] = (byte) (y1 & 0xff);
        command[index++] = (byte) ((y1 >> 8) & 0xff);
        command[index++] = (byte) (x2 & 0xff);
        command[index++] = (byte) ((x2 >> 8) & 0xff);
        command[index++] = (byte) (y2 & 0xff);
        command[index++] = (byte) ((y2 >> 8) & 0xff);

        // The 11 bytes are copied into a 12-byte array, and color becomes the last byte at index
        // 11, written as a single byte.
        byte[] commandWithColor = new byte[12];
        System.arraycopy(command, 0, commandWithColor, 0, command.length);
        commandWithColor[11] = (byte) (color & 0xff);

        return commandWithColor;
    }

    /**
     * JPL语言：绘制文本（基础参数）
     */
    public static byte[] drawText(int x, int y, String text) {
        // This overload just calls drawTextBasic, so it has the same checks and uses the default
        // charset.
        return drawTextBasic(x, y, text);
    }

    /**
     * JPL语言：绘制文本（可设置大小和字体）
     */
    public static byte[] drawText(int x, int y, int fontHeight, int fontType, String text) {
        // A fontHeight of 0 or less throws IllegalArgumentException in drawTextAdvanced.
        return drawTextAdvanced(x, y, fontHeight, fontType, text);
    }

    /**
     * 绘制UTF-8编码文本
     */
    public static byte[] drawTextInUTF8(int x, int y, String text) {
        // Delegates to drawTextUTF8, so the result starts with the encoding command.
        return drawTextUTF8(x, y, text);
    }

    /**
     * 绘制UTF-8编码文本（可设置大小和字体）
     */
    public static byte[] drawTextInUTF8(int x, int y, int fontHeight, int fontType, String text) {
        // Delegates to drawTextUTF8Advanced.
        return drawTextUTF8Advanced(x, y, fontHeight, fontType, text);
    }

    /**
     * 绘制GBK编码文本
     */
    public static byte[] drawTextInGBK(int x, int y, String text) {
        // Delegates to drawTextGBK, so an unsupported GBK charset surfaces as a RuntimeException.
        return drawTextGBK(x, y, text);
    }

    /**
     * 绘制GBK编码文本（可设置大小和字体）
     *
     * @param x          文本左上角x坐标
     * @param y          文本左上角y坐标
     * @param fontHeight 字体高度
     * @param fontType   字体变形
     * @param text       待绘制的文本
     */
    public static byte[] drawTextInGBK(int x, int y, int fontHeight, int fontType, String text) {
        // Delegates to drawTextGBKAdvanced.
        return drawTextGBKAdvanced(x, y, fontHeight, fontType, text);
    }

    /**
     * 绘制直线
     */
    public static byte[] drawLine(int x1, int y1, int x2, int y2, int lineWidth, int color) {
        // Six arguments lead to drawLineAdvanced; the four-argument drawLine builds the basic
        // form.
        return drawLineAdvanced(x1, y1, x2, y2, lineWidth, color);
    }

    /**
     * 绘制矩形
     */
    public static byte[] drawRect(int x1, int y1, int x2, int y2, int lineWidth, int color) {
        // Six arguments lead to drawRectAdvanced; the four-argument drawRect builds the basic
        // form.
        return drawRectAdvanced(x1, y1, x2, y2, lineWidth, color);
    }

    /**
     * 选择页模式
     */
    public static byte[] selectPageMode() {
        // Returns the PrinterConstants value directly, with no arguments to check.
        return PrinterConstants.CMD_SELECT_PAGE_MODE;
    }

    /**
     * 退出页模式
     */
    public static byte[] exitPageMode() {
        return PrinterConstants.CMD_EXIT_PAGE_MODE;
    }

    /**
     * 选择页模式（指定移动单位和区域），同 PrinterCommands.selectPageModeEx
     */
    public static byte[] selectPageModeEx(int nHorizontalMovementUnit, int nVerticalMovementUnit, int x, int y,
                                          int width, int height) {
        return PrinterCommands.selectPageModeEx(nHorizontalMovementUnit, nVerticalMovementUnit, x, y, width, height);
    }

    /**
     * 选择页模式（指定区域，移动单位 200），同 PrinterCommands.selectPageModeEx
     */
    public static byte[] selectPageModeEx(int x, int y, int width, int height) {
        return PrinterCommands.selectPageModeEx(x, y, width, height);
    }

    /**
     * 选择页模式，全页面：x=0, y=0, 宽 576, 高 1200
     */
    public static byte[] selectPageModeEx() {
        // The same full-page area as PageModeManager.selectPageModeEx(handle).
        return PrinterCommands.selectPageModeEx(0, 0, PrinterConstants.PAPER_WIDTH_80MM, 1200);
    }

    /**
     * 打印一张标签
     */
    public static byte[] pagePrintPage() {
        // Gives the same result as pagePrint(): a four-byte print command with a count of 1.
        return pagePrint(1);
    }


    /**
     * 清除页模式下的打印区域 (CAN)
     */
    public static byte[] pageClearPage() {
        return PrinterCommands.cancelPrintDataInPageMode();
    }

    /**
     * 设置移动单位 (GS P)
     */
    public static byte[] setMovementUnits(int horizontal, int vertical) {
        return PrinterCommands.setMovementUnits(horizontal, vertical);
    }

    /**
     * 在页模式下设置打印区域 (ESC W)
     */
    public static byte[] pageSetPageArea(int x, int y, int width, int height) {
        return PrinterCommands.setPrintAreaInPageMode(x, y, width, height);
    }

    /**
     * 在页模式下设置打印方向 (ESC T)
     */
    public static byte[] pageSetPageDrawDirection(int direction) {
        return PrinterCommands.setPrintAreaDirection(direction);
    }

    /**
     * 在页模式下绘制矩形（0 空心或 1 实心）
     */
    public static byte[] pageDrawRectangle(int mode, int x, int y, int width, int height) {
        return PrinterCommands.drawRectangleInPageMode(mode, x, y, width, height);
    }

    /**
     * 在页模式下绘制文本字符串 (ISO-8859-1)
     */
    public static byte[] pageDrawText(int x, int y, String text) {
        return PrinterCommands.pageDrawText(x, y, text);
    }

    /**
     * 在页模式下绘制UTF8字符串
     */
    public static byte[] pageDrawTextUTF8(int x, int y, String text) {
        return PrinterCommands.pageDrawTextUTF8(x, y, text);
    }

    /**
     * 在页模式下绘制GBK字符串
     */
    public static byte[] pageDrawTextGBK(int x, int y, String text) {
        return PrinterCommands.pageDrawTextGBK(x, y, text);
    }

    /**
     * 在页模式下绘制Big5字符串
     */
    public static byte[] pageDrawTextInBIG5(int x, int y, String text) {
        return PrinterCommands.pageDrawTextInBIG5(x, y, text);
    }

    /**
     * 在页模式下绘制ShiftJIS字符串
     */
    public static byte[] pageDrawTextInShiftJIS(int x, int y, String text) {
        return PrinterCommands.pageDrawTextInShiftJIS(x, y, text);
    }

    /**
     * 在页模式下绘制EucKr字符串
     */
    public static byte[] pageDrawTextInEUCKR(int x, int y, String text) {
        return PrinterCommands.pageDrawTextInEUCKR(x, y, text);
    }

    /**
     * 在页模式下绘制条形码
     */
    public static byte[] pageDrawBarcode(int x, int y, int type, String content) {
        return PrinterCommands.drawBarcodeInPageMode(x, y, type, content);
    }

    /**
     * 在页模式下绘制二维码
     */
    public static byte[] pageDrawQRCode(int x, int y, int version, int errorLevel, String content) {
        // version goes in as the module size, as in PageModeManager.pageDrawQRCode.
        return PrinterCommands.drawQRCodeInPageMode(x, y, version, errorLevel, content);
    }

    /**
     * 在页模式下绘制光栅图像
     */
    public static byte[] pageDrawRasterImage(int x, int y, int width, int height, byte[] imageData) {
        return PrinterCommands.pageDrawRasterImage(x, y, width, height, imageData);
    }
}
