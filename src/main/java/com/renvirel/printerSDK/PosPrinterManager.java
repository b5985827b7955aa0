/*
 * Static helpers that turn each print, layout, cutting and status request into bytes and send them
 * over a caller-supplied PrinterConnection, reporting the outcome as a boolean, or as raw reply
 * bytes for a status request. PrinterCommands builds the command bytes and ImageUtils builds the
 * picture bytes. This class only checks inputs, calls the builder, writes the result and logs. It
 * keeps no state apart from the log tag, so every call stands alone and the caller owns the
 * connection and its lifetime. Bytes reach the printer in call order, so any mode a caller sets
 * has to be sent before the output it should affect. There are two styles: the logged wrappers
 * catch any exception and return false, while the short setter-style wrappers let exceptions from
 * the builder or from write reach the caller.
 */
package com.renvirel.printerSDK;

import android.graphics.Bitmap;
import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.utils.ImageUtils;

/**
 * POS 打印机管理类
 * 提供文本打印、图片打印等功能的封装
 */
public class PosPrinterManager {
    
    /**
     * Log tag used by every error and debug message below. It is the only field, so nothing is
     * kept per connection or between calls.
     */
    private static final String TAG = "PosPrinterManager";

    /**
     * 打印文本
     * 
     * @param connection 连接句柄
     * @param text 文本内容
     * @return 是否成功
     */
    public static boolean printText(PrinterConnection connection, String text) {
        // Every method opens with this guard. A null or disconnected connection fails at once,
        // before any bytes are built, so nothing is held back for a later connection.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        // Both null and "" are rejected, so an empty string returns false instead of sending a
        // command that carries no text.
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }
        
        try {
            // PrinterCommands.printText chooses the byte encoding of the text. The explicit UTF-8,
            // GBK, BIG5, Shift_JIS and EUC-KR variants below differ from this method only in which
            // builder they call.
            byte[] data = PrinterCommands.printText(text);
            // write reports success as a boolean. A false return and a thrown exception both end
            // as false here, but only the exception path logs a stack trace.
            boolean result = connection.write(data);
            if (result) {
                // The debug line contains the full text, so everything printed this way is also
                // copied into the device log.
                Log.d(TAG, "文本打印成功: " + text);
            } else {
                Log.e(TAG, "文本打印失败");
            }
            return result;
        } catch (Exception e) {
            // Catching Exception covers failures while building and while writing, so callers of
            // this method only ever see false, never an exception.
            Log.e(TAG, "文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印一行分列文本：左文本靠左、右文本靠右
     * 
     * @param connection 连接句柄
     * @param leftText 左侧文本
     * @param rightText 右侧文本
     * @param areaWidthDots 打印区域宽度（点）
     * @param charWidthDots 单个字符宽度（点）
     * @return 是否成功
     */
    public static boolean printTextLineLeftRight(PrinterConnection connection, String leftText, String rightText, int areaWidthDots, int charWidthDots) {
        // There is no check on leftText or rightText. Both go to PrinterCommands exactly as given,
        // so handling of null or empty strings is decided there.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            // Both widths are passed on unchanged. With the defaults from the overload below, 576
            // / 12 gives room for 48 character widths across the area.
            byte[] data = PrinterCommands.printTextLineLeftRight(leftText, rightText, areaWidthDots, charWidthDots);
            boolean result = connection.write(data);
            if (result) {
                // Both sides are logged with " | " between them. This separator appears only in
                // the log, not in the printed bytes.
                Log.d(TAG, "分列文本打印成功: " + leftText + " | " + rightText);
            } else {
                Log.e(TAG, "分列文本打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "分列文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印一行分列文本（默认：区域宽度 576，字符宽度 12）
     */
    public static boolean printTextLineLeftRight(PrinterConnection connection, String leftText, String rightText) {
        // Defaults are a 576-dot area and 12-dot characters, a ratio of 48. Callers with other
        // paper widths or fonts need the five-argument form.
        return printTextLineLeftRight(connection, leftText, rightText, PrinterConstants.PAPER_WIDTH_80MM, 12);
    }

    /**
     * 打印 NV 位图
     *
     * @param connection 打印机连接
     * @param nvNumber NV 位图序号
     * @param mode 打印模式
     * @return 是否成功
     */
    public static boolean printNvBitmap(PrinterConnection connection, int nvNumber, int mode) {
        // nvNumber and mode are not range-checked here. Any limits belong to
        // PrinterCommands.printNvBitmap and the printer.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            // The builder gets only the stored bitmap number and mode. No image data is sent, so
            // the bitmap has to be stored on the printer already.
            byte[] data = PrinterCommands.printNvBitmap(nvNumber, mode);
            boolean result = connection.write(data);
            if (result) {
                // Both parameters are logged, which makes it possible to tell a wrong bitmap
                // number from a failed write.
                Log.d(TAG, "NV位图打印成功: number=" + nvNumber + ", mode=" + mode);
            } else {
                Log.e(TAG, "NV位图打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "NV位图打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 以 UTF-8 编码打印文本
     * @param connection 连接句柄
     * @param text 文本
     * @return 是否成功
     */
    public static boolean printTextInUTF8(PrinterConnection connection, String text) {
        // Same guards and flow as printText. Only the builder called differs.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }
        try {
            // This method sends only what the builder returns. It adds no character-set command of
            // its own.
            byte[] data = PrinterCommands.printTextInUTF8(text);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "UTF-8文本打印成功: " + text);
            } else {
                Log.e(TAG, "UTF-8文本打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "UTF-8文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 以 GBK 编码打印文本
     */
    public static boolean printTextInGBK(PrinterConnection connection, String text) {
        // GBK variant with the same connection and empty-text guards as the other encodings.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }
        try {
            // PrinterCommands.printTextInGBK builds the bytes. The text is checked only for null
            // or empty, not for characters GBK cannot represent.
            byte[] data = PrinterCommands.printTextInGBK(text);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "GBK文本打印成功: " + text);
            } else {
                Log.e(TAG, "GBK文本打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "GBK文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 以 BIG5 编码打印文本（繁体中文）
     */
    public static boolean printTextInBIG5(PrinterConnection connection, String text) {
        // BIG5 variant with the same guards. Only the builder differs from the other encodings.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }
        try {
            // The builder decides how BIG5 bytes are produced. A failure there is caught below and
            // returns false.
            byte[] data = PrinterCommands.printTextInBIG5(text);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "BIG5文本打印成功: " + text);
            } else {
                Log.e(TAG, "BIG5文本打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "BIG5文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 以 Shift_JIS 编码打印文本（日文）
     */
    public static boolean printTextInShiftJIS(PrinterConnection connection, String text) {
        // Shift_JIS variant with the same guards as the other encoding methods.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }
        try {
            // The Shift_JIS bytes come from the builder. This method adds no mode or code-page
            // command before them.
            byte[] data = PrinterCommands.printTextInShiftJIS(text);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "Shift_JIS文本打印成功: " + text);
            } else {
                Log.e(TAG, "Shift_JIS文本打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Shift_JIS文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 以 EUC-KR 编码打印文本（韩文）
     */
    public static boolean printTextInEUCKR(PrinterConnection connection, String text) {
        // EUC-KR variant with the same guards as the other encoding methods.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }
        try {
            // The EUC-KR bytes come entirely from the builder. The result is written in a single
            // call.
            byte[] data = PrinterCommands.printTextInEUCKR(text);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "EUC-KR文本打印成功: " + text);
            } else {
                Log.e(TAG, "EUC-KR文本打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "EUC-KR文本打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印图片
     * 
     * @param connection 连接句柄
     * @param bitmap 图片
     * @return 是否成功
     */
    public static boolean printImage(PrinterConnection connection, Bitmap bitmap) {
        // Converts an in-memory Bitmap through ImageUtils, then writes the result in one call.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        // Only null is rejected. A bitmap of any size goes to ImageUtils, which does all scaling
        // and conversion.
        if (bitmap == null) {
            Log.e(TAG, "图片为空");
            return false;
        }
        
        try {
            // 将图片转换为打印机数据
            byte[] data = ImageUtils.bitmapToPrinterBytes(bitmap);
            // A null or zero-length result counts as a failed conversion and returns here, so an
            // empty write never reaches the connection.
            if (data == null || data.length == 0) {
                Log.e(TAG, "图片转换失败");
                return false;
            }
            
            // The whole converted image goes out in a single write, so a failure partway through
            // shows up only as false.
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "图片打印成功");
            } else {
                Log.e(TAG, "图片打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "图片打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 从本地文件打印光栅图像
     * @param connection 连接句柄
     * @param filePath 文件路径
     * @return 是否成功
     */
    public static boolean printRasterImageFromFile(PrinterConnection connection, String filePath) {
        // Defaults are target width 384 and target height 0. The next overload adds compression
        // mode 3, and all values are passed unchanged to ImageUtils.
        return printRasterImageFromFile(connection, filePath, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    /**
     * Keeps the caller's size and fills in compression mode 3 before delegating to the
     * five-argument form.
     */
    public static boolean printRasterImageFromFile(PrinterConnection connection, String filePath, int targetWidth, int targetHeight) {
        return printRasterImageFromFile(connection, filePath, targetWidth, targetHeight, PrinterConstants.RASTER_COMPRESSION_AUTO);
    }

    /**
     * All three file overloads end here. This is the only one that validates its input and writes.
     */
    public static boolean printRasterImageFromFile(PrinterConnection connection, String filePath, int targetWidth, int targetHeight, int compressionMode) {
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        // Because of trim(), a blank path such as "   " is rejected too, not only null or empty.
        if (filePath == null || filePath.trim().isEmpty()) {
            Log.e(TAG, "文件路径为空");
            return false;
        }
        try {
            // ImageUtils reads the file and builds the whole raster command from the size and
            // compression values. This method never opens the file itself.
            byte[] data = ImageUtils.printRasterImageFromFile(filePath, targetWidth, targetHeight, compressionMode);
            // Null or empty bytes mean the file could not be turned into raster data. The path is
            // logged so the failing file can be identified.
            if (data == null || data.length == 0) {
                Log.e(TAG, "图片文件转换失败: " + filePath);
                return false;
            }
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "图片文件打印成功: " + filePath);
            } else {
                Log.e(TAG, "图片文件打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "图片文件打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 从图片数据打印光栅图像
     * @param connection 连接句柄
     * @param imageData 图片数据（字节数组）
     * @return 是否成功
     */
    public static boolean printRasterImageFromData(PrinterConnection connection, byte[] imageData) {
        // Same defaults as the file variant: width 384 and height 0, then compression 3 is added
        // by the next overload.
        return printRasterImageFromData(connection, imageData, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    /**
     * Fills in compression mode 3 and delegates to the five-argument form, which does all the
     * checks.
     */
    public static boolean printRasterImageFromData(PrinterConnection connection, byte[] imageData, int targetWidth, int targetHeight) {
        return printRasterImageFromData(connection, imageData, targetWidth, targetHeight, PrinterConstants.RASTER_COMPRESSION_AUTO);
    }

    /**
     * All byte-array overloads end here. Validation, conversion and writing happen only in this
     * method.
     */
    public static boolean printRasterImageFromData(PrinterConnection connection, byte[] imageData, int targetWidth, int targetHeight, int compressionMode) {
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        // Null and empty arrays are refused before decoding. Other bytes go to ImageUtils as
        // given, so they must be in a format ImageUtils can decode.
        if (imageData == null || imageData.length == 0) {
            Log.e(TAG, "图片数据为空");
            return false;
        }
        try {
            // ImageUtils decodes the encoded image and builds the raster command. imageData is the
            // source picture, not printer commands.
            byte[] data = ImageUtils.printRasterImageFromData(imageData, targetWidth, targetHeight, compressionMode);
            // An empty result stops here, the same way as for files and bitmaps.
            if (data == null || data.length == 0) {
                Log.e(TAG, "图片数据转换失败");
                return false;
            }
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "图片数据打印成功");
            } else {
                Log.e(TAG, "图片数据打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "图片数据打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 从像素数据打印光栅图像
     * @param connection 连接句柄
     * @param pixels 像素数组
     * @param width 宽度
     * @param height 高度
     * @return 是否成功
     */
    public static boolean printRasterImageFromPixels(PrinterConnection connection, int[] pixels, int width, int height) {
        // Same defaults as the other raster helpers: 384 wide, height 0, then compression 3.
        return printRasterImageFromPixels(connection, pixels, width, height, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    /**
     * Adds compression mode 3 and delegates to the seven-argument form.
     */
    public static boolean printRasterImageFromPixels(PrinterConnection connection, int[] pixels, int width, int height, int targetWidth, int targetHeight) {
        return printRasterImageFromPixels(connection, pixels, width, height, targetWidth, targetHeight, PrinterConstants.RASTER_COMPRESSION_AUTO);
    }

    /**
     * All pixel overloads end here. This method alone checks the input and writes.
     */
    public static boolean printRasterImageFromPixels(PrinterConnection connection, int[] pixels, int width, int height, int targetWidth, int targetHeight, int compressionMode) {
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        // Only null or empty arrays are rejected. width and height are not compared with
        // pixels.length here and go to ImageUtils unchecked.
        if (pixels == null || pixels.length == 0) {
            Log.e(TAG, "像素数据为空");
            return false;
        }
        try {
            // The source dimensions and the target dimensions are passed separately, so ImageUtils
            // can resize from width x height to the target size.
            byte[] data = ImageUtils.printRasterImageFromPixels(pixels, width, height, targetWidth, targetHeight, compressionMode);
            if (data == null || data.length == 0) {
                Log.e(TAG, "像素数据转换失败");
                return false;
            }
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "像素数据打印成功");
            } else {
                Log.e(TAG, "像素数据打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "像素数据打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印条形码
     * 
     * @param connection 连接句柄
     * @param type 条码类型
     * @param data 条码数据
     * @param hriPos HRI位置
     * @param height 条码高度
     * @param width 条码宽度
     * @return 是否成功
     */
    public static boolean printBarcode(PrinterConnection connection, int type, String data, 
                                     int hriPos, int height, int width) {
        // Builds and sends a barcode in one write.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        // Only the content is checked. type, hriPos, height and width reach
        // PrinterCommands.printBarcode without validation.
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "条形码数据为空");
            return false;
        }
        
        try {
            // Named printerData because data already holds the barcode content.
            byte[] printerData = PrinterCommands.printBarcode(type, data, hriPos, height, width);
            boolean result = connection.write(printerData);
            if (result) {
                // The barcode content is logged in full at debug level.
                Log.d(TAG, "条形码打印成功: " + data);
            } else {
                Log.e(TAG, "条形码打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "条形码打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印标准二维码
     * 
     * @param connection 连接句柄
     * @param content 二维码内容
     * @param moduleSize 模块大小
     * @param align 对齐方式
     * @param errorLevel 纠错级别
     * @return 是否成功
     */
    public static boolean printQRCodeStandard(PrinterConnection connection, String content, 
                                              int moduleSize, int align, int errorLevel) {
        // Prints one QR code. Size, alignment and error level are all handled by the builder.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        // Null or empty content is refused. moduleSize, align and errorLevel are passed on
        // unchecked.
        if (content == null || content.isEmpty()) {
            Log.e(TAG, "二维码内容为空");
            return false;
        }
        
        try {
            // A single builder call produces the whole QR command, so there is no separate
            // store-then-print step here.
            byte[] data = PrinterCommands.printQRCodeStandard(content, moduleSize, align, errorLevel);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "二维码打印成功: " + content);
            } else {
                Log.e(TAG, "二维码打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "二维码打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印双二维码
     * 
     * @param connection 连接句柄
     * @param n 二维码参数 n
     * @param qr1Pos 第1个二维码位置
     * @param qr1Data 第1个二维码内容
     * @param qr1Ecc 第1个二维码纠错级别
     * @param qr1Ver 第1个二维码版本
     * @param qr2Pos 第2个二维码位置
     * @param qr2Data 第2个二维码内容
     * @param qr2Ecc 第2个二维码纠错级别
     * @param qr2Ver 第2个二维码版本
     * @return 是否成功
     */
    public static boolean printDoubleQRCode(PrinterConnection connection, int n, 
                                          int qr1Pos, String qr1Data, int qr1Ecc, int qr1Ver,
                                          int qr2Pos, String qr2Data, int qr2Ecc, int qr2Ver) {
        // Unlike the single QR method, this one checks neither qr1Data nor qr2Data. All nine
        // values go to the builder as given.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            // Both codes go into one byte array and one write, so either both are sent or the call
            // returns false.
            byte[] data = PrinterCommands.printDoubleQRCode(n, qr1Pos, qr1Data, qr1Ecc, qr1Ver, 
                                                           qr2Pos, qr2Data, qr2Ecc, qr2Ver);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "双二维码打印成功");
            } else {
                Log.e(TAG, "双二维码打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "双二维码打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印 PDF417 条码
     * 
     * @param connection 连接句柄
     * @param columns 列数
     * @param rows 行数
     * @param moduleWidth 基本单位宽
     * @param rowHeight 行高
     * @param errorCorrectionLevel 纠错等级
     * @param option 选项
     * @param data 条码内容
     * @return 是否成功
     */
    public static boolean printPDF417(PrinterConnection connection, int columns, int rows, 
                                    int moduleWidth, int rowHeight, int errorCorrectionLevel, int option, 
                                    String data) {
        // Wraps a PDF417 print in the usual guard, build, write and log steps.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        // Only the content is checked. columns, rows, moduleWidth, rowHeight, errorCorrectionLevel
        // and option are passed unchecked.
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "PDF417数据为空");
            return false;
        }
        
        try {
            // Named cmd because data holds the barcode content.
            byte[] cmd = PrinterCommands.printPDF417(columns, rows, moduleWidth, 
                                                     rowHeight, errorCorrectionLevel, option, data);
            boolean result = connection.write(cmd);
            if (result) {
                Log.d(TAG, "PDF417打印成功: " + data);
            } else {
                Log.e(TAG, "PDF417打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "PDF417打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打开钱箱
     * 
     * @param connection 连接句柄
     * @param index 钱箱索引
     * @return 是否成功
     */
    public static boolean openCashDrawer(PrinterConnection connection, int index) {
        // index goes straight to the builder. A true result only means the command was written,
        // not that a drawer actually opened.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            // The returned bytes are sent unchanged. A bad index fails only if the builder throws,
            // and that is caught below.
            byte[] data = PrinterCommands.openCashDrawer(index);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "钱箱打开成功: 索引=" + index);
            } else {
                Log.e(TAG, "钱箱打开失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "钱箱打开异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 进纸并半切纸
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean feedAndHalfCutPaper(PrinterConnection connection) {
        // Feed and half cut come from one builder call, so both steps are sent in a single write.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            byte[] data = PrinterCommands.feedAndHalfCutPaper();
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "进纸并半切成功");
            } else {
                Log.e(TAG, "进纸并半切失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "进纸并半切异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 全切纸
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean fullCutPaper(PrinterConnection connection) {
        // Logged full-cut wrapper. cut further down uses a different builder and does no logging.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            byte[] data = PrinterCommands.fullCutPaper();
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "全切纸成功");
            } else {
                Log.e(TAG, "全切纸失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "全切纸异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 半切纸
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean halfCutPaper(PrinterConnection connection) {
        // Logged half-cut wrapper. It sends no feed first, unlike feedAndHalfCutPaper.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            byte[] data = PrinterCommands.halfCutPaper();
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "半切纸成功");
            } else {
                Log.e(TAG, "半切纸失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "半切纸异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印并进纸 n 行
     * 
     * @param connection 连接句柄
     * @param lines 进纸行数
     * @return 是否成功
     */
    public static boolean printAndFeedLines(PrinterConnection connection, int lines) {
        // lines is passed unchecked. Whether 0 or a negative count is allowed depends on the
        // builder.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            byte[] data = PrinterCommands.printAndFeedLines(lines);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "打印并进纸成功: " + lines + " 行");
            } else {
                Log.e(TAG, "打印并进纸失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "打印并进纸异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 反向进纸
     * 
     * @param connection 连接句柄
     * @param lines 行数
     * @return 是否成功
     */
    public static boolean reverseFeed(PrinterConnection connection, int lines) {
        // Short wrapper with no logging and no try/catch, so a false result is silent and an
        // exception from the builder or from write reaches the caller.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.reverseFeed(lines));
    }

    /**
     * 水平制表
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean horizontalTab(PrinterConnection connection) {
        // Sends a single tab step. Where it lands depends on tab stops set earlier, for example
        // with setTabPositions.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.horizontalTab());
    }

    /**
     * 设置制表位
     * 
     * @param connection 连接句柄
     * @param positions 制表位位置
     * @return 是否成功
     */
    public static boolean setTabPositions(PrinterConnection connection, int[] positions) {
        // positions goes to the builder as given, including null or an empty array.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setTabPositions(positions));
    }

    /**
     * 打印并进点
     * 
     * @param connection 连接句柄
     * @param dots 进纸点数
     * @return 是否成功
     */
    public static boolean printAndFeedDots(PrinterConnection connection, int dots) {
        // Feeds by dots instead of lines. dots is logged so feed amounts can be traced.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            byte[] data = PrinterCommands.printAndFeedDots(dots);
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "打印并进点成功: " + dots + " 点");
            } else {
                Log.e(TAG, "打印并进点失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "打印并进点异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 蜂鸣器，默认次数 1，时长 100
     */
    public static boolean beep(PrinterConnection connection) {
        // Defaults are 1 beep with on-time 100, passed unchanged to the two-argument form.
        return beep(connection, PrinterConstants.BEEP_DEFAULT_COUNT, PrinterConstants.BEEP_DEFAULT_DURATION);
    }

    /**
     * 蜂鸣器，指定次数和时长
     */
    public static boolean beep(PrinterConnection connection, int beepNumber, int onTime) {
        // Logged beep wrapper. beepNumber and onTime are not range-checked here.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        try {
            // The beep count and on-time are built into one command. Repeats are done by the
            // printer, not by a loop here.
            byte[] data = PrinterCommands.beep(beepNumber, onTime);
            boolean ok = connection.write(data);
            if (ok) {
                Log.d(TAG, "蜂鸣器成功: 次数=" + beepNumber + ", 时长=" + onTime);
            } else {
                Log.e(TAG, "蜂鸣器失败");
            }
            return ok;
        } catch (Exception e) {
            Log.e(TAG, "蜂鸣器异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 发送自检指令 GS ( A
     */
    public static boolean sendSelfTest(PrinterConnection connection) {
        // Writes the fixed bytes from PrinterConstants directly, without going through
        // PrinterCommands.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        try {
            boolean result = connection.write(PrinterConstants.CMD_SELF_TEST);
            if (result) {
                Log.d(TAG, "自检命令发送成功 (GS ( A)");
            } else {
                Log.e(TAG, "自检命令发送失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "自检命令发送异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 发送自定义命令
     * 
     * @param connection 连接句柄
     * @param data 命令数据
     * @return 是否成功
     */
    public static boolean sendCommand(PrinterConnection connection, byte[] data) {
        // Raw passthrough with no content check beyond null and empty. The caller is responsible
        // for a well-formed command.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        if (data == null || data.length == 0) {
            Log.e(TAG, "命令为空");
            return false;
        }
        
        try {
            // The array is written exactly as given, with nothing added before or after it.
            boolean result = connection.write(data);
            if (result) {
                Log.d(TAG, "自定义命令发送成功");
            } else {
                Log.e(TAG, "自定义命令发送失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "自定义命令发送异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 设置单字节模式
     */
    public static boolean setSingleByteMode(PrinterConnection connection) {
        // Unlike the print methods, success is not logged here, only exceptions.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        try {
            byte[] data = PrinterCommands.setSingleByteMode();
            return connection.write(data);
        } catch (Exception e) {
            Log.e(TAG, "设置单字节模式异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 设置字符集
     */
    public static boolean setCharacterSet(PrinterConnection connection, int charset) {
        // charset is passed unchecked. The write result is returned without logging.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        try {
            byte[] data = PrinterCommands.setCharacterSet(charset);
            return connection.write(data);
        } catch (Exception e) {
            Log.e(TAG, "设置字符集异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 设置文本缩放
     */
    public static boolean setTextScale(PrinterConnection connection, int widthScale, int heightScale) {
        // Both scale factors reach the builder unchecked. A later print reflects them only if this
        // write succeeds.
        if (connection == null || !connection.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        try {
            byte[] data = PrinterCommands.setTextScale(widthScale, heightScale);
            return connection.write(data);
        } catch (Exception e) {
            Log.e(TAG, "设置文本缩放异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 设置码页（字符表）
     */
    public static boolean setCharacterCodepage(PrinterConnection connection, int codepage) {
        // One-line form of the short wrapper. There is no log, and exceptions are not caught.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setCharacterCodepage(codepage));
    }

    /**
     * 设置中文模式
     */
    public static boolean setChineseMode(PrinterConnection connection) {
        // Sends the builder's Chinese-mode bytes with no logging or exception handling.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setChineseMode());
    }

    /**
     * 设置中文双倍大小
     */
    public static boolean setChineseDoubleSize(PrinterConnection connection, boolean doubleSize) {
        // Boolean overload that maps on and off through the builder's boolean form.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setChineseDoubleSize(doubleSize));
    }

    /**
     * 设置中文双倍大小
     */
    public static boolean setChineseDoubleSize(PrinterConnection connection, int n) {
        // int overload for callers that pass the raw value n. It is forwarded unchanged.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setChineseDoubleSize(n));
    }

    /**
     * 设置汉字双字节编码
     */
    public static boolean setDoubleByteEncoding(PrinterConnection connection, int encoding) {
        // encoding is forwarded to the builder unchanged. An exception reaches the caller.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setDoubleByteEncoding(encoding));
    }

    /**
     * 设置条码识别码字体类型
     */
    public static boolean setBarcodeReadableTextFontType(PrinterConnection connection, int fontType) {
        // fontType is forwarded unchanged. This wrapper does no logging.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setBarcodeReadableTextFontType(fontType));
    }

    /**
     * 设置条码识别字符打印位置
     */
    public static boolean setBarcodeReadableTextPosition(PrinterConnection connection, int position) {
        // Short-form counterpart of setBarcodeHRIPosition further down, but it calls a different
        // builder method.
        if (connection == null || !connection.isConnected()) return false;
        return connection.write(PrinterCommands.setBarcodeReadableTextPosition(position));
    }

    /**
     * 初始化打印机
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean initPrinter(PrinterConnection connection) {
        // Sends the builder's init bytes. There is no logging and no try/catch.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.init());
    }

    /**
     * 重置打印机
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean resetPrinter(PrinterConnection connection) {
        // Uses PrinterCommands.resetPrinter, a separate builder from init.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.resetPrinter());
    }

    /**
     * 设置文本对齐方式
     * 
     * @param connection 连接句柄
     * @param alignment 对齐方式
     * @return 是否成功
     */
    public static boolean setAlignment(PrinterConnection connection, int alignment) {
        // alignment is forwarded unchecked and applies to what is sent after it.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setAlignment(alignment));
    }

    /**
     * 设置行间距
     * 
     * @param connection 连接句柄
     * @param spacing 行间距值
     * @return 是否成功
     */
    public static boolean setLineSpacing(PrinterConnection connection, int spacing) {
        // spacing reaches the builder unchanged. Any range rule is enforced there or not at all.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setLineSpacing(spacing));
    }

    /**
     * 设置字符间距
     * 
     * @param connection 连接句柄
     * @param spacing 字符间距值
     * @return 是否成功
     */
    public static boolean setCharSpacing(PrinterConnection connection, int spacing) {
        // Character spacing is sent as one write. Its effect on the printout depends on the
        // printer.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setCharSpacing(spacing));
    }

    /**
     * 设置文本加粗
     * 
     * @param connection 连接句柄
     * @param bold 是否加粗
     * @return 是否成功
     */
    public static boolean setTextBold(PrinterConnection connection, boolean bold) {
        // true and false both go to the builder, so this method can switch bold on or off.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setTextBold(bold));
    }

    /**
     * 设置文本下划线
     * 
     * @param connection 连接句柄
     * @param underlineType 下划线类型
     * @return 是否成功
     */
    public static boolean setTextUnderline(PrinterConnection connection, int underlineType) {
        // underlineType is forwarded without a range check.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setTextUnderline(underlineType));
    }

    /**
     * 设置反白文本
     * 
     * @param connection 连接句柄
     * @param reverse 是否反白
     * @return 是否成功
     */
    public static boolean setReverse(PrinterConnection connection, boolean reverse) {
        // The boolean turns reverse printing on or off through one builder call.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setReverse(reverse));
    }

    /**
     * 设置打印模式
     * 
     * @param connection 连接句柄
     * @param mode 打印模式
     * @return 是否成功
     */
    public static boolean setPrintMode(PrinterConnection connection, int mode) {
        // mode is sent as given. Any bit layout is defined by the builder, not here.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setPrintMode(mode));
    }

    /**
     * 设置ASCII文本字体类型
     * 
     * @param connection 连接句柄
     * @param fontType 字体类型
     * @return 是否成功
     */
    public static boolean setAsciiTextFontType(PrinterConnection connection, int fontType) {
        // fontType is forwarded unchanged to the ASCII font builder.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setAsciiTextFontType(fontType));
    }

    /**
     * 设置文本上下颠倒打印
     * 
     * @param connection 连接句柄
     * @param upsideDown 是否上下颠倒
     * @return 是否成功
     */
    public static boolean setTextUpsideDown(PrinterConnection connection, boolean upsideDown) {
        // Same short pattern. The boolean selects on or off for upside-down printing.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setTextUpsideDown(upsideDown));
    }

    /**
     * 设置字符旋转
     * 
     * @param connection 连接句柄
     * @param rotate 是否旋转
     * @return 是否成功
     */
    public static boolean setTextRotate(PrinterConnection connection, boolean rotate) {
        // rotate is forwarded as a boolean. Rotation angles beyond on and off cannot be chosen
        // here.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setTextRotate(rotate));
    }

    /**
     * 设置行高
     * 
     * @param connection 连接句柄
     * @param height 行高值
     * @return 是否成功
     */
    public static boolean setTextLineHeight(PrinterConnection connection, int height) {
        // height is forwarded unchecked to PrinterCommands.setTextLineHeight.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setTextLineHeight(height));
    }

    /**
     * 设置ASCII字符右间距
     * 
     * @param connection 连接句柄
     * @param spacing 右间距值
     * @return 是否成功
     */
    public static boolean setAsciiTextCharRightSpacing(PrinterConnection connection, int spacing) {
        // spacing applies to ASCII characters only. The Kanji variant below takes left and right
        // values separately.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setAsciiTextCharRightSpacing(spacing));
    }

    /**
     * 设置汉字字符间距
     * 
     * @param connection 连接句柄
     * @param leftSpacing 左间距
     * @param rightSpacing 右间距
     * @return 是否成功
     */
    public static boolean setKanjiTextCharSpacing(PrinterConnection connection, int leftSpacing, int rightSpacing) {
        // Both spacing values go into one command and one write.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setKanjiTextCharSpacing(leftSpacing, rightSpacing));
    }

    /**
     * 设置打印位置
     * 
     * @param connection 连接句柄
     * @param position 位置设置
     * @return 是否成功
     */
    public static boolean setPrintPosition(PrinterConnection connection, int position) {
        // position is forwarded to the builder with no check.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setPrintPosition(position));
    }

    /**
     * 设置打印区域左边距
     * 
     * @param connection 连接句柄
     * @param margin 左边距值
     * @return 是否成功
     */
    public static boolean setPrintAreaLeftMargin(PrinterConnection connection, int margin) {
        // The margin reaches the builder unchanged. No validation happens here.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setPrintAreaLeftMargin(margin));
    }

    /**
     * 设置打印区域宽度
     * 
     * @param connection 连接句柄
     * @param width 宽度值
     * @return 是否成功
     */
    public static boolean setPrintAreaWidth(PrinterConnection connection, int width) {
        // width is forwarded unchecked. Nothing here compares it with the 576 or 384 defaults used
        // by other methods.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setPrintAreaWidth(width));
    }

    /**
     * 设置水平方向绝对打印位置
     * 
     * @param connection 连接句柄
     * @param position 位置值
     * @return 是否成功
     */
    public static boolean setHorizontalAbsolutePrintPosition(PrinterConnection connection, int position) {
        // Absolute position is sent as given. A negative value is not rejected here.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setHorizontalAbsolutePrintPosition(position));
    }

    /**
     * 设置水平方向相对打印位置
     * 
     * @param connection 连接句柄
     * @param offset 偏移值
     * @return 是否成功
     */
    public static boolean setHorizontalRelativePrintPosition(PrinterConnection connection, int offset) {
        // offset may be positive or negative here, since there is no check. The builder decides
        // how it is encoded.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setHorizontalRelativePrintPosition(offset));
    }

    /**
     * 设置垂直方向绝对打印位置
     * 
     * @param connection 连接句柄
     * @param position 位置值
     * @return 是否成功
     */
    public static boolean setVerticalAbsolutePrintPosition(PrinterConnection connection, int position) {
        // Vertical absolute position is forwarded unchanged in a single write.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setVerticalAbsolutePrintPosition(position));
    }

    /**
     * 设置垂直方向相对打印位置
     * 
     * @param connection 连接句柄
     * @param offset 偏移值
     * @return 是否成功
     */
    public static boolean setVerticalRelativePrintPosition(PrinterConnection connection, int offset) {
        // Vertical relative offset goes to the builder with no range check.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setVerticalRelativePrintPosition(offset));
    }

    /**
     * 设置条形码识别字符位置
     * 
     * @param connection 连接句柄
     * @param position 位置设置
     * @return 是否成功
     */
    public static boolean setBarcodeHRIPosition(PrinterConnection connection, int position) {
        // Short-form HRI position setter. It uses a different builder method from
        // setBarcodeReadableTextPosition above.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setBarcodeHRIPosition(position));
    }

    /**
     * 设置条形码高度
     * 
     * @param connection 连接句柄
     * @param height 高度值
     * @return 是否成功
     */
    public static boolean setBarcodeHeight(PrinterConnection connection, int height) {
        // height is forwarded unchecked. printBarcode also takes its own height argument.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setBarcodeHeight(height));
    }

    /**
     * 设置条形码宽度
     * 
     * @param connection 连接句柄
     * @param width 宽度值
     * @return 是否成功
     */
    public static boolean setBarcodeWidth(PrinterConnection connection, int width) {
        // width is forwarded unchecked and applies to barcodes sent afterwards.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.setBarcodeWidth(width));
    }

    /**
     * 指令方式打印水平线
     * 
     * @param connection 连接句柄
     * @param start 起始位置
     * @param end 结束位置
     * @return 是否成功
     */
    public static boolean printHorizontalLine(PrinterConnection connection, int start, int end) {
        // start and end are passed unchecked, so an order such as start > end is left to the
        // builder.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        byte[] data = PrinterCommands.printHorizontalLine(start, end);
        // Unlike the other short wrappers, a null or empty build result is caught and returns
        // false before write.
        if (data == null || data.length == 0) {
            return false;
        }
        return connection.write(data);
    }

    /**
     * 指令方式打印水平线（固定指令）
     *
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean fixedHorizontalLine(PrinterConnection connection) {
        // Sends the builder's fixed line command. Unlike printHorizontalLine, it takes no start or
        // end.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.fixedHorizontalLineCmd());
    }

    /**
     * 换行
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean feedLine(PrinterConnection connection) {
        // Advances one line with the builder's bytes. No logging.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.feedLine());
    }

    /**
     * 进纸
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean feedPaper(PrinterConnection connection) {
        // Feeds with the builder's fixed command and takes no amount, unlike printAndFeedLines and
        // printAndFeedDots.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.feedPaper());
    }

    /**
     * 切纸
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean cut(PrinterConnection connection) {
        // Uses PrinterCommands.cut, which is separate from fullCutPaper and halfCutPaper, and does
        // no logging.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.cut());
    }

    /**
     * 清除缓冲区
     * 
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean clearBuffer(PrinterConnection connection) {
        // Sends the builder's buffer-clear bytes. This is separate from connection.clearInput,
        // which transmitStatus uses on the receiving side.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.clearBuffer());
    }

    /**
     * 取消打印
     *
     * @param connection 连接句柄
     * @return 是否成功
     */
    public static boolean cancelPrintCmd(PrinterConnection connection) {
        // Sends the cancel command in one write and returns the write result directly.
        if (connection == null || !connection.isConnected()) {
            return false;
        }
        return connection.write(PrinterCommands.cancelPrint());
    }

    /**
     * 发送实时请求指令并等待回复
     * @param connection 连接句柄
     * @param nStatus 指令类型参数
     * @param timeoutMillis 超时时间，单位ms
     * @return 回复的原始字节数组，失败返回null
     */
    public static byte[] transmitStatus(PrinterConnection connection, int nStatus, int timeoutMillis) {
        // Failure here is null rather than false, so callers must check for null before using the
        // reply.
        if (connection == null || !connection.isConnected()) {
            return null;
        }
        // 清空输入缓冲区，确保读取的是新数据
        connection.clearInput();
        // nStatus selects the status request and reaches the builder unchecked.
        byte[] cmd = PrinterCommands.transmitStatus(nStatus);
        // If the write fails, the method returns null without reading, so no timeout wait happens.
        if (!connection.write(cmd)) {
            return null;
        }
        // Any non-positive value falls back to 3000 ms. For example 0 or -5 gives 3000, while 500
        // stays 500.
        int timeout = timeoutMillis > 0 ? timeoutMillis : 3000; // 默认3秒
        // The reply is returned as raw bytes for the caller to interpret. What comes back after a
        // timeout is decided by PrinterConnection.read.
        return connection.read(timeout);
    }
}
