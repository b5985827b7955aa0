/*
 * Static helpers that drive a printer's page mode through a PrinterConnection, keeping no state of
 * their own. Nearly every method follows one pattern: reject a null or disconnected handle, build
 * bytes with PrinterCommands, write them, log the result, and turn any exception into false. A
 * caller enters page mode (selectPageMode or selectPageModeEx), may set units, area and direction,
 * draws elements, then prints or clears the page and exits. Nothing here enforces that order. The
 * barcode and NV bitmap methods send several writes in a row. The image methods first convert
 * their input to raster bytes with ImageUtils.
 */
package com.renvirel.printerSDK;

import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.utils.ImageUtils;

/**
 * 页模式管理类
 */
public class PageModeManager {

    /**
     * Every Log call in this class uses this tag, so filtering logcat by it shows the whole
     * page-mode conversation.
     */
    private static final String TAG = "PageModeManager";

    /**
     * 选择页模式
     * 
     * @param handle 打印机连接句柄
     * @return 成功返回 true，失败返回 false
     */
    public static boolean selectPageMode(PrinterConnection handle) {
        // A null handle is caught here before isConnected is called, so no NullPointerException
        // can reach the caller. The same false is returned for "not connected" and "write failed";
        // only the log tells them apart.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The result of write is returned as is. True means the write call reported success,
            // not that the printer acted on the command.
            byte[] cmd = PrinterCommands.selectPageMode();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页模式选择成功");
            } else {
                Log.e(TAG, "页模式选择失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页模式选择异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 退出页模式
     * 
     * @param handle 打印机连接句柄
     * @return 成功返回 true，失败返回 false
     */
    public static boolean exitPageMode(PrinterConnection handle) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Same guard, build, write and log pattern as selectPageMode, with the page-mode exit
            // command in place of the select command.
            byte[] cmd = PrinterCommands.exitPageMode();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页模式退出成功");
            } else {
                Log.e(TAG, "页模式退出失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页模式退出异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 选择页模式扩展
     * 
     * @param handle 打印机连接句柄
     * @param nHorizontalMovementUnit 横向移动单位
     * @param nVerticalMovementUnit 纵向移动单位
     * @param x 页面左上角 X 坐标
     * @param y 页面左上角 Y 坐标
     * @param width 页面宽度
     * @param height 页面高度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean selectPageModeEx(PrinterConnection handle, int nHorizontalMovementUnit, 
                                          int nVerticalMovementUnit, int x, int y, int width, int height) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The units and the page rectangle pass through unchanged. Nothing here checks ranges
            // or sign, so any limits must come from PrinterCommands or the printer.
            byte[] cmd = PrinterCommands.selectPageModeEx(nHorizontalMovementUnit, nVerticalMovementUnit, 
                                                         x, y, width, height);
            boolean result = handle.write(cmd);
            if (result) {
                // Only the rectangle is logged, not the movement units. Check the arguments if
                // units are suspected.
                Log.d(TAG, "页模式扩展选择成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
            } else {
                Log.e(TAG, "页模式扩展选择失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页模式扩展选择异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 选择页模式扩展 (使用默认移动单位 200)
     * 
     * @param handle 打印机连接句柄
     * @param x 页面左上角 X 坐标
     * @param y 页面左上角 Y 坐标
     * @param width 页面宽度
     * @param height 页面高度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean selectPageModeEx(PrinterConnection handle, int x, int y, int width, int height) {
        // Fixes both movement units at 200. The no-argument overload also calls this one, so a
        // full-page selection sends units 200×200 with area x=0, y=0, width 576, height 1200.
        return selectPageModeEx(handle, 200, 200, x, y, width, height);
    }

    /**
     * 选择页模式扩展 (全页面定义)
     * 
     * @param handle 打印机连接句柄
     * @return 成功返回 true，失败返回 false
     */
    public static boolean selectPageModeEx(PrinterConnection handle) {
        // 全页面定义：x=0, y=0, 宽 576, 高 1200
        return selectPageModeEx(handle, 0, 0, PrinterConstants.PAPER_WIDTH_80MM, 1200);
    }

    /**
     * 页打印
     * 
     * @param handle 打印机连接句柄
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pagePrintPage(PrinterConnection handle) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Sends the page-mode print command as a single write. Nothing drawn earlier is
            // re-sent, so the page content is whatever earlier calls have already written to this
            // handle.
            byte[] cmd = PrinterCommands.printInPageMode();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页打印成功");
            } else {
                Log.e(TAG, "页打印失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页打印异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页清除
     * 
     * @param handle 打印机连接句柄
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageClearPage(PrinterConnection handle) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // Builds its command with cancelPrintDataInPageMode. It is a separate single write,
            // independent of pagePrintPage and exitPageMode.
            byte[] cmd = PrinterCommands.cancelPrintDataInPageMode();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页清除成功");
            } else {
                Log.e(TAG, "页清除失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页清除异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 设置移动单位
     * 
     * @param handle 打印机连接句柄
     * @param x 横向移动单位
     * @param y 纵向移动单位
     * @return 成功返回 true，失败返回 false
     */
    public static boolean setMovementUnits(PrinterConnection handle, int x, int y) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The x and y units are forwarded raw. Other methods take coordinates whose meaning on
            // the printer may depend on these units, so change them before positioning anything.
            byte[] cmd = PrinterCommands.setMovementUnits(x, y);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "移动单位设置成功: x=" + x + ", y=" + y);
            } else {
                Log.e(TAG, "移动单位设置失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "移动单位设置异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页区域设置
     * 
     * @param handle 打印机连接句柄
     * @param x 页区域左上角横向坐标
     * @param y 页区域左上角纵向坐标
     * @param width 页区域宽度
     * @param height 页区域高度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageSetPageArea(PrinterConnection handle, int x, int y, int width, int height) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The area is forwarded without checking it against the rectangle given to
            // selectPageModeEx.
            byte[] cmd = PrinterCommands.setPrintAreaInPageMode(x, y, width, height);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页区域设置成功: x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
            } else {
                Log.e(TAG, "页区域设置失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页区域设置异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页绘制方向设置
     * 
     * @param handle 打印机连接句柄
     * @param direction 绘制方向
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageSetPageDrawDirection(PrinterConnection handle, int direction) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The direction value is not validated here; any int reaches
            // PrinterCommands.setPrintAreaDirection.
            byte[] cmd = PrinterCommands.setPrintAreaDirection(direction);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页绘制方向设置成功: direction=" + direction);
            } else {
                Log.e(TAG, "页绘制方向设置失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页绘制方向设置异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式画线（默认线宽）
     * 
     * 使用线宽参数 1
     * 
     * @param handle 打印机连接句柄
     * @param x1 起始点X坐标
     * @param y1 起始点Y坐标
     * @param x2 结束点X坐标
     * @param y2 结束点Y坐标
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawLine(PrinterConnection handle, int x1, int y1, int x2, int y2) {
        // Supplies line width 1 to the six-argument overload.
        return pageDrawLine(handle, x1, y1, x2, y2, 1);
    }

    /**
     * 页模式画线（指定线宽）
     * 
     * @param handle 打印机连接句柄
     * @param x1 起始点X坐标
     * @param y1 起始点Y坐标
     * @param x2 结束点X坐标
     * @param y2 结束点Y坐标
     * @param lineWidth 线宽
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawLine(PrinterConnection handle, int x1, int y1, int x2, int y2, int lineWidth) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // One write carries both end points and the width. The success log records the points
            // but not the width.
            byte[] cmd = PrinterCommands.drawLineInPageMode(x1, y1, x2, y2, lineWidth);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页模式画线成功: (" + x1 + "," + y1 + ")-(" + x2 + "," + y2 + ")");
            } else {
                Log.e(TAG, "页模式画线失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页模式画线异常: " + e.getMessage(), e);
            return false;
        }
    }


    /**
     * 页模式绘制矩形
     * 
     * @param handle 打印机连接句柄
     * @param mode 模式 (0: 矩形边框, 1: 实心矩形)
     * @param x 矩形横向坐标
     * @param y 矩形纵向坐标
     * @param width 矩形宽度
     * @param height 矩形高度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawRectangle(PrinterConnection handle, int mode, int x, int y, int width, int height) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // The mode is passed through unchecked. The two wrappers below only ever pass 0
            // (border) or 1 (filled), but direct callers can pass other values.
            byte[] cmd = PrinterCommands.drawRectangleInPageMode(mode, x, y, width, height);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "矩形绘制成功: mode=" + mode + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
            } else {
                Log.e(TAG, "矩形绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "矩形绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式绘制矩形边框
     * 
     * @param handle 打印机连接句柄
     * @param x 矩形横向坐标
     * @param y 矩形纵向坐标
     * @param width 矩形宽度
     * @param height 矩形高度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawRectangleBorder(PrinterConnection handle, int x, int y, int width, int height) {
        // The border variant fixes mode 0.
        return pageDrawRectangle(handle, 0, x, y, width, height);
    }

    /**
     * 页模式绘制实心矩形
     * 
     * @param handle 打印机连接句柄
     * @param x 矩形横向坐标
     * @param y 矩形纵向坐标
     * @param width 矩形宽度
     * @param height 矩形高度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawFilledRectangle(PrinterConnection handle, int x, int y, int width, int height) {
        // The filled variant fixes mode 1.
        return pageDrawRectangle(handle, 1, x, y, width, height);
    }

    // 坐标超过 255 时输出警告
    private static void warnIfCoordinateMayWrap(int x, int y) {
        // Only logs; it never changes or rejects a coordinate. For example, x=300, y=10 warns,
        // while x=255, y=255 does not. Negative values never warn. It is called by pageDrawText,
        // both barcode methods and the NV bitmap method, but not by the other text encodings, the
        // QR code method or the raster image methods.
        if (x > 255 || y > 255) {
            Log.w(TAG, "页模式坐标超过 255 (x=" + x + ", y=" + y + ")，若机型忽略高字节将回绕叠字，请尽量将内容放在 0~255 内");
        }
    }

    /**
     * 页模式文本绘制
     * 
     * 在页模式下绘制文本
     * 
     * @param handle 打印机连接句柄
     * @param x 文本起始横向坐标
     * @param y 文本起始纵向坐标
     * @param str 文本内容
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawText(PrinterConnection handle, int x, int y, String str) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // An empty or null string is rejected before anything is written, so no positioning
        // reaches the printer for a blank text.
        if (str == null || str.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // This plain variant is the only text method that warns about coordinates above 255.
            warnIfCoordinateMayWrap(x, y);
            // Position and text go out in one array and one write, unlike the barcode methods that
            // position in separate writes.
            byte[] cmd = PrinterCommands.pageDrawText(x, y, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页文本绘制成功: x=" + x + ", y=" + y + ", text=" + str);
            } else {
                Log.e(TAG, "页文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式UTF-8文本绘制
     * 
     * 在页模式下绘制UTF-8文本
     * 
     * @param handle 打印机连接句柄
     * @param x 文本起始横向坐标
     * @param y 文本起始纵向坐标
     * @param str UTF-8文本内容
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawTextUTF8(PrinterConnection handle, int x, int y, String str) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (str == null || str.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // Same checks as pageDrawText but with no coordinate warning. How the string is turned
            // into bytes is left entirely to PrinterCommands.pageDrawTextUTF8.
            byte[] cmd = PrinterCommands.pageDrawTextUTF8(x, y, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页UTF-8文本绘制成功: x=" + x + ", y=" + y + ", text=" + str);
            } else {
                Log.e(TAG, "页UTF-8文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页UTF-8文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式GBK文本绘制
     * 
     * 在页模式下绘制GBK文本
     * 
     * @param handle 打印机连接句柄
     * @param x 文本起始横向坐标
     * @param y 文本起始纵向坐标
     * @param str GBK文本内容
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawTextGBK(PrinterConnection handle, int x, int y, String str) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (str == null || str.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // GBK variant. The structure is identical to the UTF-8 one; only the PrinterCommands
            // builder differs.
            byte[] cmd = PrinterCommands.pageDrawTextGBK(x, y, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页GBK文本绘制成功: x=" + x + ", y=" + y + ", text=" + str);
            } else {
                Log.e(TAG, "页GBK文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页GBK文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式BIG5文本绘制
     * 
     * 在页模式下绘制BIG5文本
     * 
     * @param handle 打印机连接句柄
     * @param x 文本起始横向坐标
     * @param y 文本起始纵向坐标
     * @param str BIG5文本内容
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawTextInBIG5(PrinterConnection handle, int x, int y, String str) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (str == null || str.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // BIG5 variant, built by pageDrawTextInBIG5, with no coordinate warning.
            byte[] cmd = PrinterCommands.pageDrawTextInBIG5(x, y, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页BIG5文本绘制成功: x=" + x + ", y=" + y + ", text=" + str);
            } else {
                Log.e(TAG, "页BIG5文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页BIG5文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式ShiftJIS文本绘制
     * 
     * 在页模式下绘制ShiftJIS文本
     * 
     * @param handle 打印机连接句柄
     * @param x 文本起始横向坐标
     * @param y 文本起始纵向坐标
     * @param str ShiftJIS文本内容
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawTextInShiftJIS(PrinterConnection handle, int x, int y, String str) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (str == null || str.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // Shift_JIS variant, built by pageDrawTextInShiftJIS, with no coordinate warning.
            byte[] cmd = PrinterCommands.pageDrawTextInShiftJIS(x, y, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页Shift_JIS文本绘制成功: x=" + x + ", y=" + y + ", text=" + str);
            } else {
                Log.e(TAG, "页Shift_JIS文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页Shift_JIS文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式EUC-KR文本绘制
     * 
     * 在页模式下绘制EUC-KR文本
     * 
     * @param handle 打印机连接句柄
     * @param x 文本起始横向坐标
     * @param y 文本起始纵向坐标
     * @param str EUC-KR文本内容
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawTextInEUCKR(PrinterConnection handle, int x, int y, String str) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (str == null || str.isEmpty()) {
            Log.e(TAG, "文本内容为空");
            return false;
        }

        try {
            // EUC-KR variant, built by pageDrawTextInEUCKR, with no coordinate warning.
            byte[] cmd = PrinterCommands.pageDrawTextInEUCKR(x, y, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页EUC-KR文本绘制成功: x=" + x + ", y=" + y + ", text=" + str);
            } else {
                Log.e(TAG, "页EUC-KR文本绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页EUC-KR文本绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式条形码绘制
     * 
     * 在页模式下绘制条形码
     * 
     * @param handle 打印机连接句柄
     * @param x 条形码起始横向坐标
     * @param y 条形码起始纵向坐标
     * @param nBarcodeType 条形码类型
     * @param str 条形码数据
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawBarcode(PrinterConnection handle, int x, int y, int nBarcodeType, String str) {
        // 默认参数：HRI位置=2, 高度=55, 宽度=4
        return pageDrawBarcode(handle, x, y, nBarcodeType, str, PrinterConstants.BARCODE_HRI_BELOW, 55, 4);
    }

    /**
     * 页模式条形码绘制（完整参数）
     * 
     * 在页模式下绘制条形码
     * 
     * @param handle 打印机连接句柄
     * @param x 条形码起始横向坐标（左边界）
     * @param y 条形码起始纵向坐标
     * @param nBarcodeType 条形码类型
     * @param str 条形码数据
     * @param hriPos HRI位置 (0=不打印)
     * @param height 条形码高度（DOTS）
     * @param width 条形码宽度
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawBarcode(PrinterConnection handle, int x, int y, int nBarcodeType, String str, 
                                         int hriPos, int height, int width) {
        // The four-argument overload reaches this method with hriPos 2, height 55 and width 4.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // Empty barcode data is refused before the position writes, so a rejected call leaves the
        // printer's page position untouched.
        if (str == null || str.isEmpty()) {
            Log.e(TAG, "条形码数据为空");
            return false;
        }

        try {
            warnIfCoordinateMayWrap(x, y);
            // Vertical position is sent first, then horizontal, each as its own write. If the
            // second write fails, the vertical position has already been sent and is not undone.
            if (!handle.write(PrinterCommands.setVerticalPositionInPageMode(y))) {
                Log.e(TAG, "页条形码纵向定位失败");
                return false;
            }
            if (!handle.write(PrinterCommands.setHorizontalPositionInPageMode(x))) {
                Log.e(TAG, "页条形码横向定位失败");
                return false;
            }
            // The body command carries no coordinates; it relies on the two positioning writes
            // just before it. Keep these three writes together, with no other writes to the same
            // handle in between.
            byte[] cmd = PrinterCommands.drawBarcodeInPageModeBody(nBarcodeType, str, hriPos, height, width);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页条形码绘制成功: x=" + x + ", y=" + y + ", type=" + nBarcodeType + ", data=" + str);
            } else {
                Log.e(TAG, "页条形码绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页条形码绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式条形码（CODE128）：HRI 居中对齐版
     * 
     * 说明：HRI 位置固定为 OFF，按 width 估算条码像素宽度；
     * 然后在条码下方居中叠加一行数字（HRI）。可用 hriGapDots 调整数字与条码的距离。
     * 
     * @param handle 打印机连接句柄
     * @param x 条码左边界坐标
     * @param y 条码纵向坐标
     * @param nBarcodeType 条形码类型
     * @param str 条码数据
     * @param height 条码高度（DOTS）
     * @param width 条码宽度
     * @param hriGapDots HRI 与条码之间的垂直间距（DOTS）
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawBarcodeWithCenteredHri(PrinterConnection handle, int x, int y, int nBarcodeType,
                                                         String str, int height, int width, int hriGapDots) {
        // Draws a barcode with the printer's own HRI turned off, then draws the data as page text,
        // centred under the bars.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        if (str == null || str.isEmpty()) {
            Log.e(TAG, "条形码数据为空");
            return false;
        }
        try {
            warnIfCoordinateMayWrap(x, y);
            // Positioning works exactly as in pageDrawBarcode: vertical, then horizontal, stopping
            // at the first failed write.
            if (!handle.write(PrinterCommands.setVerticalPositionInPageMode(y))) {
                Log.e(TAG, "页条形码纵向定位失败");
                return false;
            }
            if (!handle.write(PrinterCommands.setHorizontalPositionInPageMode(x))) {
                Log.e(TAG, "页条形码横向定位失败");
                return false;
            }
            // hriPos 0 is forced so the printer does not print its own HRI line, which would
            // overlap the text drawn below.
            if (!handle.write(PrinterCommands.drawBarcodeInPageModeBody(nBarcodeType, str, 0, height, width))) {
                Log.e(TAG, "页条形码绘制失败");
                return false;
            }
            // 按 CODE128 估算条码像素宽度
            int barWidth = PrinterCommands.estimateCode128WidthDots(str, width);
            // A fixed 12 dots per character is assumed for the text. This is not taken from the
            // printer's current font.
            int charWidthDots = 12; // 每字符约 12 dots
            // For example, the eight-character string "12345678" gives textWidth 8 × 12 = 96 dots.
            int textWidth = str.length() * charWidthDots;
            // Centring trace: with barWidth 200 and textWidth 96, the offset is (200 − 96) / 2 =
            // 52, so textX = x + 52. If the text is wider than the estimated bars, Math.max clamps
            // the offset to 0 and the text starts at x.
            int textX = x + Math.max(0, (barWidth - textWidth) / 2);
            // For example, y=10, height=55, hriGapDots=4 gives textY=69. The clamp keeps a large
            // negative gap from producing a negative coordinate. textY can pass 255 even when y
            // does not (y=200 gives 259), which triggers the warning inside pageDrawText.
            int textY = Math.max(0, y + height + hriGapDots);

            // 使用页文本绘制数字HRI（确保与条码处于同一坐标系）
            boolean result = pageDrawText(handle, textX, textY, str);
            // pageDrawText checks the connection and the string again and does its own logging. If
            // it fails, the barcode body has already been written, so false here can mean bars
            // without digits.
            if (result) {
                Log.d(TAG, "页条形码(居中HRI)绘制成功: x=" + x + ", y=" + y + ", data=" + str);
            } else {
                Log.e(TAG, "页条形码(居中HRI)数字绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页条形码(居中HRI)绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式NV位图绘制
     * 
     * 在页模式下绘制NV存储器中的位图
     * 
     * @param handle 打印机连接句柄
     * @param x 位图横向坐标
     * @param y 位图纵向坐标
     * @param nvNumber NV位图序号
     * @param mode 绘制模式
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawNvBitmap(PrinterConnection handle, int x, int y, int nvNumber, int mode) {
        // The NV bitmap variant checks only the handle. nvNumber and mode reach
        // PrinterCommands.printNvBitmap unchecked.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        try {
            // 与条码一致：先设置纵向、横向位置，再发送 NV 位图命令
            warnIfCoordinateMayWrap(x, y);
            // Same two-step positioning as the barcode methods. A failure at either step returns
            // before the bitmap command is sent.
            if (!handle.write(PrinterCommands.setVerticalPositionInPageMode(y))) {
                Log.e(TAG, "页NV位图纵向定位失败");
                return false;
            }
            if (!handle.write(PrinterCommands.setHorizontalPositionInPageMode(x))) {
                Log.e(TAG, "页NV位图横向定位失败");
                return false;
            }
            // Sent after positioning, so the bitmap's placement comes from the two writes above.
            boolean result = handle.write(PrinterCommands.printNvBitmap(nvNumber, mode));
            if (result) {
                Log.d(TAG, "页NV位图绘制成功: x=" + x + ", y=" + y + ", number=" + nvNumber);
            } else {
                Log.e(TAG, "页NV位图绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页NV位图绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式二维码绘制
     * 
     * 在页模式下绘制二维码
     * 
     * @param handle 打印机连接句柄
     * @param x 二维码左边界
     * @param y 二维码顶部边界
     * @param nVersion 版本
     * @param nECCLevel 错误修正级别
     * @param str 二维码数据
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawQRCode(PrinterConnection handle, int x, int y, int nVersion, int nECCLevel, String str) {
        // A blank string is rejected before any write; version and ECC level are passed unchecked.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        if (str == null || str.isEmpty()) {
            Log.e(TAG, "二维码数据为空");
            return false;
        }

        try {
            // The QR code command takes x and y itself, so unlike the barcode path there are no
            // separate positioning writes and no coordinate warning.
            byte[] cmd = PrinterCommands.drawQRCodeInPageMode(x, y, nVersion, nECCLevel, str);
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页二维码绘制成功: x=" + x + ", y=" + y + ", version=" + nVersion + ", ecc=" + nECCLevel + ", data=" + str);
            } else {
                Log.e(TAG, "页二维码绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页二维码绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式下从文件绘制图片
     * 
     * @param handle 打印机连接句柄
     * @param x 图片左边界
     * @param y 图片上边界
     * @param filePath 图片文件路径
     * @param imageWidth 图片宽度（像素）
     * @param imageHeight 图片高度（像素）
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawRasterImageFromFile(PrinterConnection handle, int x, int y, String filePath, int imageWidth, int imageHeight) {
        // The raster image methods check the handle first and only then the input, so a
        // disconnected printer is reported even when the input is also bad.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // trim() means a path made only of spaces is treated as missing.
        if (filePath == null || filePath.trim().isEmpty()) {
            Log.e(TAG, "文件路径为空");
            return false;
        }

        try {
            // 使用 ImageUtils 将图片文件转换为点阵数据
            byte[] rasterData = ImageUtils.printRasterImageFromFile(filePath, imageWidth, imageHeight);
            
            // A null or empty conversion result stops the call before any bytes are written to the
            // printer.
            if (rasterData == null || rasterData.length == 0) {
                Log.e(TAG, "图片文件转换失败: " + filePath);
                return false;
            }
            
            // 使用转换后的点阵数据绘制
            byte[] cmd = PrinterCommands.pageDrawRasterImage(x, y, imageWidth, imageHeight, rasterData);
            // The same imageWidth and imageHeight go to both the conversion and the command, so
            // the command dimensions describe the raster bytes ImageUtils produced.
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页图片文件绘制成功: x=" + x + ", y=" + y + ", path=" + filePath);
            } else {
                Log.e(TAG, "页图片文件绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页图片文件绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式下从字节数组绘制图片
     * 
     * @param handle 打印机连接句柄
     * @param x 图片左边界
     * @param y 图片上边界
     * @param imageData 图片数据字节数组
     * @param imageWidth 图片宽度（像素）
     * @param imageHeight 图片高度（像素）
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawRasterImageFromData(PrinterConnection handle, int x, int y, byte[] imageData, int imageWidth, int imageHeight) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // An empty array is refused here; decoding failures surface below as a null or empty
        // raster result.
        if (imageData == null || imageData.length == 0) {
            Log.e(TAG, "图片数据为空");
            return false;
        }

        try {
            // 使用 ImageUtils 将图片数据转换为点阵数据
            byte[] rasterData = ImageUtils.printRasterImageFromData(imageData, imageWidth, imageHeight);
            
            // Nothing is sent when conversion yields no data, so a bad image never leaves a
            // partial command on the printer.
            if (rasterData == null || rasterData.length == 0) {
                Log.e(TAG, "图片数据转换失败");
                return false;
            }
            
            // 使用转换后的点阵数据绘制
            byte[] cmd = PrinterCommands.pageDrawRasterImage(x, y, imageWidth, imageHeight, rasterData);
            // As with the file variant, the declared width and height match the sizes requested
            // from ImageUtils.
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页图片数据绘制成功: x=" + x + ", y=" + y);
            } else {
                Log.e(TAG, "页图片数据绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页图片数据绘制异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 页模式下从像素数组绘制图片
     * 
     * @param handle 打印机连接句柄
     * @param x 图片左边界
     * @param y 图片上边界
     * @param pixels 像素数组
     * @param pixelWidth 像素数组的宽度
     * @param pixelHeight 像素数组的高度
     * @param targetWidth 目标图片宽度（像素）
     * @param targetHeight 目标图片高度（像素）
     * @return 成功返回 true，失败返回 false
     */
    public static boolean pageDrawRasterImageFromPixels(PrinterConnection handle, int x, int y, int[] pixels, int pixelWidth, int pixelHeight, int targetWidth, int targetHeight) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }

        // Only null or empty is checked here. Whether pixels.length fits pixelWidth × pixelHeight
        // is not checked in this method.
        if (pixels == null || pixels.length == 0) {
            Log.e(TAG, "像素数据为空");
            return false;
        }

        try {
            // 使用 ImageUtils 将像素数组转换为点阵数据
            byte[] rasterData = ImageUtils.printRasterImageFromPixels(pixels, pixelWidth, pixelHeight, targetWidth, targetHeight);
            
            // pixelWidth and pixelHeight describe the source array, while targetWidth and
            // targetHeight are the size requested from ImageUtils.
            if (rasterData == null || rasterData.length == 0) {
                Log.e(TAG, "像素数据转换失败");
                return false;
            }
            
            // 使用转换后的点阵数据绘制
            byte[] cmd = PrinterCommands.pageDrawRasterImage(x, y, targetWidth, targetHeight, rasterData);
            // The command is built with the target size, not the source size, matching the raster
            // data produced by the conversion.
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "页像素图片绘制成功: x=" + x + ", y=" + y);
            } else {
                Log.e(TAG, "页像素图片绘制失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "页像素图片绘制异常: " + e.getMessage(), e);
            return false;
        }
    }
}
