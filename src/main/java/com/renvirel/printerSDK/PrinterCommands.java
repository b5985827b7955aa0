/*
 * Builds ESC/POS printer commands as byte arrays. Each static method returns either a new array or
 * a shared constant from PrinterConstants, and the caller sends it to the printer. Composite
 * builders join smaller commands with concat, in the order the printer must receive them.
 * Multi-byte numbers are written low byte first, except in printDoubleQRCode. Page-mode helpers
 * position through setPrintPositionInPageMode and assume page mode was entered with beginPageMode;
 * QR and PDF417 output always goes set parameters, store data, then print the stored symbol. Only
 * printBarcodeRaw touches a PrinterConnection, and it is an instance method.
 */
package com.renvirel.printerSDK;

import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.utils.ImageUtils;

/**
 * ESC/POS打印机指令生成类
 */
public class PrinterCommands {

    /**
     * 初始化打印机
     * 恢复默认设置
     *
     * @return 指令字节数组
     */
    public static byte[] init() {
        // Returns the array held by PrinterConstants itself, not a copy. The same holds for cut,
        // feedLine, feedPaper, clearBuffer, cancelPrint, resetPrinter, exitPageMode and SELF_TEST,
        // so a caller that edits the returned bytes changes them for every later call.
        return PrinterConstants.CMD_INIT;
    }

    /**
     * 切纸
     *
     * @return 指令字节数组
     */
    public static byte[] cut() {
        return PrinterConstants.CMD_CUT;
    }

    /**
     * 换行
     *
     * @return 指令字节数组
     */
    public static byte[] feedLine() {
        return PrinterConstants.CMD_FEED_LINE;
    }

    /**
     * 走纸
     *
     * @return 指令字节数组
     */
    public static byte[] feedPaper() {
        return PrinterConstants.CMD_FEED_PAPER;
    }

    /**
     * 清除打印缓冲区
     *
     * @return 指令字节数组
     */
    public static byte[] clearBuffer() {
        return PrinterConstants.CMD_CLEAR_BUFFER;
    }

    /**
     * 取消打印
     *
     * @return 指令字节数组
     */
    public static byte[] cancelPrint() {
        return PrinterConstants.CMD_CANCEL_PRINT;

    }

    /**
     * 设置对齐方式
     *
     * @param align 对齐方式: 0-左对齐, 1-居中, 2-右对齐
     * @return 指令字节数组
     */
    public static byte[] setAlignment(int align) {
        // align is cast straight to a byte with no range check; printQRCodeStandard is the caller
        // here that limits it to 0..2 first.
        return new byte[]{0x1B, 0x61, (byte) align};
    }

    /**
     * 设置行间距
     *
     * @param spacing 行间距
     * @return 指令字节数组
     */
    public static byte[] setLineSpacing(int spacing) {
        // Only the low 8 bits of spacing are sent, so 256 behaves like 0; setTextLineHeight builds
        // the identical command.
        return new byte[]{0x1B, 0x33, (byte) spacing};
    }

    /**
     * 设置字符间距
     *
     * @param spacing 字符间距
     * @return 指令字节数组
     */
    public static byte[] setCharSpacing(int spacing) {
        // Same ESC SP bytes as setAsciiTextCharRightSpacing; the value is truncated to one byte.
        return new byte[]{0x1B, 0x20, (byte) spacing};
    }

    /**
     * 设置加粗
     *
     * @param bold 是否加粗
     * @return 指令字节数组
     */
    public static byte[] setBold(boolean bold) {
        // Same bytes as setTextBold: the parameter is 1 for on and 0 for off.
        return new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0)};
    }

    /**
     * 设置下划线
     *
     * @param underline 是否下划线
     * @return 指令字节数组
     */
    public static byte[] setUnderline(boolean underline) {
        return new byte[]{0x1B, 0x2D, (byte) (underline ? 1 : 0)};
    }

    /**
     * 设置反显
     *
     * @param reverse 是否反显
     * @return 指令字节数组
     */
    public static byte[] setReverse(boolean reverse) {
        // Uses the GS prefix 0x1D rather than ESC, with the same 1/0 on-off parameter as setBold.
        return new byte[]{0x1D, 0x42, (byte) (reverse ? 1 : 0)};
    }

    /**
     * 设置打印模式
     * ESC ! n
     *
     * @param mode 打印模式参数 n
     * @return 指令字节数组
     */
    public static byte[] setPrintMode(int mode) {
        // mode is the whole ESC ! parameter, sent unchanged; nothing here splits it into separate
        // flags.
        return new byte[]{0x1B, 0x21, (byte) mode};
    }

    /**
     * 设置条形码HRI打印位置
     *
     * @param position 0 不打印, 1 之上, 2 之下, 3 上下都打
     */
    public static byte[] setBarcodeHRIPosition(int position) {
        // Same bytes as setBarcodeReadableTextPosition; position is not clamped, so any int is cut
        // to its low byte.
        return new byte[]{0x1D, 0x48, (byte) position};
    }

    /**
     * 设置条形码水平位置(像素)
     *
     * @param dots 水平位置点数
     */
    public static byte[] setBarcodeHorizontalPosition(int dots) {
        // The value is clamped to 0..65535 so it fits two bytes, then written low byte first: 300
        // gives 0x2C then 0x01, and -5 gives 0x00 0x00.
        int p = dots;
        if (p < 0) p = 0;
        if (p > 65535) p = 65535;
        return new byte[]{0x1D, 0x51, (byte) (p & 0xFF), (byte) ((p >> 8) & 0xFF)};
    }

    /**
     * 设置条形码高度
     *
     * @param height 高度
     * @return 指令字节数组
     */
    public static byte[] setBarcodeHeight(int height) {
        // Height goes into one byte unclamped; drawBarcodeInPageModeBody is where height is kept
        // to 1..255.
        return new byte[]{0x1D, 0x68, (byte) height};
    }

    /**
     * 设置条形码宽度
     *
     * @param width 宽度 1-6
     * @return 指令字节数组
     */
    public static byte[] setBarcodeWidth(int width) {
        // Identical bytes to setBarcodeUnitWidth; the 1-6 range in the doc comment is not enforced
        // here.
        return new byte[]{0x1D, 0x77, (byte) width};
    }

    /**
     * 打印条形码
     *
     * @param barcodeType 条形码类型
     * @param data        条形码数据
     * @return 指令字节数组
     */
    public static byte[] printBarcode(int barcodeType, byte[] data) {
        // Layout is GS k type, then the data, then a NUL terminator, so the array is data.length +
        // 4 bytes. Unlike printBarcodeB there is no length byte, and a null data throws
        // NullPointerException.
        byte[] cmd = new byte[3 + data.length + 1];
        cmd[0] = 0x1D;
        cmd[1] = 0x6B;
        cmd[2] = (byte) barcodeType;
        System.arraycopy(data, 0, cmd, 3, data.length);
        cmd[cmd.length - 1] = 0x00;
        return cmd;
    }

    /**
     * 打印QR码
     *
     * @param content 二维码内容
     * @param size    二维码大小 1-16
     * @return 指令字节数组
     */
    public static byte[] printQRCode(String content, int size) {
        // GS ( k
        byte[] data = content.getBytes();
        // Eight header bytes (GS ( k pL pH cn fn m, the store-data form) precede the content, which
        // is encoded with the platform default charset. pL pH carry 3 plus the content length, low
        // byte first; size goes out as the module size before it, and the print command after it.
        byte[] command = new byte[8 + data.length];

        command[0] = 0x1D;  // GS
        command[1] = 0x28;  // (
        command[2] = 0x6B;  // k
        command[3] = (byte) ((3 + data.length) & 0xFF);
        command[4] = (byte) ((3 + data.length) >> 8);
        command[5] = 0x31;  // cn
        command[6] = 0x50;  // fn=80
        command[7] = 0x30;  // m=48

        System.arraycopy(data, 0, command, 8, data.length);

        return concat(setQRCodeModuleSize(size), command, printQRCode());
    }

    /**
     * 打印图片
     *
     * @param imageData 图片数据
     * @param width     图片宽度
     * @param height    图片高度
     * @return 指令字节数组
     */
    public static byte[] printImage(byte[] imageData, int width, int height) {
        // A null image yields an empty array instead of reaching ImageUtils; width and height are
        // passed on as given.
        if (imageData == null) return new byte[0];
        return ImageUtils.printRasterImageFromData(imageData, width, height);
    }

    /**
     * 打印图片 (路径) - 按原始宽高大小打印
     */
    public static byte[] printRasterImageFromFile(String imagePath) {
        // This and the other printRaster* overloads only forward to ImageUtils and add no checks
        // of their own.
        return ImageUtils.printRasterImageFromFile(imagePath);
    }

    /**
     * 打印图片 (路径) - 按指定宽高打印
     */
    public static byte[] printRasterImageFromFile(String imagePath, int width, int height) {
        return ImageUtils.printRasterImageFromFile(imagePath, width, height);
    }

    /**
     * 打印图片 (字节数据) - 按原始宽高大小打印
     */
    public static byte[] printRasterImageFromData(byte[] imageData) {
        return ImageUtils.printRasterImageFromData(imageData);
    }

    /**
     * 打印图片 (字节数据) - 按指定宽高打印
     */
    public static byte[] printRasterImageFromData(byte[] imageData, int width, int height) {
        return ImageUtils.printRasterImageFromData(imageData, width, height);
    }

    /**
     * 打印图片 (像素点阵) - 按原始宽高大小打印
     */
    public static byte[] printRasterImageFromPixels(int[] pixels, int width, int height) {
        return ImageUtils.printRasterImageFromPixels(pixels, width, height);
    }

    /**
     * 打印图片 (像素点阵) - 按指定宽高打印
     */
    public static byte[] printRasterImageFromPixels(int[] pixels, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        return ImageUtils.printRasterImageFromPixels(pixels, srcWidth, srcHeight, dstWidth, dstHeight);
    }

    /**
     * 打开钱箱
     *
     * @param drawer 钱箱编号: 0-钱箱1, 1-钱箱2
     * @param pulse1 脉冲时间1
     * @param pulse2 脉冲时间2
     * @return 指令字节数组
     */
    public static byte[] openCashDrawer(int drawer, int pulse1, int pulse2) {
        // All three values are cast to bytes with no range check; the one-argument openCashDrawer
        // supplies m 0 or 1 and pulse times of 50.
        return new byte[]{0x1B, 0x70, (byte) drawer, (byte) pulse1, (byte) pulse2};
    }

    /**
     * 蜂鸣器
     *
     * @param times    蜂鸣次数
     * @param duration 每次持续时间
     * @return 指令字节数组
     */
    public static byte[] beep(int times, int duration) {
        // times and duration are each truncated to one byte and placed after the ESC B prefix.
        return new byte[]{0x1B, 0x42, (byte) times, (byte) duration};
    }

    /**
     * 走纸并半切纸
     *
     * @return 指令字节数组
     */
    public static byte[] feedAndHalfCutPaper() {
        return new byte[]{0x1D, 0x56, 0x42, 0x00};
    }

    /**
     * 全切纸
     */
    public static byte[] fullCut() {
        return new byte[]{0x1B, 0x69};  // ESC i
    }

    /**
     * 半切纸
     */
    public static byte[] halfCut() {
        return new byte[]{0x1B, 0x6D};  // ESC m
    }

    // ==================== 进纸出纸 (Line Advance 区域) ====================

    /**
     * 打印并走纸 (n 行)
     *
     * @param lines 进纸行数
     * @return 指令字节数组
     */
    public static byte[] printAndFeedLines(int lines) {
        // ESC d n  打印后进纸 n 行
        return new byte[]{0x1B, 0x64, (byte) lines};
    }

    /**
     * 打印并走纸 (n 点行)
     *
     * @param dots 进纸点行数
     * @return 指令字节数组
     */
    public static byte[] printAndFeedDots(int dots) {
        // ESC J n  打印后进纸 n 个点行
        byte[] cmd = new byte[3];
        cmd[0] = 0x1B;  // ESC
        cmd[1] = 0x4A;  // J
        // dots is truncated to one byte with no clamp, unlike reverseFeed, so 300 sends 44.
        cmd[2] = (byte) dots;
        return cmd;
    }

    /**
     * 反向进纸 (n 行)
     *
     * @param lines 反向进纸行数
     * @return 指令字节数组
     */
    public static byte[] reverseFeed(int lines) {
        // Lines are clamped to 0..255 before the cast, so -1 sends 0 and 300 sends 255 instead of
        // wrapping.
        int n = lines;
        if (n < 0) n = 0;
        if (n > 255) n = 255;
        return new byte[]{0x1B, 0x65, (byte) n};
    }

    // ==================== 打印位置／区域 (Position 区域) ====================

    /**
     * 水平 Tab
     *
     * @return 指令字节数组
     */
    public static byte[] horizontalTab() {
        return new byte[]{0x09};
    }

    /**
     * 设置水平制表位
     * ESC D n1...nk NUL
     *
     * @param tabStops 制表位位置数组 (最多32个)
     * @return 指令字节数组
     */
    public static byte[] setTabPositions(int[] tabStops) {
        // With no stops the command is just ESC D NUL, three bytes.
        if (tabStops == null || tabStops.length == 0) {
            return new byte[]{0x1B, 0x44, 0x00};
        }
        // At most 32 stops are kept and the rest are dropped. Each stop is clamped to 0..255, so
        // {8, 16, 300} becomes 1B 44 08 10 FF 00.
        int count = Math.min(tabStops.length, 32);
        byte[] cmd = new byte[2 + count + 1];
        cmd[0] = 0x1B;  // ESC
        cmd[1] = 0x44;  // D
        for (int i = 0; i < count; i++) {
            int pos = tabStops[i];
            if (pos < 0) pos = 0;
            if (pos > 255) pos = 255;
            cmd[2 + i] = (byte) pos;
        }
        cmd[cmd.length - 1] = 0x00;  // NUL 终止
        return cmd;
    }

    // ==================== 状态 ／实时命令 (Status Transmission 区域) ====================

    /**
     * 传输状态 (n)
     *
     * @param n 状态类型
     * @return 指令字节数组
     */
    public static byte[] transmitStatus(int n) {
        // n is clamped to 1..4, so 0 becomes 1 and 9 becomes 4.
        int type = n;
        if (type < 1) type = 1;
        if (type > 4) type = 4;
        return new byte[]{0x1D, 0x72, (byte) type};
    }

    // ==================== 国际化／编码 ====================

    /**
     * 设置双字节编码模式
     * ESC 9 n
     *
     * @param encoding 双字节编码参数 n
     * @return 指令字节数组
     */
    public static byte[] setDoubleByteEncoding(int encoding) {
        // encoding is the raw ESC 9 parameter, truncated to a byte.
        return new byte[]{0x1B, 0x39, (byte) encoding};
    }

    /**
     * 切换到中文模式
     * FS &
     *
     * @return 指令字节数组
     */
    public static byte[] setChineseMode() {
        return new byte[]{0x1C, 0x26};
    }

    /**
     * 设置中文双倍大小
     * FS W n   n=1 开启; 0 取消
     *
     * @param enable 是否双倍
     * @return 指令字节数组
     */
    public static byte[] setChineseDoubleSize(boolean enable) {
        return new byte[]{0x1C, 0x57, (byte) (enable ? 1 : 0)};
    }

    /**
     * 原始指令: 中文双倍大小(按 FS W 规则, 仅取最低位)
     */
    public static byte[] setChineseDoubleSize(int n) {
        // Only bit 0 of n is used: 2 sends 0 and 3 sends 1. For inputs 0 and 1 this matches the
        // boolean overload.
        return new byte[]{0x1C, 0x57, (byte) (n & 0x01)};
    }

    /**
     * Public shared array; sendSelfTest returns this same reference.
     */
    public static final byte[] SELF_TEST = PrinterConstants.CMD_SELF_TEST;

    // ==================== PDF417 ====================

    /**
     * 设置PDF417列数
     * GS ( k 03 00 30 41 n
     */
    public static byte[] setPDF417Columns(int n) {
        // The PDF417 setters share an eight-byte GS ( k prefix. Their length bytes 03 00 count the
        // three bytes 0x30, function code and n. n is unclamped here; printPDF417 clamps it before
        // calling.
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, (byte) n};
    }

    /**
     * 设置PDF417行数
     * GS ( k 03 00 30 42 n
     */
    public static byte[] setPDF417Rows(int n) {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x42, (byte) n};
    }

    /**
     * 设置PDF417模块宽度
     * GS ( k 03 00 30 43 n
     */
    public static byte[] setPDF417ModuleWidth(int n) {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, (byte) n};
    }

    /**
     * 设置PDF417行高
     * GS ( k 03 00 30 44 n
     */
    public static byte[] setPDF417RowHeight(int n) {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x44, (byte) n};
    }

    /**
     * 设置PDF417纠错
     * GS ( k 04 00 30 45 m n
     */
    public static byte[] setPDF417ErrorCorrection(int mode, int level) {
        // Here the length bytes are 04 00 because both mode and level follow the function code.
        return new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x30, 0x45, (byte) mode, (byte) level};
    }

    /**
     * 设置PDF417选项
     * GS ( k 03 00 30 46 n
     */
    public static byte[] setPDF417Option(int n) {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x46, (byte) n};
    }

    /**
     * 存储PDF417数据
     * 指令: 1D 28 6B [pL] [pH] 30 50 30 [data]
     */
    public static byte[] storePDF417Data(byte[] data) {
        // pL pH 含cn fn m 共3字节 + 数据长度
        int len = data.length + 3;
        // The length counts the three bytes 30 50 30 plus the data, split low byte first. 100 data
        // bytes give len 103, so pL 0x67 and pH 0x00; 300 bytes give 303, so pL 0x2F and pH 0x01.
        byte pL = (byte) (len % 256);
        byte pH = (byte) (len / 256);
        // The command is eight header bytes plus the data; printPDF417 passes an empty array
        // rather than null when it has no text.
        byte[] command = new byte[8 + data.length];
        command[0] = 0x1D;
        command[1] = 0x28;
        command[2] = 0x6B;
        command[3] = pL;
        command[4] = pH;
        command[5] = 0x30;
        command[6] = 0x50;
        command[7] = 0x30;
        System.arraycopy(data, 0, command, 8, data.length);
        return command;
    }

    /**
     * 打印缓冲区中的PDF417
     * 指令: 1D 28 6B 03 00 30 51 30
     */
    public static byte[] printPDF417() {
        // Prints whatever storePDF417Data last stored, so it must follow that call.
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30};
    }

    /**
     * 固定水平线指令 (GS ')
     */
    public static byte[] fixedHorizontalLineCmd() {
        // Builds a new fixed array on each call with no parameters, so a caller may change it
        // without affecting later calls.
        return new byte[]{0x1D, 0x27, 0x03, 0x00, 0x00, (byte) 0xC8, 0x00, (byte) 0xC9, 0x00,
                (byte) 0x90, 0x01, (byte) 0x91, 0x01, 0x3F, 0x02};
    }

    /**
     * 用下划线字符打印水平线: 先定位到起点，再输出 (终点-起点) 个 '_'
     *
     * @return 指令字节数组；长度无效时返回 null
     */
    public static byte[] printHorizontalLine(int nLineStartPosition, int nLineEndPosition) {
        // The line length is end minus start. Start 10 and end 40 give ESC $ to position 10 (0x0A
        // 0x00), followed by 30 underscore bytes.
        int lineLength = nLineEndPosition - nLineStartPosition;
        // A zero or negative length logs an error and returns null. Because concat skips null
        // parts, such a line vanishes silently when joined with other commands.
        if (lineLength <= 0) {
            Log.e("PrinterCommands", "水平线长度无效: " + lineLength);
            return null;
        }
        // Positioning comes first so the underscores begin at the start column; nothing after them
        // adds a line feed.
        byte[] setPositionCmd = setHorizontalAbsolutePrintPosition(nLineStartPosition);
        byte[] lineData = new byte[lineLength];
        for (int i = 0; i < lineLength; i++) {
            lineData[i] = 0x5F; // '_'
        }
        byte[] result = new byte[setPositionCmd.length + lineData.length];
        System.arraycopy(setPositionCmd, 0, result, 0, setPositionCmd.length);
        System.arraycopy(lineData, 0, result, setPositionCmd.length, lineData.length);
        return result;
    }

    /**
     * 切换到单字节模式
     * FS .
     *
     * @return 指令字节数组
     */
    public static byte[] setSingleByteMode() {
        return new byte[]{0x1C, 0x2E};
    }


    // ==================== 图形打印 (Graphics 区域) ====================

    /**
     * 打印 NV 位图
     * FS p n m
     *
     * @param t 位图编号(0-255)
     * @param m 打印模式(0-3)
     */
    public static byte[] printNvBitmap(int t, int m) {
        // Both values are clamped rather than truncated: t -1 becomes 0, t 300 becomes 255, and m
        // 7 becomes 3.
        if (t < 0) t = 0;
        if (t > 255) t = 255;
        if (m < 0) m = 0;
        if (m > 3) m = 3;
        return new byte[]{0x1C, 0x70, (byte) t, (byte) m};
    }

    /**
     * 在页模式下打印 NV 位图
     * - 以“置打印位置 + FS p 打印 NV 位图”组合实现。
     *
     * @param xDots 起始 x
     * @param yDots 起始 y
     * @param t     位图编号
     * @param m     打印模式(0-3)
     */
    public static byte[] drawNvBitmapInPageMode(int xDots, int yDots, int t, int m) {
        // Position bytes (Y then X) come before FS p so the bitmap is placed at the given dots;
        // each part clamps its own inputs.
        return concat(setPrintPositionInPageMode(xDots, yDots), printNvBitmap(t, m));
    }

    /**
     * 选择字符集
     * ESC R n
     *
     * @param n 字符集编号
     * @return 指令字节数组
     */
    public static byte[] setCharacterSet(int n) {
        return new byte[]{0x1B, 0x52, (byte) n};
    }

    /**
     * 设置字符代码页
     * ESC t n
     *
     * @param n 代码页编号
     * @return 指令字节数组
     */
    public static byte[] setCharacterCodepage(int n) {
        return new byte[]{0x1B, 0x74, (byte) n};
    }

    /**
     * 设置打印位置
     * ESC $ nL nH
     *
     * @param position 打印位置(点)
     * @return 指令字节数组
     */
    public static byte[] setPrintPosition(int position) {
        // Emits the same ESC $ bytes as setHorizontalAbsolutePrintPosition. Only the low 16 bits
        // of position are sent, low byte first, so 400 gives 0x90 0x01.
        int nL = position & 0xFF;
        int nH = (position >> 8) & 0xFF;
        return new byte[]{0x1B, 0x24, (byte) nL, (byte) nH};
    }

    /**
     * 设置打印区域左边距
     * GS L nL nH
     *
     * @param nLeftMargin 左边距(点)
     * @return 指令字节数组
     */
    public static byte[] setPrintAreaLeftMargin(int nLeftMargin) {
        // Low byte first with no clamp, so a margin of 70000 sends only its low 16 bits, 0x70
        // 0x11.
        int nL = nLeftMargin & 0xFF;
        int nH = (nLeftMargin >> 8) & 0xFF;
        return new byte[]{0x1D, 0x4C, (byte) nL, (byte) nH};
    }

    /**
     * 设置打印区宽度
     * GS W nL nH
     *
     * @param width 打印区宽度(点)
     * @return 指令字节数组
     */
    public static byte[] setPrintAreaWidth(int width) {
        // Same two-byte low-first split as the margin; 576 dots gives 0x40 0x02.
        int nL = width & 0xFF;
        int nH = (width >> 8) & 0xFF;
        return new byte[]{0x1D, 0x57, (byte) nL, (byte) nH};
    }

    /**
     * 设置水平绝对打印位置
     * ESC $ nL nH
     *
     * @param position 水平绝对位置(点)
     * @return 指令字节数组
     */
    public static byte[] setHorizontalAbsolutePrintPosition(int position) {
        int nL = position & 0xFF;
        int nH = (position >> 8) & 0xFF;
        return new byte[]{0x1B, 0x24, (byte) nL, (byte) nH};
    }

    /**
     * 设置水平相对打印位置
     * ESC \ nL nH
     *
     * @param offset 水平相对偏移(点，可负数)
     * @return 指令字节数组
     */
    public static byte[] setHorizontalRelativePrintPosition(int offset) {
        // Negative offsets rely on two's complement: -10 gives nL 0xF6 and nH 0xFF, which is the
        // 16-bit form of -10.
        int nL = offset & 0xFF;
        int nH = (offset >> 8) & 0xFF;
        return new byte[]{0x1B, 0x5C, (byte) nL, (byte) nH};
    }

    /**
     * 设置垂直绝对打印位置
     * GS $ nL nH
     *
     * @param position 垂直绝对位置(点)
     * @return 指令字节数组
     */
    public static byte[] setVerticalAbsolutePrintPosition(int position) {
        int nL = position & 0xFF;
        int nH = (position >> 8) & 0xFF;
        return new byte[]{0x1D, 0x24, (byte) nL, (byte) nH};
    }

    /**
     * 设置垂直相对打印位置
     * GS \ nL nH
     *
     * @param offset 垂直相对偏移(点，可负数)
     * @return 指令字节数组
     */
    public static byte[] setVerticalRelativePrintPosition(int offset) {
        // Same two's complement split as the horizontal relative form, behind the GS backslash
        // prefix.
        int nL = offset & 0xFF;
        int nH = (offset >> 8) & 0xFF;
        return new byte[]{0x1D, 0x5C, (byte) nL, (byte) nH};
    }

    /**
     * 设置文字大小倍率
     * GS ! n
     * 高4位宽度倍数(width), 低4位高度倍数(height)
     *
     * @param width  字符宽度放大倍数(0-7)
     * @param height 字符高度放大倍数(0-7)
     * @return 指令字节数组
     */
    public static byte[] setTextScale(int width, int height) {
        // Each factor is clamped to 0..7, then width goes in the high nibble and height in the
        // low. Width 1 and height 2 give 0x12, and width 9 is treated as 7.
        int w = Math.max(0, Math.min(7, width));
        int h = Math.max(0, Math.min(7, height));
        int n = (w << 4) | h;
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    /**
     * 选择ASCII字符字库
     * ESC M n
     */
    public static byte[] setAsciiTextFontType(int n) {
        return new byte[]{0x1B, 0x4D, (byte) n};
    }

    /**
     * 设置字体加粗
     * ESC E n
     */
    public static byte[] setTextBold(boolean bold) {
        return new byte[]{0x1B, 0x45, (byte) (bold ? 1 : 0)};
    }

    /**
     * 设置下划线
     * ESC - n
     */
    public static byte[] setTextUnderline(int n) {
        // n is passed unchanged, unlike setUnderline, which only ever sends 0 or 1.
        return new byte[]{0x1B, 0x2D, (byte) n};
    }

    /**
     * 设置是否颠倒打印
     * ESC { n
     */
    public static byte[] setTextUpsideDown(boolean enable) {
        return new byte[]{0x1B, 0x7B, (byte) (enable ? 1 : 0)};
    }

    /**
     * 设置旋转 90°打开／关闭
     * ESC V n
     */
    public static byte[] setTextRotate(boolean rotate) {
        return new byte[]{0x1B, 0x56, (byte) (rotate ? 1 : 0)};
    }

    /**
     * 设置行高
     * ESC 3 n
     */
    public static byte[] setTextLineHeight(int n) {
        return new byte[]{0x1B, 0x33, (byte) n};
    }

    /**
     * ASCII 右侧字符间距
     * ESC SP n
     */
    public static byte[] setAsciiTextCharRightSpacing(int n) {
        return new byte[]{0x1B, 0x20, (byte) n};
    }

    /**
     * 汉字字间距
     * ESC C n1 n2
     * n1=左间距; n2=右间距
     */
    public static byte[] setKanjiTextCharSpacing(int left, int right) {
        // left and right are each cut to one byte, with left first.
        return new byte[]{0x1B, 0x43, (byte) left, (byte) right};
    }

    /**
     * 设置条码单元宽度
     * GS w n
     */
    public static byte[] setBarcodeUnitWidth(int n) {
        return new byte[]{0x1D, 0x77, (byte) n};
    }

    /**
     * 设置条码可读字符字体类型
     * GS f n
     */
    public static byte[] setBarcodeReadableTextFontType(int n) {
        return new byte[]{0x1D, 0x66, (byte) n};
    }

    /**
     * 设置条码可读字符位置
     * GS H n
     * n=0 不打印; 1 上方; 2 下方; 3 上下都打印
     */
    public static byte[] setBarcodeReadableTextPosition(int n) {
        return new byte[]{0x1D, 0x48, (byte) n};
    }

    /**
     * 实时传输状态
     * DLE EOT n
     */
    public static byte[] queryRTStatus(int n) {
        // n goes out unchecked after DLE EOT; this method only builds the request and reads no
        // reply.
        return new byte[]{0x10, 0x04, (byte) n};
    }

    /**
     * 查询打印结果
     * GS ( H 0x06 0x00 0x30 0x21 0x30 0x21 n1 n2 n3 n4
     */
    public static byte[] queryPrintResult(byte n1, byte n2, byte n3, byte n4) {
        // The four arguments are appended verbatim after the nine fixed bytes, giving a 13-byte
        // command.
        return new byte[]{0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x21, 0x30, 0x21, n1, n2, n3, n4};
    }


    /**
     * 设置二维码模块大小
     * 指令: 1D 28 6B 03 00 31 43 n
     *
     * @return 指令字节数组
     */
    public static byte[] setQRCodeModuleSize(int dotSize) {
        // dotSize is unclamped here; drawQRCodeInPageMode and printQRCodeStandard both bring it
        // into 1..16 before calling.
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) dotSize};
    }

    /**
     * 设置纠错级别
     * <pre>
     * 命令格式: 1D 28 6B 03 00 31 45 n
     * 参数:
     *   n - 纠错级别
     *       0x30: 最低 (7%)
     *       0x31: 低 (15%)
     *       0x32: 中 (25%)
     *       0x33: 高 (30%)
     * 说明: 纠错级别越高，可恢复的数据越多，但二维码越大
     * </pre>
     *
     * @param level 纠错级别 (0-3)
     * @return 指令字节数组
     */
    public static byte[] setQRCodeErrorLevel(int level) {
        // The level is added to 0x30 without a range check, so 2 sends 0x32. Both callers here
        // limit it to 0..3 first.
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (0x30 + level)};
    }

    /**
     * 存储二维码数据
     * 指令: 1D 28 6B [pL] [pH] 31 50 30 [data]
     * pL pH: 表示后续数据长度(含cn fn m)
     */
    public static byte[] storeQRCodeData(String data) {
        try {
            // An encoding failure is caught below and turns into an empty array, so the QR data is
            // dropped without an exception reaching the caller.
            byte[] dataBytes = data.getBytes("UTF-8");
            // pL pH 含cn fn m 共3字节 + 数据长度
            int len = 3 + dataBytes.length;
            // pL and pH count the three bytes 31 50 30 plus the UTF-8 data, low byte first. 20
            // bytes give 23 (0x17, 0x00), and 300 bytes give 303 (0x2F, 0x01).
            byte pL = (byte) (len % 256);
            byte pH = (byte) (len / 256);

            byte[] command = new byte[8 + dataBytes.length];
            command[0] = 0x1D;
            command[1] = 0x28;
            command[2] = 0x6B;
            command[3] = pL;
            command[4] = pH;
            command[5] = 0x31; // cn
            command[6] = 0x50; // fn=80
            command[7] = 0x30; // m=48
            System.arraycopy(dataBytes, 0, command, 8, dataBytes.length);
            return command;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 二维码指令 fn=82,m=48
     * 指令: 1D 28 6B 03 00 31 52 30
     */
    public static byte[] printQRCodeModel() {
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x52, 0x30};
    }

    /**
     * 打印缓冲区中的二维码 - GS ( k fn=81,m=48
     * 指令: 1D 28 6B 03 00 31 51 30
     */
    public static byte[] printQRCode() {
        // Prints the symbol held by the last storeQRCodeData, so the order set size, set level,
        // store, print must be kept.
        return new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
    }

    /**
     * 双码打印 - US Q m n
     * 格式:
     * 1F 51 02 n p1H p1L l1H l1L ecc1 ver1 data1... p2H p2L l2H l2L ecc2 ver2 data2...
     * 位置与数据长度均为高字节在前
     */
    public static byte[] printDoubleQRCode(
            int n, int qr1Pos, byte[] qr1Data, int qr1Ecc, int qr1Ver,
            int qr2Pos, byte[] qr2Data, int qr2Ecc, int qr2Ver) {
        // m is fixed at 2, and n is sent as given.
        int m = 2;
        // Reading data.length means a null array throws NullPointerException; the String overload
        // replaces null with an empty string before calling.
        int qr1Len = qr1Data.length;
        // Unlike the rest of the class, positions and lengths here are written high byte first, so
        // position 300 gives 0x01 then 0x2C.
        byte p1H = (byte) ((qr1Pos >> 8) & 0xFF);
        byte p1L = (byte) (qr1Pos & 0xFF);
        byte l1H = (byte) ((qr1Len >> 8) & 0xFF);
        byte l1L = (byte) (qr1Len & 0xFF);

        int qr2Len = qr2Data.length;
        byte p2H = (byte) ((qr2Pos >> 8) & 0xFF);
        byte p2L = (byte) (qr2Pos & 0xFF);
        byte l2H = (byte) ((qr2Len >> 8) & 0xFF);
        byte l2L = (byte) (qr2Len & 0xFF);

        int totalLen = 6 + qr1Len + 6 + qr2Len;
        byte[] cmd = new byte[4 + totalLen];
        int idx = 0;
        // Each group is six header bytes (position, length, ecc, version) followed by its data,
        // and the two groups are written back to back.
        cmd[idx++] = 0x1F;          // US
        cmd[idx++] = 0x51;          // 'Q'
        cmd[idx++] = (byte) m;
        cmd[idx++] = (byte) n;
        // 第一组
        cmd[idx++] = p1H;
        cmd[idx++] = p1L;
        cmd[idx++] = l1H;
        cmd[idx++] = l1L;
        cmd[idx++] = (byte) qr1Ecc;
        cmd[idx++] = (byte) qr1Ver;
        System.arraycopy(qr1Data, 0, cmd, idx, qr1Len);
        idx += qr1Len;
        // 第二组
        cmd[idx++] = p2H;
        cmd[idx++] = p2L;
        cmd[idx++] = l2H;
        cmd[idx++] = l2L;
        cmd[idx++] = (byte) qr2Ecc;
        cmd[idx++] = (byte) qr2Ver;
        System.arraycopy(qr2Data, 0, cmd, idx, qr2Len);
        return cmd;
    }

    /**
     * 恢复打印机到默认状态
     */
    public static byte[] resetPrinter() {
        return PrinterConstants.CMD_RESET_PRINTER;
    }

    // ==================== 页模式指令 (Page Mode 区域) ====================

    /**
     * 选择页模式
     * 默认参数:
     * - 移动单位 X=200, Y=200
     * - 打印区域起点=(0,0)，尺寸=(576,1200)
     * - 方向=0
     */
    public static byte[] selectPageMode() {
        // Defaults are movement units 200 by 200, area origin (0,0), width 576 and height 1200
        // dots, and direction 0; beginPageMode then resets the position to (0,0).
        return beginPageMode(200, 200, 0, 0, PrinterConstants.PAPER_WIDTH_80MM, 1200, 0);
    }

    /**
     * 退出页模式
     */
    public static byte[] exitPageMode() {
        return PrinterConstants.CMD_EXIT_PAGE_MODE;
    }

    /**
     * 打印并清除页模式数据
     * FF
     */
    public static byte[] printInPageMode() {
        // FF prints the page buffer. printInPageModeKeepMode keeps the data, while
        // cancelPrintDataInPageMode drops it.
        return new byte[]{0x0C};
    }

    /**
     * 打印但保留页模式数据
     * ESC FF
     */
    public static byte[] printInPageModeKeepMode() {
        return new byte[]{0x1B, 0x0C};
    }

    /**
     * 取消页模式数据
     * CAN
     */
    public static byte[] cancelPrintDataInPageMode() {
        return new byte[]{0x18};
    }

    // ================= 页模式绘图: 线段与矩形 =================

    /** 在页模式下绘制直线 (GS ( Q, cn=48)
     *  x1,y1 起点, x2,y2 终点
     *  lineType: 1-3，超出范围按1处理
     */
    public static byte[] drawLineInPageMode(int x1, int y1, int x2, int y2, int lineType) {
        // Any lineType outside 1..3 becomes 1, so both 0 and 4 draw type 1.
        int lt = lineType;
        if (lt < 1 || lt > 3) lt = 1;
        // pL 0x0C counts the twelve bytes after pH: the 0x30 selector, four coordinates of two
        // bytes each (low byte first), and the three trailing bytes. The whole command is 17
        // bytes.
        return new byte[]{
                0x1D, 0x28, 0x51, 0x0C, 0x00, 0x30,   // GS ( Q, pL=0x0C, pH=0x00, 0x30
                (byte)(x1 & 0xFF), (byte)((x1 >> 8) & 0xFF),
                (byte)(y1 & 0xFF), (byte)((y1 >> 8) & 0xFF),
                (byte)(x2 & 0xFF), (byte)((x2 >> 8) & 0xFF),
                (byte)(y2 & 0xFF), (byte)((y2 >> 8) & 0xFF),
                0x01, (byte) lt, 0x30
        };
    }

    /** 在页模式下绘制矩形边框 (GS ( Q, cn=49)
     *  两个对角点: (x1,y1) -> (x2,y2)，终点不大于起点时取起点+1
     *  lineType: 1-3，超出范围按1处理
     */
    public static byte[] drawRectangleOutlineInPageMode(int x1, int y1, int x2, int y2, int lineType) {
        int lt = lineType;
        if (lt < 1 || lt > 3) lt = 1;
        // A corner that is not past the start is pushed one dot beyond it. For example, x1 50 and
        // x2 20 become x2 51, so the rectangle is never empty.
        if (x2 <= x1) x2 = x1 + 1;
        if (y2 <= y1) y2 = y1 + 1;
        // pL 0x0E counts fourteen bytes: the 0x31 selector, eight coordinate bytes and five
        // trailing bytes.
        return new byte[]{
                0x1D, 0x28, 0x51, 0x0E, 0x00, 0x31,   // GS ( Q, pL=0x0E, pH=0x00, 0x31
                (byte)(x1 & 0xFF), (byte)((x1 >> 8) & 0xFF),
                (byte)(y1 & 0xFF), (byte)((y1 >> 8) & 0xFF),
                (byte)(x2 & 0xFF), (byte)((x2 >> 8) & 0xFF),
                (byte)(y2 & 0xFF), (byte)((y2 >> 8) & 0xFF),
                0x01, (byte) lt, 0x30, 0x30, 0x01
        };
    }

    /** 在页模式下绘制矩形（0 空心或 1 实心）
     *  实心: 使用多次画线填充; 空心: 调用描边矩形
     */
    public static byte[] drawRectangleInPageMode(int mode, int x, int y, int width, int height) {
        // Modes other than 0 and 1 fall back to 0, the outline. The outline path always uses line
        // type 1 and ignores thickness.
        // 0 空心, 1 实心
        if (mode < 0 || mode > 1) mode = 0;
        // Width and height below 1 count as 1, so the far corner is always at least one dot right
        // of and below (x, y).
        int x2 = x + Math.max(width, 1);
        int y2 = y + Math.max(height, 1);
        if (mode == 1) {
            // 按y逐行画水平线填充
            byte[][] parts = new byte[(y2 - y + 1)][];
            int i = 0;
            for (int yy = y; yy <= y2; yy++) {
                parts[i++] = drawLineInPageMode(x, yy, x2, yy, 1);
            }
            // concat joins the line commands in row order. A solid rectangle produces max(height,
            // 1) + 1 commands, so tall ones grow large.
            return concat(parts);
        } else {
            // 空心矩形：描边宽度按1
            return drawRectangleOutlineInPageMode(x, y, x2, y2, 1);
        }
    }

    /**
     * 页模式：垂直绝对位置 Y（GS $ nL nH）
     */
    public static byte[] setVerticalPositionInPageMode(int y) {
        int nL = y & 0xFF;
        int nH = (y >> 8) & 0xFF;
        return new byte[]{0x1D, 0x24, (byte) nL, (byte) nH};
    }

    /**
     * 页模式：水平绝对位置 X（ESC $ nL nH）
     */
    public static byte[] setHorizontalPositionInPageMode(int x) {
        int nL = x & 0xFF;
        int nH = (x >> 8) & 0xFF;
        return new byte[]{0x1B, 0x24, (byte) nL, (byte) nH};
    }

    /**
     * 页模式：同时设置打印位置（先 Y 后 X），坐标限制在 0..65535
     */
    public static byte[] setPrintPositionInPageMode(int x, int y) {
        // Both coordinates are clamped to 0..65535 before the two-byte splits, so -3 becomes 0
        // instead of wrapping to 0xFD 0xFF.
        int nx = x, ny = y;
        if (nx < 0) nx = 0;
        if (ny < 0) ny = 0;
        if (nx > 65535) nx = 65535;
        if (ny > 65535) ny = 65535;
        byte[] setX = setHorizontalPositionInPageMode(nx);
        byte[] setY = setVerticalPositionInPageMode(ny);
        // Y (GS $) is emitted before X (ESC $). Every page-mode draw helper in this class
        // positions through this method.
        return concat(setY, setX);
    }

    /**
     * Returns only the position bytes; the text bytes have to follow in the caller's own output.
     */
    public static byte[] drawTextInPageMode(int x, int y) {
        // 先设置绝对位置，后续自行调用 printText 系列输出
        return setPrintPositionInPageMode(x, y);
    }

    // ================= 页模式条码打印 =================

    public static byte[] drawBarcodeInPageMode(int x, int y, int barcodeType, String data) {
        // Defaults are HRI position 2, height 55 dots and module width 4.
        return drawBarcodeInPageMode(x, y, barcodeType, data, PrinterConstants.BARCODE_HRI_BELOW, 55, 4);
    }

    // ================= 可居中的 HRI 与条码组合 =================

    /**
     * 打印不带HRI的条码后，在条码下方居中位置以文本方式打印HRI
     */
    public static byte[] drawBarcodeInPageModeWithCenteredHri(int x, int y,
                                                              int barcodeType,
                                                              String data,
                                                              int height,
                                                              int width,
                                                              int hriGapDots) {
        // y为条码上沿，HRI放在条码下方，间隙 hriGapDots
        if (data == null) data = "";
        // Width is estimated with the Code128 formula whatever barcodeType is, and the data is
        // counted without a {B prefix. For "12345" at width 2 this gives (11*7+13)*2 = 180 dots.
        int barWidth = estimateCode128WidthDots(data, width); // 复用 Code128 估算
        int textWidth = estimateTextWidthDots(data, 12);      // HRI字符按12点列宽
        // The HRI text is centred under the estimated bars. With 180 bar dots and 5 characters at
        // 12 dots (60), textX is x + 60; text wider than the bars starts at x.
        int textX = x + Math.max(0, (barWidth - textWidth) / 2);
        // The text sits height + hriGapDots below the barcode top, and a sum below 0 is clamped to
        // 0.
        int textY = Math.max(0, y + height + hriGapDots);

        // The barcode is drawn with HRI position 0, so the printer adds no characters itself. The
        // text is then placed separately as ISO-8859-1, so characters outside that set become '?'.
        return concat(
                setPrintPositionInPageMode(x, y),
                drawBarcodeInPageModeBody(barcodeType, data, 0, height, width),   // 不在条码内打印HRI
                setPrintPositionInPageMode(textX, textY),
                pageTextData(data, "ISO-8859-1")
        );
    }

    public static byte[] drawQRCodeInPageMode(int x, int y, int moduleSize, int eccLevelNum, String data) {
        // 校验与兜底
        if (data == null) data = "";
        // A moduleSize of 0 or less becomes 3, and values above 16 become 16.
        int module = moduleSize <= 0 ? 3 : Math.min(moduleSize, 16);
        // 将 1..4 映射为 0..3；其他值限制到 0..3
        int ecc = (eccLevelNum >= 1 && eccLevelNum <= 4) ? (eccLevelNum - 1) : Math.max(0, Math.min(eccLevelNum, 3));

        // Order matters: position, module size and error level precede the stored data, and
        // printQRCode prints what was just stored.
        return concat(
                setPrintPositionInPageMode(x, y),
                setQRCodeModuleSize(module),
                setQRCodeErrorLevel(ecc),
                storeQRCodeData(data),
                printQRCode()
        );
    }

    /**
     * Only positions; the raster data has to be appended by the caller, as pageDrawRasterImage
     * does.
     */
    public static byte[] drawImageInPageMode(int x, int y) {
        // 只设置绝对位置，图像数据需另行发送
        return setPrintPositionInPageMode(x, y);
    }

    /**
     * 指定移动单位: GS P x y
     * x、y 限制在 0-255
     */
    public static byte[] setMovementUnits(int x, int y) {
        // Each unit is clamped to 0..255 to fit its single byte.
        int vx = x;
        int vy = y;
        if (vx < 0) vx = 0;
        if (vx > 255) vx = 255;
        if (vy < 0) vy = 0;
        if (vy > 255) vy = 255;
        return new byte[]{0x1D, 0x50, (byte) vx, (byte) vy};
    }

    /**
     * 选择页模式(扩展)：
     * GS P x y, ESC L, ESC W xl xh yl yh dxl dxh dyl dyh, ESC T 0, 位置归零
     */
    public static byte[] selectPageModeEx(int movementX, int movementY,
                                          int xPosition, int yPosition,
                                          int width, int height) {
        // Direction is always 0 in both selectPageModeEx overloads.
        return beginPageMode(movementX, movementY, xPosition, yPosition, width, height, 0);
    }

    /**
     * 选择页模式(扩展)，移动单位固定为 200
     */
    public static byte[] selectPageModeEx(int xPosition, int yPosition, int width, int height) {
        return beginPageMode(200, 200, xPosition, yPosition, width, height,0);
    }

    /**
     * 按指定字符集编码文本；charset 为 null 时使用 ISO-8859-1，编码失败返回空数组
     */
    private static byte[] pageTextData(String text, String charset) {
        // A null charset means ISO-8859-1. An unknown charset name throws inside getBytes and
        // yields an empty array, so the text is dropped while the position bytes before it still
        // go out.
        if (text == null) text = "";
        try {
            if (charset == null) {
                return text.getBytes("ISO-8859-1");
            }
            return text.getBytes(charset);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 页模式文本绘制封装：
     * - 绝对定位(X,Y)后输出文本
     * - 文本编码使用 ISO-8859-1
     */
    public static byte[] pageDrawText(int x, int y, String text) {
        // ISO-8859-1 covers only single-byte Latin text; the UTF-8, GBK, BIG5, Shift_JIS and
        // EUC-KR variants below differ only in the charset name.
        return concat(setPrintPositionInPageMode(x, y), pageTextData(text, null));
    }

    /**
     * 页模式文本绘制封装：
     * - 绝对定位(X,Y)后输出文本
     * - 文本编码使用 UTF-8
     */
    public static byte[] pageDrawTextUTF8(int x, int y, String text) {
        return concat(setPrintPositionInPageMode(x, y), pageTextData(text, "UTF-8"));
    }

    /**
     * 页模式中文文本绘制封装：
     * - 绝对定位(X,Y)后输出文本
     * - 文本编码使用 GBK
     */
    public static byte[] pageDrawTextGBK(int x, int y, String text) {
        return concat(setPrintPositionInPageMode(x, y), pageTextData(text, "GBK"));
    }

    public static byte[] pageDrawTextInBIG5(int x, int y, String text) {
        return concat(setPrintPositionInPageMode(x, y), pageTextData(text, "BIG5"));
    }

    public static byte[] pageDrawTextInShiftJIS(int x, int y, String text) {
        return concat(setPrintPositionInPageMode(x, y), pageTextData(text, "Shift_JIS"));
    }

    public static byte[] pageDrawTextInEUCKR(int x, int y, String text) {
        return concat(setPrintPositionInPageMode(x, y), pageTextData(text, "EUC-KR"));
    }

    /**
     * 页模式下绘制点阵图片封装：
     * - 设置绝对位置后原样追加调用方准备好的光栅数据
     * - 数据为空时返回空数组
     */
    public static byte[] pageDrawRasterImage(int xPosition, int yPosition, int widthDots, int heightDots, byte[] rasterData) {
        // Null or empty raster data returns an empty array, without even the positioning bytes.
        if (rasterData == null || rasterData.length == 0) return new byte[0];
        // The raster bytes are appended unchanged after the position bytes, so they must already
        // form a complete image command.
        return concat(drawImageInPageMode(xPosition, yPosition), rasterData);
    }

    // ================= 条码打印扩展 =================

    /**
     * 以“原始条码”方式打印，不预置也不追加字符区，
     * 由调用方通过 setBarcodeReadableTextPosition 决定字符区域在上或下。
     *
     * @param conn 打印连接
     * @param type 条码类型
     * @param data 条码原始字节
     * @return 是否写入成功
     */
    public boolean printBarcodeRaw(PrinterConnection conn, int type, byte[] data) {
        // A null or disconnected connection is refused before any bytes are built; the method logs
        // and returns false.
        if (conn == null || !conn.isConnected()) {
            Log.e("PrinterCommands", "打印机未连接");
            return false;
        }
        try {
            // printBarcodeB adds the length byte, and the data is sent without any Code128 prefix.
            // A null data throws inside printBarcodeB, which the catch turns into false.
            byte[] cmd = printBarcodeB(type, data);
            // The result is whatever conn.write reports.
            return conn.write(cmd);
        } catch (Exception e) {
            Log.e("PrinterCommands", "打印原始条码失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 发送自检指令
     */
    public static byte[] sendSelfTest() {
        return SELF_TEST;
    }

    /**
     * 打印文本（默认字符集）后换行
     *
     * @param text 文本内容
     * @return 指令字节数组（包含换行）
     */
    public static byte[] printText(String text) {
        if (text == null) {
            text = "";
        }
        // Uses the platform default charset (UTF-8 on Android), then appends LF 0x0A so the line
        // prints. A null text still produces a single line feed.
        byte[] data = text.getBytes();
        byte[] cmd = new byte[data.length + 1];
        System.arraycopy(data, 0, cmd, 0, data.length);
        cmd[cmd.length - 1] = 0x0A;
        return cmd;
    }

    /**
     * 仅输出文本（不附加换行）
     * 用于同一行左右格式打印的第一段，后续可配合 setHorizontalAbsolutePrintPosition 打第二段
     *
     * @param text 文本内容
     * @return 指令字节数组（不含换行）
     */
    public static byte[] printTextFragment(String text) {
        if (text == null) text = "";
        // No line feed is added, so a following fragment stays on the same line.
        return text.getBytes();
    }

    /**
     * 同一行左右打印（依据绝对定位实现）：
     * 打印左侧文本后设置绝对位置到右侧起点，再打印右侧文本并换行
     *
     * @param leftText       左侧文本
     * @param rightText      右侧文本
     * @param areaWidthDots  打印区总宽（单位：点）
     * @param charWidthDots  单字符宽（单位：点），小于1时按12
     * @return 指令字节数组（包含结尾换行）
     */
    public static byte[] printTextLineLeftRight(String leftText, String rightText, int areaWidthDots, int charWidthDots) {
        if (leftText == null) leftText = "";
        if (rightText == null) rightText = "";
        // A character width below 1 is taken as 12 dots.
        if (charWidthDots < 1) charWidthDots = 12;
        int rightLen = rightText.length();
        // The right text is placed by character count. Area 576, right text "12.50" (5 chars) and
        // width 12 give 576 - 60 = 516, sent as 0x04 0x02. Multi-byte characters still count as
        // one, and text wider than the area starts at 0.
        int rightX = Math.max(0, areaWidthDots - rightLen * charWidthDots);

        // The output is the left text, a jump to rightX, the right text, then one LF; only the
        // final LF ends the line.
        return concat(
                printTextFragment(leftText),
                setHorizontalAbsolutePrintPosition(rightX),
                printTextFragment(rightText),
                PrinterConstants.CMD_FEED_LINE
        );
    }

    /**
     * 使用UTF-8字符集打印文本后换行
     *
     * @param text 文本内容
     * @return 指令字节数组（包含换行）
     */
    public static byte[] printTextInUTF8(String text) {
        if (text == null) text = "";
        try {
            // Any encoding error returns an empty array, so not even the line feed is sent. The
            // GBK, BIG5, Shift_JIS and EUC-KR versions below behave the same with their own
            // charset.
            byte[] data = text.getBytes("UTF-8");
            byte[] cmd = new byte[data.length + 1];
            System.arraycopy(data, 0, cmd, 0, data.length);
            cmd[cmd.length - 1] = 0x0A;
            return cmd;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 使用GBK字符集打印文本后换行
     *
     * @param text 文本内容
     * @return 指令字节数组（包含换行）
     */
    public static byte[] printTextInGBK(String text) {
        if (text == null) text = "";
        try {
            byte[] data = text.getBytes("GBK");
            byte[] cmd = new byte[data.length + 1];
            System.arraycopy(data, 0, cmd, 0, data.length);
            cmd[cmd.length - 1] = 0x0A;
            return cmd;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 使用BIG5字符集打印文本后换行
     *
     * @param text 文本内容
     * @return 指令字节数组（包含换行）
     */
    public static byte[] printTextInBIG5(String text) {
        if (text == null) text = "";
        try {
            // Uses the Java charset name Big5, while pageDrawTextInBIG5 uses BIG5; Java charset
            // lookup ignores case, so both select the same charset.
            byte[] data = text.getBytes("Big5");
            byte[] cmd = new byte[data.length + 1];
            System.arraycopy(data, 0, cmd, 0, data.length);
            cmd[cmd.length - 1] = 0x0A;
            return cmd;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 使用Shift-JIS字符集打印文本后换行
     *
     * @param text 文本内容
     * @return 指令字节数组（包含换行）
     */
    public static byte[] printTextInShiftJIS(String text) {
        if (text == null) text = "";
        try {
            byte[] data = text.getBytes("Shift_JIS");
            byte[] cmd = new byte[data.length + 1];
            System.arraycopy(data, 0, cmd, 0, data.length);
            cmd[cmd.length - 1] = 0x0A;
            return cmd;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 使用EUC-KR字符集打印文本后换行
     *
     * @param text 文本内容
     * @return 指令字节数组（包含换行）
     */
    public static byte[] printTextInEUCKR(String text) {
        if (text == null) text = "";
        try {
            byte[] data = text.getBytes("EUC-KR");
            byte[] cmd = new byte[data.length + 1];
            System.arraycopy(data, 0, cmd, 0, data.length);
            cmd[cmd.length - 1] = 0x0A;
            return cmd;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * 打印条形码
     * 自动补全 Code128 的字符集前缀：
     * - barcodeType == 73(Code128) 且未带 {A/{B/{C 时，默认使用 {B 前缀。
     * - 内部依次使用 GS H/GS h/GS w/GS k(带长度字节)。
     *
     * @param barcodeType   条形码类型
     * @param data          数据(可不含前缀, 方法内部会补全)
     * @param hriPosition   HRI位置
     * @param barcodeHeight 条形码高度
     * @param barcodeWidth  条形码单元宽度
     * @return 指令字节数组
     */
    public static byte[] printBarcode(int barcodeType, String data, int hriPosition, int barcodeHeight, int barcodeWidth) {
        if (data == null) data = "";
        // 通过统一的Code128数据规范化方法处理前缀逻辑
        byte[] content = (barcodeType == PrinterConstants.BARCODE_TYPE_CODE128) ? normalizeCode128Data(data) : data.getBytes();
        byte[] setHri = setBarcodeHRIPosition(hriPosition);
        byte[] setH = setBarcodeHeight(barcodeHeight);
        byte[] setW = setBarcodeWidth(barcodeWidth);
        // printBarcodeB writes the length-prefixed GS k form. The four parts go out as HRI
        // position, height, width, data, and none of the three settings is clamped here.
        byte[] print = printBarcodeB(barcodeType, content);
        return concat(setHri, setH, setW, print);
    }

    /**
     * 标准QRCode命令生成（GS ( k）
     */
    public static byte[] printQRCodeStandard(String data, int size, int align, int errorLevel) {
        if (data == null) data = "";
        // Out-of-range values are corrected rather than rejected: size 0 becomes 3, 20 becomes 16,
        // align 5 becomes 0, and errorLevel 9 becomes 3.
        if (size < 1) size = 3;
        if (size > 16) size = 16;
        if (align < 0 || align > 2) align = 0;
        if (errorLevel < 0) errorLevel = 0;
        if (errorLevel > 3) errorLevel = 3;

        byte[] setAlign = setAlignment(align);

        // 设置模块大小 (GS ( k, fn=67)
        byte[] setModuleSize = setQRCodeModuleSize(size);

        // 设置纠错等级 (GS ( k, fn=69)
        byte[] setErrorLevel = setQRCodeErrorLevel(errorLevel);

        // 存储数据 (GS ( k, fn=80)
        byte[] storeData = storeQRCodeData(data);

        // 打印二维码 (GS ( k, fn=81)
        byte[] printQR = printQRCode();

        // Alignment comes first, then the QR parameters, store and print in the order the printer
        // needs.
        return concat(setAlign, setModuleSize, setErrorLevel, storeData, printQR);
    }

    /**
     * 双码打印便捷封装: 两组数据按 UTF-8 编码
     */
    public static byte[] printDoubleQRCode(
            int n, int qr1Pos, String qr1Data, int qr1Ecc, int qr1Ver,
            int qr2Pos, String qr2Data, int qr2Ecc, int qr2Ver) {
        if (qr1Data == null) qr1Data = "";
        if (qr2Data == null) qr2Data = "";
        try {
            // Null strings have already been replaced by empty ones, so an encoding exception is
            // the only way to reach the empty-array return.
            byte[] d1 = qr1Data.getBytes("UTF-8");
            byte[] d2 = qr2Data.getBytes("UTF-8");
            return printDoubleQRCode(n, qr1Pos, d1, qr1Ecc, qr1Ver, qr2Pos, d2, qr2Ecc, qr2Ver);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * PDF417 打印指令拼装
     */
    public static byte[] printPDF417(int col, int rows, int dx, int dy, int ecc, int opt, String data) {
        // Columns are clamped to 0..30, rows to 0..90, module width and row height to 2..8, and
        // error correction to 0..8; opt is sent unchanged.
        if (col < 0) col = 0;
        if (col > 30) col = 30;
        if (rows < 0) rows = 0;
        if (rows > 90) rows = 90;
        if (dx < 2) dx = 2;
        if (dx > 8) dx = 8;
        if (dy < 2) dy = 2;
        if (dy > 8) dy = 8;
        if (ecc < 0) ecc = 0;
        if (ecc > 8) ecc = 8;

        byte[] setCol = setPDF417Columns(col);
        byte[] setRows = setPDF417Rows(rows);
        byte[] setX = setPDF417ModuleWidth(dx);
        byte[] setY = setPDF417RowHeight(dy);
        // Mode 0x30 is passed together with the clamped ecc level.
        byte[] setEcc = setPDF417ErrorCorrection(0x30, ecc);
        byte[] setOpt = setPDF417Option(opt);
        byte[] bytes;
        try {
            // Null data stores zero bytes, giving a store command whose length field is just 3.
            bytes = (data == null) ? new byte[0] : data.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = new byte[0];
        }
        byte[] store = storePDF417Data(bytes);
        byte[] print = printPDF417();
        // All six settings precede the store and the print, so the printer has its parameters
        // before the data arrives.
        return concat(setCol, setRows, setX, setY, setEcc, setOpt, store, print);
    }

    /**
     * 打开钱箱: 编号为1时使用 m=1，否则 m=0，脉冲时间均为50
     */
    public static byte[] openCashDrawer(int nDrawerIndex) {
        // Only index 1 selects m 1; 0, 2 and -1 all select m 0.
        int m = nDrawerIndex == 1 ? 1 : 0;
        int t1 = 50;
        int t2 = 50;
        return openCashDrawer(m, t1, t2);
    }

    public static byte[] fullCutPaper() {
        return fullCut();
    }

    public static byte[] halfCutPaper() {
        return halfCut();
    }

    // ======================== Helpers & Aliases ========================
    /** 选择页模式(带单位与绝对位置) */
    public static byte[] beginPageMode(int unitX, int unitY, int x, int y, int width, int height, int direction) {
        // Commands go out in this order: movement units, ESC L to enter page mode, the print area,
        // the direction, then the position reset to (0,0).
        byte[] setUnits = setMovementUnits(unitX, unitY);
        byte[] selectPage = PrinterConstants.CMD_SELECT_PAGE_MODE; // ESC L
        byte[] setArea = setPrintAreaInPageMode(x, y, width, height);
        byte[] setDir = setPrintAreaDirection(direction);
        byte[] resetPos = setPrintPositionInPageMode(0, 0);
        return concat(setUnits, selectPage, setArea, setDir, resetPos);
    }



    // ======================== Basic Print Area/Direction ========================
    /**
     * 指定页模式打印区域
     * ESC W xL xH yL yH dxL dxH dyL dyH
     */
    public static byte[] setPrintAreaInPageMode(int x, int y, int dx, int dy) {
        // Every value is split into low then high byte with no clamp, so only the low 16 bits of
        // each are sent. 576 gives 0x40 0x02, and 1200 gives 0xB0 0x04.
        byte xL = (byte) (x & 0xFF), xH = (byte) ((x >> 8) & 0xFF);
        byte yL = (byte) (y & 0xFF), yH = (byte) ((y >> 8) & 0xFF);
        byte dxL = (byte) (dx & 0xFF), dxH = (byte) ((dx >> 8) & 0xFF);
        byte dyL = (byte) (dy & 0xFF), dyH = (byte) ((dy >> 8) & 0xFF);
        return new byte[]{0x1B, 0x57, xL, xH, yL, yH, dxL, dxH, dyL, dyH};
    }

    public static byte[] setPrintAreaDirection(int direction) {
        int d = direction;
        // Directions outside 0..3 fall back to 0.
        if (d < 0 || d > 3) d = 0;
        return new byte[]{0x1B, 0x54, (byte) d}; // ESC T n
    }

    // ======================== Small Helpers ========================
    private static byte[] concat(byte[]... parts) {
        // Works in two passes: the first sums lengths to size the output exactly, and the second
        // copies each part in argument order. Null parts are skipped in both passes, and no parts
        // gives an empty array.
        int total = 0;
        for (byte[] p : parts) if (p != null) total += p.length;
        byte[] out = new byte[total];
        int pos = 0;
        for (byte[] p : parts) {
            if (p == null) continue;
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    /**
     * 打印条形码: GS k type n data...（n 为数据长度）
     */
    public static byte[] printBarcodeB(int type, byte[] data) {
        // Layout is GS k type n data, with four header bytes before the data; n is the data length
        // truncated to one byte.
        byte[] cmd = new byte[4 + data.length];
        cmd[0] = 0x1D; // GS
        cmd[1] = 0x6B; // k
        cmd[2] = (byte) type;
        cmd[3] = (byte) data.length;
        System.arraycopy(data, 0, cmd, 4, data.length);
        return cmd;
    }

    // ================= Code128 规范化与估算 =================
    public static byte[] normalizeCode128Data(String data) {
        // Data that already starts with {A, {B or {C is left alone, and anything else gets {B in
        // front. So "ABC" becomes "{BABC", and null becomes "{B".
        String d = (data == null) ? "" : data;
        // 确保包含字符集前缀，默认为 {B
        if (!(d.startsWith("{A") || d.startsWith("{B") || d.startsWith("{C"))) {
            d = "{B" + d;
        }
        // Encoded with the platform default charset.
        return d.getBytes();
    }

    /**
     * 估算条码水平宽度(点) - 粗略估算，用于计算居中X
     * 注意：这是近似值
     */
    public static int estimateBarcodeWidthDots(int barcodeType, String data, int unitWidth) {
        int u = unitWidth;
        // Unit width is clamped to 2..6, so 1 counts as 2.
        if (u < 2) u = 2;
        if (u > 6) u = 6;
        String d = (data == null) ? "" : data;
        // 如果是Code128，剥离 {A/{B/{C 前缀用于估算
        String payload = d;
        // The prefix is stripped only for type 73, so that it does not count toward the length.
        if (barcodeType == PrinterConstants.BARCODE_TYPE_CODE128 && (d.startsWith("{A") || d.startsWith("{B") || d.startsWith("{C"))) {
            payload = d.substring(2);
        }
        int len = payload.length();
        int modules; // 估算模块数
        // Module counts by type: 65 and 67 are fixed at 95 and 68 at 67; 69 uses 13 per character
        // plus two; 70 uses 9 per character with a floor of two characters, plus 18; 73 and all
        // other types use 11 * (len + 2) + 13. For "{B1234" at type 73 and unit 3 this gives 79 *
        // 3 = 237 dots.
        switch (barcodeType) {
            case PrinterConstants.BARCODE_TYPE_UPC_A:
            case PrinterConstants.BARCODE_TYPE_EAN13:
                modules = 95;
                break;
            case PrinterConstants.BARCODE_TYPE_EAN8:
                modules = 67;
                break;
            case PrinterConstants.BARCODE_TYPE_CODE39:
                modules = 13 * (len + 2);
                break;
            case PrinterConstants.BARCODE_TYPE_ITF:
                modules = 9 * Math.max(len, 2) + 18; // 粗估
                break;
            case PrinterConstants.BARCODE_TYPE_CODE128:
                modules = 11 * (len + 2) + 13;
                break;
            default: // 默认按Code128处理
                modules = 11 * (len + 2) + 13;
                break;
        }
        return modules * u;
    }

    /**
     * 与条码同样规则，返回HRI字符串（Code128 去掉字符集前缀）
     */
    public static String barcodeHriText(int barcodeType, String data) {
        if (data == null) return "";
        // Same prefix rule as estimateBarcodeWidthDots: only type 73 loses a leading {A, {B or {C,
        // and null gives an empty string.
        if (barcodeType == PrinterConstants.BARCODE_TYPE_CODE128 && (data.startsWith("{A") || data.startsWith("{B") || data.startsWith("{C"))) {
            return data.substring(2);
        }
        return data;
    }

    // 条码主体：HRI位置、高度(1~255, 小于1按55)、模块宽度(2~6)与条码数据
    public static byte[] drawBarcodeInPageModeBody(int barcodeType, String data, int hriPosition,
                                                   int heightDots, int unitDots) {
        if (data == null) data = "";
        // Height below 1 becomes 55 and above 255 becomes 255, and unit width is clamped to 2..6;
        // hriPosition is passed unchanged.
        if (heightDots < 1) heightDots = 55;
        if (heightDots > 255) heightDots = 255;
        if (unitDots < 2) unitDots = 2;
        if (unitDots > 6) unitDots = 6;

        // Shares normalizeCode128Data with printBarcode, so both add {B in the same way.
        byte[] content = (barcodeType == PrinterConstants.BARCODE_TYPE_CODE128) ? normalizeCode128Data(data) : data.getBytes();
        byte[] setHri = setBarcodeHRIPosition(hriPosition);
        byte[] setH = setBarcodeHeight(heightDots);
        byte[] setW = setBarcodeWidth(unitDots);
        byte[] payload = printBarcodeB(barcodeType, content);
        return concat(setHri, setH, setW, payload);
    }

    /**
     * 页模式: 在指定位置打印一维码（Code128等）。
     * 若选择 barcodeType=73（Code128），将自动为数据确保前缀（默认{B）。
     *
     * @param xDots        绝对X（dots）
     * @param yDots        绝对Y（dots）
     * @param barcodeType  条形码类型
     * @param data         条形码数据（可不含{A/{B/{C）
     * @param hriPosition  HRI打印位置：0 不打印，1 上方，2 下方，3 上下
     * @param heightDots   条码高度（1~255）
     * @param moduleDots    条码模块宽度（2~6）
     */
    public static byte[] drawBarcodeInPageMode(int xDots, int yDots, int barcodeType, String data,
                                                          int hriPosition, int heightDots, int moduleDots) {
        // Position comes first, so the barcode starts at (xDots, yDots) after clamping to
        // 0..65535.
        byte[] position = setPrintPositionInPageMode(xDots, yDots);
        byte[] body = drawBarcodeInPageModeBody(barcodeType, data, hriPosition, heightDots, moduleDots);
        return concat(position, body);
    }

    // ======================== Alignment by computed X ========================
    /**
     * 估算 Code128 打印宽度，粗略：模块总数=11*(字符数+2)+13，用于居中估算。
     */
    public static int estimateCode128WidthDots(String data, int unitWidthDots) {
        String d = (data == null) ? "" : data;
        // Unlike estimateBarcodeWidthDots, no prefix is stripped. "{B12" counts as four
        // characters, giving (11*6+13)*2 = 158 dots at unit 2.
        int u = Math.max(2, Math.min(6, unitWidthDots));
        int modules = 11 * (d.length() + 2) + 13;
        return modules * u;
    }

    /**
     * 估算文本宽度（列宽×字符数）。
     */
    public static int estimateTextWidthDots(String text, int charWidthDots) {
        String t = (text == null) ? "" : text;
        // Counts Java chars, not printed cells, using at least 1 dot per char; "ABC" at 12 gives
        // 36.
        int cw = Math.max(1, charWidthDots);
        return t.length() * cw;
    }

}
