/*
 * Sends label-mode commands to a connected printer through a set of static wrappers. Each wrapper
 * checks that the handle is present and connected, builds one command byte array with JPLCommands,
 * sends it in a single PrinterConnection.write call, and returns that call's boolean. The class
 * keeps no page or mode state and enforces no call order, so the printer gets bytes in exactly the
 * order the caller invokes enable, page begin, the draw calls and page print. The image methods
 * first run ImageUtils (file to bytes, bytes to pixels, pixels to raster) and then send a bitmap
 * command. Enable, disable and page begin throw on failure; every other method logs and returns
 * false.
 */
package com.renvirel.printerSDK;

import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.utils.ImageUtils;

/**
 * Holds only static methods and a log tag, so every call depends solely on its arguments and the
 * handle passed in.
 */
public class LabelModeManager {
    private static final String TAG = "LabelModeManager";

    /**
     * 启用标签模式
     *
     * @param handle PrinterConnection连接句柄
     * @return true-成功, false-失败
     * @throws Exception 操作异常
     */
    public static boolean Label_EnableLabelMode(PrinterConnection handle) throws Exception {
        // The connection check comes before any command is built, so a null or disconnected handle
        // returns false here and never reaches the throwing path below, despite the throws clause.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            byte[] cmd = JPLCommands.enableLabelMode();
            // The write result is returned unchanged; this method only logs it, so callers must
            // check the boolean themselves.
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "启用标签模式成功");
            } else {
                Log.e(TAG, "启用标签模式失败");
            }
            return result;
        } catch (Exception e) {
            // The original exception and its stack are logged here, because the rethrown Exception
            // below carries only the message text and not the cause.
            Log.e(TAG, "启用标签模式异常: " + e.getMessage(), e);
            // Unlike most methods in this class, enable, disable and page begin rethrow instead of
            // returning false, so callers need both a try block and a check of the returned
            // boolean.
            throw new Exception("启用标签模式失败: " + e.getMessage());
        }
    }

    /**
     * 禁用标签模式
     *
     * @param handle PrinterConnection连接句柄
     * @return true-成功, false-失败
     * @throws Exception 操作异常
     */
    public static boolean Label_DisableLabelMode(PrinterConnection handle) throws Exception {
        // Mirrors the enable method: a missing or disconnected handle gives false, while a failure
        // inside the write is logged and rethrown.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            byte[] cmd = JPLCommands.disableLabelMode();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "禁用标签模式成功");
            } else {
                Log.e(TAG, "禁用标签模式失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "禁用标签模式异常: " + e.getMessage(), e);
            // Rethrows with only the message text, just as the enable method does.
            throw new Exception("禁用标签模式失败: " + e.getMessage());
        }
    }

    /**
     * 标签页开始
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        x坐标 (0-575)
     * @param y        y坐标 (0-1199)
     * @param width    打印页宽度 (1-576)
     * @param height   打印页高度 (1-1200)
     * @param rotation 旋转角度 (0或1)
     * @return true-成功, false-失败
     * @throws Exception 操作异常
     */
    public static boolean Label_PageBegin(PrinterConnection handle, int x, int y, int width, int height, int rotation) throws Exception {
        // The connection is checked before the range checks, so a disconnected handle with bad
        // arguments returns false instead of throwing IllegalArgumentException.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // 参数范围校验
        if (x < 0 || x > 575) {
            // The range checks sit outside the try, so their IllegalArgumentException reaches the
            // caller directly and is not wrapped into the generic Exception below.
            throw new IllegalArgumentException("x坐标超出范围(0~575): " + x);
        }
        if (y < 0 || y > 1199) {
            throw new IllegalArgumentException("y坐标超出范围(0~1199): " + y);
        }
        // Width is checked alone first; the combined check with x comes after, because each value
        // can be in range while their sum is not.
        if (width < 1 || width > 576) {
            throw new IllegalArgumentException("页宽超出范围(1~576): " + width);
        }
        if (height < 1 || height > 1200) {
            throw new IllegalArgumentException("页高超出范围(1~1200): " + height);
        }

        // 检查x+width是否超出页面宽度
        if (x + width > 576) {
            // Catches a page that starts inside the width but runs past it: x=500 and width=100
            // each pass alone, but the sum is 600, which is over 576. x=0 with width=576 gives
            // exactly 576 and passes. y and height are only checked one at a time.
            throw new IllegalArgumentException("x+width超出页面宽度限制: " + (x + width));
        }

        // 旋转角度校验（0和1为有效值）
        if (rotation != 0 && rotation != 1) {
            // Any rotation other than 0 or 1 is rejected here, before a command is built.
            throw new IllegalArgumentException("旋转角度无效(0或1): " + rotation);
        }

        try {
            // Only values that passed every check above reach pageBegin, so the command always
            // carries in-range coordinates and sizes.
            byte[] cmd = JPLCommands.pageBegin(x, y, width, height, rotation);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签页开始成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", rotation=" + rotation);
            } else {
                Log.e(TAG, "标签页开始失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签页开始异常: " + e.getMessage(), e);
            // Wraps any failure from building or sending the command, keeping only its message,
            // like the enable and disable methods.
            throw new Exception("标签页开始失败: " + e.getMessage());
        }
    }

    /**
     * 回退纸张到打印位置
     *
     * @param handle PrinterConnection连接句柄
     * @return true-成功, false-失败
     */
    public static boolean Label_BackPaperToPrintPosition(PrinterConnection handle) {
        // From this method on, every wrapper catches its own exceptions and returns false, so
        // nothing here is declared to throw.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            byte[] cmd = JPLCommands.backPaperToPrintPosition();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "回退纸张到打印位置成功");
            } else {
                Log.e(TAG, "回退纸张到打印位置失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "回退纸张到打印位置异常: " + e.getMessage(), e);
            // A failure to build or send the command is turned into false, so the caller sees the
            // same result as a failed write.
            return false;
        }
    }

    /**
     * 标签页打印（单份）
     *
     * @param handle PrinterConnection连接句柄
     * @return true-成功, false-失败
     */
    public static boolean Label_PagePrint(PrinterConnection handle) {
        // Delegates with a count of 1, which makes the overload below pick the no-argument
        // pagePrint command.
        return Label_PagePrint(handle, 1);
    }

    /**
     * 标签页打印（多份）
     *
     * @param handle    PrinterConnection连接句柄
     * @param printNum  打印份数
     * @return true-成功, false-失败
     */
    public static boolean Label_PagePrint(PrinterConnection handle, int printNum) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Picks the command by count: printNum=1 sends pagePrint(), and printNum=3 sends
            // pagePrint(3). Zero or negative counts are not checked here and go to pagePrint(int)
            // as they are.
            byte[] cmd = printNum == 1 ? JPLCommands.pagePrint() : JPLCommands.pagePrint(printNum);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签页打印成功: 份数=" + printNum);
            } else {
                Log.e(TAG, "标签页打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签页打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 标签文本打印
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        文本的x坐标
     * @param y        文本的y坐标
     * @param text     文本的内容
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawText(PrinterConnection handle, int x, int y, String text) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // Null or empty text returns false without writing anything. A caller cannot tell this
        // from a disconnected printer except through the log.
        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // Coordinates are not range-checked here, unlike in page begin; any int goes to
            // drawText.
            byte[] cmd = JPLCommands.drawText(x, y, text);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签文本绘制成功: x=" + x + ", y=" + y + ", text=" + text);
            } else {
                Log.e(TAG, "标签文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 标签文本打印（可配置字体大小和字体型号）
     *
     * @param handle      PrinterConnection连接句柄
     * @param x           文本的x坐标
     * @param y           文本的y坐标
     * @param fontHeight  字体行高
     * @param fontType    字体类型
     * @param text        文本的内容
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawText(PrinterConnection handle, int x, int y, int fontHeight, int fontType, String text) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (text == null || text.isEmpty()) {
            // Same empty-text guard as the short overload; fontHeight and fontType get no check at
            // all in this method.
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // fontHeight and fontType are passed on unchanged, so any range rules for them apply
            // only inside JPLCommands or on the printer.
            byte[] cmd = JPLCommands.drawText(x, y, fontHeight, fontType, text);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签文本绘制成功: x=" + x + ", y=" + y + ", fontHeight=" + fontHeight + ", fontType=" + fontType + ", text=" + text);
            } else {
                Log.e(TAG, "标签文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * UTF-8编码的文本打印
     *
     * @param handle       PrinterConnection连接句柄
     * @param x            文本的x坐标
     * @param y            文本的y坐标
     * @param text         文本的内容
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawTextInUTF8(PrinterConnection handle, int x, int y, String text) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // The text goes to drawTextInUTF8 as a Java String, so any conversion to bytes happens
            // there and not in this method.
            byte[] cmd = JPLCommands.drawTextInUTF8(x, y, text);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签UTF-8文本绘制成功: x=" + x + ", y=" + y + ", text=" + text);
            } else {
                Log.e(TAG, "标签UTF-8文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签UTF-8文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * UTF-8编码的文本打印（可配置字体大小和字体型号）
     *
     * @param handle      PrinterConnection连接句柄
     * @param x           文本的x坐标
     * @param y           文本的y坐标
     * @param fontHeight  字体行高
     * @param fontType    字体类型
     * @param text        文本的内容
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawTextInUTF8(PrinterConnection handle, int x, int y, int fontHeight, int fontType, String text) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // Same as the short UTF-8 overload, with the two font values passed through unchecked.
            byte[] cmd = JPLCommands.drawTextInUTF8(x, y, fontHeight, fontType, text);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签UTF-8文本绘制成功: x=" + x + ", y=" + y + ", fontHeight=" + fontHeight + ", fontType=" + fontType + ", text=" + text);
            } else {
                Log.e(TAG, "标签UTF-8文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签UTF-8文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * GBK编码的文本打印
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        文本的x坐标
     * @param y        文本的y坐标
     * @param text     文本的内容
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawTextInGBK(PrinterConnection handle, int x, int y, String text) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // Same flow as the UTF-8 variant; only the JPLCommands builder differs, and it
            // receives the String as is.
            byte[] cmd = JPLCommands.drawTextInGBK(x, y, text);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签GBK文本绘制成功: x=" + x + ", y=" + y + ", text=" + text);
            } else {
                Log.e(TAG, "标签GBK文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签GBK文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * GBK编码的文本打印（可配置字体大小和字体型号）
     *
     * @param handle      PrinterConnection连接句柄
     * @param x           文本的x坐标
     * @param y           文本的y坐标
     * @param fontHeight  字体行高
     * @param fontType    字体类型
     * @param text        文本的内容
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawTextInGBK(PrinterConnection handle, int x, int y, int fontHeight, int fontType, String text) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (text == null || text.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // Passes font height and type straight through, just as the UTF-8 and plain overloads
            // do.
            byte[] cmd = JPLCommands.drawTextInGBK(x, y, fontHeight, fontType, text);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签GBK文本绘制成功: x=" + x + ", y=" + y + ", fontHeight=" + fontHeight + ", fontType=" + fontType + ", text=" + text);
            } else {
                Log.e(TAG, "标签GBK文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签GBK文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制一维条形码
     *
     * @param handle         PrinterConnection连接句柄
     * @param x              条形码X坐标
     * @param y              条形码Y坐标
     * @param barcodeType    条形码类型常量
     * @param barcodeHeight  条形码高度
     * @param unitWidth      基本宽度单位
     * @param rotate         旋转角度
     * @param data           条形码数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawBarcode(PrinterConnection handle, int x, int y, int barcodeType, int barcodeHeight, int unitWidth, int rotate, String data) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (data == null || data.isEmpty()) {
            // Only null or empty data is rejected here; whether the data fits the chosen
            // barcodeType is not checked in this method.
            Log.e(TAG, "条形码数据为空");
            return false;
        }

        try {
            // barcodeType, barcodeHeight, unitWidth and rotate are all passed through unvalidated.
            byte[] cmd = JPLCommands.drawBarcode(x, y, barcodeType, barcodeHeight, unitWidth, rotate, data);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签条形码绘制成功: x=" + x + ", y=" + y + ", type=" + barcodeType + ", data=" + data);
            } else {
                Log.e(TAG, "标签条形码绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签条形码绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制一维条形码（使用默认参数）
     *
     * @param handle      PrinterConnection连接句柄
     * @param x           条形码X坐标
     * @param y           条形码Y坐标
     * @param barcodeType 条形码类型常量
     * @param data        条形码数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawBarcode(PrinterConnection handle, int x, int y, int barcodeType, String data) {
        // 默认参数：高度80点，基本宽度为2，旋转0
        return Label_DrawBarcode(handle, x, y, barcodeType, PrinterConstants.LABEL_BARCODE_HEIGHT_DEFAULT,
                PrinterConstants.LABEL_BARCODE_UNIT_WIDTH_2, 0, data);
    }

    /**
     * 设置条形码可读文字的位置
     *
     * @param handle   PrinterConnection连接句柄
     * @param position 文字位置
     * @return true-成功, false-失败
     */
    public static boolean Label_SetBarcodeTextPosition(PrinterConnection handle, int position) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // position is not checked here; any int goes to setBarcodeTextPosition. The setting is
            // a separate command, so it is sent as its own write, apart from the barcode draw.
            byte[] cmd = JPLCommands.setBarcodeTextPosition(position);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "条形码文本位置设置成功: position=" + position);
            } else {
                Log.e(TAG, "条形码文本位置设置失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "条形码文本位置设置异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制二维码
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        二维码图片X坐标
     * @param y        二维码图片Y坐标
     * @param version  二维码版本号
     * @param eccLevel 纠错码等级
     * @param unitWidth 模块宽度
     * @param rotate   旋转角度
     * @param data     二维码数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawQRCode(PrinterConnection handle, int x, int y, int version, int eccLevel, int unitWidth, int rotate, String data) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (data == null || data.isEmpty()) {
            // Empty QR data returns false before a command is built, so nothing is written.
            Log.e(TAG, "二维码数据为空");
            return false;
        }

        try {
            // version, eccLevel, unitWidth and rotate reach drawQRCode as given; the short
            // overload fills them with 0, 2, 3 and 0.
            byte[] cmd = JPLCommands.drawQRCode(x, y, version, eccLevel, unitWidth, rotate, data);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签二维码绘制成功: x=" + x + ", y=" + y + ", version=" + version + ", ecc=" + eccLevel + ", data=" + data);
            } else {
                Log.e(TAG, "标签二维码绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签二维码绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制二维码（使用默认参数）
     *
     * @param handle PrinterConnection连接句柄
     * @param x      二维码图片X坐标
     * @param y      二维码图片Y坐标
     * @param data   二维码数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawQRCode(PrinterConnection handle, int x, int y, String data) {
        // 默认参数：版本0，纠错等级2，模块宽度3，旋转0
        return Label_DrawQRCode(handle, x, y, 0, PrinterConstants.QR_ECC_LEVEL_M, 3, 0, data);
    }

    /**
     * 绘制PDF417码
     *
     * @param handle    PrinterConnection连接句柄
     * @param x         PDF417图片的x坐标
     * @param y         PDF417图片的y坐标
     * @param colNum    列数
     * @param eccLevel  纠错等级
     * @param lwRatio   模块宽高比
     * @param unitWidth 模块宽度
     * @param rotate    旋转角度
     * @param data      PDF417数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawPDF417Code(PrinterConnection handle, int x, int y, int colNum, int eccLevel, int lwRatio, int unitWidth, int rotate, String data) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (data == null || data.isEmpty()) {
            // Same empty-data guard as the barcode and QR methods.
            Log.e(TAG, "PDF417数据为空");
            return false;
        }

        try {
            // Eight drawing values go to drawPDF417Code unchecked; the short overload supplies 0,
            // 2, 3, 3 and 0 for the five layout values.
            byte[] cmd = JPLCommands.drawPDF417Code(x, y, colNum, eccLevel, lwRatio, unitWidth, rotate, data);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "标签PDF417码绘制成功: x=" + x + ", y=" + y + ", data=" + data);
            } else {
                Log.e(TAG, "标签PDF417码绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签PDF417码绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制PDF417码（使用默认参数）
     *
     * @param handle PrinterConnection连接句柄
     * @param x      PDF417图片的x坐标
     * @param y      PDF417图片的y坐标
     * @param data   PDF417数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawPDF417Code(PrinterConnection handle, int x, int y, String data) {
        // 默认参数：列数0，纠错等级2，模块宽高比3，模块宽度3，旋转0
        return Label_DrawPDF417Code(handle, x, y, 0, 2, 3, 3, 0, data);
    }

    /**
     * 打印图片文件
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        图片显示的x坐标
     * @param y        图片显示的y坐标
     * @param imagePath 图片文件的路径
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawImageFromFile(PrinterConnection handle, int x, int y, String imagePath) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // A path of only spaces is rejected by the trimmed check, but the untrimmed path is what
        // gets loaded and logged below.
        if (imagePath == null || imagePath.trim().isEmpty()) {
            Log.e(TAG, "图片路径为空");
            return false;
        }

        try {
            // 读取图片文件
            byte[] imageData = ImageUtils.loadImageFromFile(imagePath);
            // Null or empty file contents stop the method before decoding, so no command is sent
            // for an unreadable file.
            if (imageData == null || imageData.length == 0) {
                Log.e(TAG, "无法读取图片文件: " + imagePath);
                return false;
            }

            // 解码为像素数据
            int[] pixels = ImageUtils.decodeImageToPixels(imageData);
            // Decoding is a separate step from loading, so a readable file in a format the decoder
            // cannot handle fails here instead.
            if (pixels == null || pixels.length == 0) {
                Log.e(TAG, "无法解码图片数据: " + imagePath);
                return false;
            }

            // Width and height are read again from the encoded bytes, not taken from the pixel
            // array. Unlike the pixel overload, this method does not check that pixels.length
            // equals width*height, so it relies on ImageUtils keeping the two consistent.
            int width = ImageUtils.getImageWidth(imageData);
            int height = ImageUtils.getImageHeight(imageData);

            // 转换为位图格式
            byte[] bitmapData = ImageUtils.printRasterImageFromPixels(pixels, width, height);
            // An empty raster result aborts before drawBitmap, so the printer never gets a
            // zero-length bitmap from this path.
            if (bitmapData == null || bitmapData.length == 0) {
                Log.e(TAG, "无法转换图片为位图格式: " + imagePath);
                return false;
            }

            // 发送打印命令
            byte[] cmd = JPLCommands.drawBitmap(x, y, width, height, bitmapData);
            // The raster and the image's own width and height go out together in one drawBitmap
            // command at the given x and y.
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签图片绘制成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", path=\"" + imagePath + "\"");
            } else {
                Log.e(TAG, "标签图片绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签图片绘制异常: " + e.getMessage(), e);
            // Exceptions from loading, decoding or conversion all end here as false, so a bad file
            // never throws to the caller.
            return false;
        }
    }

    /**
     * 打印图片数据
     *
     * @param handle PrinterConnection连接句柄
     * @param x      图片显示的x坐标
     * @param y      图片显示的y坐标
     * @param imageData 图片数据
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawImageFromData(PrinterConnection handle, int x, int y, byte[] imageData) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // Same pipeline as the file method, minus the load step; the caller's bytes are decoded
        // directly.
        if (imageData == null || imageData.length == 0) {
            Log.e(TAG, "图片数据为空");
            return false;
        }

        try {
            // 解码为像素数据
            int[] pixels = ImageUtils.decodeImageToPixels(imageData);
            if (pixels == null || pixels.length == 0) {
                Log.e(TAG, "无法解码图片数据");
                return false;
            }

            // Like the file method, the size comes from the encoded bytes, and there is no length
            // check against the decoded pixels.
            int width = ImageUtils.getImageWidth(imageData);
            int height = ImageUtils.getImageHeight(imageData);

            // 转换为位图格式
            byte[] bitmapData = ImageUtils.printRasterImageFromPixels(pixels, width, height);
            // An empty raster stops the method before any write.
            if (bitmapData == null || bitmapData.length == 0) {
                Log.e(TAG, "无法转换图片为位图格式");
                return false;
            }

            // 发送打印命令
            byte[] cmd = JPLCommands.drawBitmap(x, y, width, height, bitmapData);
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签图片绘制成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", dataSize=" + imageData.length);
            } else {
                Log.e(TAG, "标签图片绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签图片绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印像素数据
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        图片显示的x坐标
     * @param y        图片显示的y坐标
     * @param pixels   像素数据
     * @param width    图片宽度
     * @param height   图片高度
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawImageFromPixels(PrinterConnection handle, int x, int y, int[] pixels, int width, int height) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (pixels == null || pixels.length == 0) {
            Log.e(TAG, "像素数据为空");
            return false;
        }

        // 验证尺寸
        if (width <= 0 || height <= 0) {
            // Zero or negative sizes are rejected before the length check, so width*height below
            // is only computed for positive values.
            Log.e(TAG, "图片尺寸无效: width=" + width + ", height=" + height);
            return false;
        }

        // The pixel array must hold exactly one int per dot: a 100x50 image needs 5000 entries,
        // and 4999 or 5001 returns false without writing.
        if (pixels.length != width * height) {
            Log.e(TAG, "像素数据长度与尺寸不匹配: pixels.length=" + pixels.length + ", width*height=" + (width * height));
            return false;
        }

        try {
            // 转换为位图格式
            byte[] bitmapData = ImageUtils.printRasterImageFromPixels(pixels, width, height);
            // The raster is built from the caller's pixels with the width and height already
            // checked above.
            if (bitmapData == null || bitmapData.length == 0) {
                Log.e(TAG, "无法转换像素数据为位图格式");
                return false;
            }

            // 发送打印命令
            byte[] cmd = JPLCommands.drawBitmap(x, y, width, height, bitmapData);
            // A single write sends the whole bitmap command; a false result is only logged before
            // being returned.
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签图片绘制成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", pixels=" + pixels.length);
            } else {
                Log.e(TAG, "标签图片绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签图片绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 打印高级图片数据
     *
     * @param handle   PrinterConnection连接句柄
     * @param x        图片显示的x坐标
     * @param y        图片显示的y坐标
     * @param pixels   像素数据
     * @param width    图片宽度
     * @param height   图片高度
     * @param showType 展示编码
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawImageAdvanced(PrinterConnection handle, int x, int y, int[] pixels, int width, int height, int showType) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (pixels == null || pixels.length == 0) {
            Log.e(TAG, "像素数据为空");
            return false;
        }

        // 验证尺寸
        if (width <= 0 || height <= 0) {
            // Uses the same size checks as the pixel overload; the only difference downstream is
            // showType.
            Log.e(TAG, "图片尺寸无效: width=" + width + ", height=" + height);
            return false;
        }

        // For example, a 20x10 image needs exactly 200 pixels; any other count returns false.
        if (pixels.length != width * height) {
            Log.e(TAG, "像素数据长度与尺寸不匹配: pixels.length=" + pixels.length + ", width*height=" + (width * height));
            return false;
        }

        try {
            // 转换为位图格式
            byte[] bitmapData = ImageUtils.printRasterImageFromPixels(pixels, width, height);
            if (bitmapData == null || bitmapData.length == 0) {
                Log.e(TAG, "无法转换像素数据为位图格式");
                return false;
            }

            // 发送高级图片打印命令
            byte[] cmd = JPLCommands.drawBitmapAdvanced(x, y, width, height, showType, bitmapData);
            boolean result = handle.write(cmd);

            if (result) {
                // showType is logged in hex, so a value of 16 appears as 0x10.
                Log.d(TAG, "标签高级图片绘制成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height
                        + ", showType=0x" + Integer.toHexString(showType) + ", pixels=" + pixels.length);
            } else {
                Log.e(TAG, "标签高级图片绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签高级图片绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制线段
     *
     * @param handle   PrinterConnection连接句柄
     * @param startX   起始X坐标
     * @param startY   起始Y坐标
     * @param endX     终点X坐标
     * @param endY     终点Y坐标
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawLine(PrinterConnection handle, int startX, int startY, int endX, int endY) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The end points are not checked or reordered; they reach drawLine exactly as passed.
            byte[] cmd = JPLCommands.drawLine(startX, startY, endX, endY);
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签线段绘制成功: (" + startX + "," + startY + ") -> (" + endX + "," + endY + ")");
            } else {
                Log.e(TAG, "标签线段绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签线段绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制高级线段
     *
     * @param handle   PrinterConnection连接句柄
     * @param startX   起始X坐标
     * @param startY   起始Y坐标
     * @param endX     终点X坐标
     * @param endY     终点Y坐标
     * @param width    线条宽度
     * @param color    线条颜色
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawLine(PrinterConnection handle, int startX, int startY, int endX, int endY, int width, int color) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Line width and color are passed through without range checks.
            byte[] cmd = JPLCommands.drawLine(startX, startY, endX, endY, width, color);
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签高级线段绘制成功: (" + startX + "," + startY + ") -> (" + endX + "," + endY + "), width=" + width + ", color=" + color);
            } else {
                Log.e(TAG, "标签高级线段绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签高级线段绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制矩形
     *
     * @param handle PrinterConnection连接句柄
     * @param left   框的左边坐标
     * @param top    框的上边坐标
     * @param right  框的右边坐标
     * @param bottom 框的下边坐标
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawRect(PrinterConnection handle, int left, int top, int right, int bottom) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // left, top, right and bottom are not checked for order, so right may be less than
            // left and the values still reach drawRect unchanged.
            byte[] cmd = JPLCommands.drawRect(left, top, right, bottom);
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签矩形绘制成功: (" + left + "," + top + ") -> (" + right + "," + bottom + ")");
            } else {
                Log.e(TAG, "标签矩形绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签矩形绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制高级矩形
     *
     * @param handle PrinterConnection连接句柄
     * @param left   框的左边坐标
     * @param top    框的上边坐标
     * @param right  框的右边坐标
     * @param bottom 框的下边坐标
     * @param width  框线宽度
     * @param color  框线颜色
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawRect(PrinterConnection handle, int left, int top, int right, int bottom, int width, int color) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Frame width and color are passed unchecked, as in the advanced line overload.
            byte[] cmd = JPLCommands.drawRect(left, top, right, bottom, width, color);
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签高级矩形绘制成功: (" + left + "," + top + ") -> (" + right + "," + bottom + "), width=" + width + ", color=" + color);
            } else {
                Log.e(TAG, "标签高级矩形绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签高级矩形绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 绘制填充框
     *
     * @param handle PrinterConnection连接句柄
     * @param left   框的左边坐标
     * @param top    框的上边坐标
     * @param right  框的右边坐标
     * @param bottom 框的下边坐标
     * @param color  填充颜色
     * @return true-成功, false-失败
     */
    public static boolean Label_DrawBox(PrinterConnection handle, int left, int top, int right, int bottom, int color) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Like the rectangle methods, this one sends the corners and color without checking
            // them; a null or disconnected handle is the only case rejected before the write.
            byte[] cmd = JPLCommands.drawBox(left, top, right, bottom, color);
            boolean result = handle.write(cmd);

            if (result) {
                Log.d(TAG, "标签填充框绘制成功: (" + left + "," + top + ") -> (" + right + "," + bottom + "), color=" + color);
            } else {
                Log.e(TAG, "标签填充框绘制失败");
            }

            return result;
        } catch (Exception e) {
            Log.e(TAG, "标签填充框绘制异常: " + e.getMessage(), e);
            return false;
        }
    }
}
