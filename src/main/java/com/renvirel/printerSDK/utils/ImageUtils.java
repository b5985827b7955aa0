/*
 * Turns images given as a Bitmap, a file path, encoded bytes or an ARGB pixel array into printer
 * raster byte streams, and also offers helpers to read files, decode pixels and get image sizes.
 * Every conversion entry point checks its input and decodes to a Bitmap. Each then passes it to
 * the five-argument bitmapToPrinterBytes, which scales the image, thresholds it into 1-bit rows
 * with RasterImageCompressor.extractMonoRows, and lets RasterImageCompressor.compress choose the
 * encoding. Overloads that take no size use a width of 384 pixels and a height of 0, which keeps
 * the aspect ratio; most overloads fix the threshold at 128 and use MODE_AUTO. Failures are logged
 * and returned as null rather than thrown, so callers must check every result for null.
 */
package com.renvirel.printerSDK.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.renvirel.printerSDK.PrinterConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 图片工具类
 * 用于将图片转换为打印机可用的格式
 * 
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";
    
    /**
     * 将Bitmap转换为打印机图片数据
     * @param bitmap 原始图片
     * @return 打印机图片数据
     */
    public static byte[] bitmapToPrinterBytes(Bitmap bitmap) {
        // Default path: width 384 and height 0, so the height follows the aspect ratio; the next
        // overload then adds threshold 128 and MODE_AUTO.
        return bitmapToPrinterBytes(bitmap, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    /**
     * Fixes the threshold at 128 and uses AUTO. AUTO returns either the GS v 0 bitmap or the JBIG
     * stream, whichever is strictly shorter.
     */
    public static byte[] bitmapToPrinterBytes(Bitmap bitmap, int targetWidth, int targetHeight) {
        return bitmapToPrinterBytes(bitmap, targetWidth, targetHeight, 128,
                RasterImageCompressor.MODE_AUTO);
    }

    /**
     * 将Bitmap转换为光栅图片数据。
     *
     * @param bitmap           原始图片
     * @param targetWidth      目标宽度（像素，必须>0）
     * @param targetHeight     目标高度（像素，0表示按比例缩放）
     * @param threshold        灰度阈值(0-255)，低于此值判为黑点
     * @param compressionMode  压缩模式 {@link RasterImageCompressor#MODE_AUTO} / {@link RasterImageCompressor#MODE_LINE_RLE}
     *                         / {@link RasterImageCompressor#MODE_JBIG} /
     *                         {@link RasterImageCompressor#MODE_GS_V0}
     * @return 光栅 ESC/POS 字节流；编解码失败时返回 null
     */
    public static byte[] bitmapToPrinterBytes(Bitmap bitmap, int targetWidth, int targetHeight,
                                              int threshold, int compressionMode) {
        // Both checks run before any scaling, because resizeBitmap divides targetWidth by the
        // source width and depends on the result being positive.
        if (bitmap == null) { Log.e(TAG, "Bitmap为空"); return null; }
        if (targetWidth <= 0) { Log.e(TAG, "目标宽度无效: " + targetWidth); return null; }
        try {
            // Example: an 800x600 bitmap with targetWidth 384 and targetHeight 0 is scaled by 0.48
            // on both axes, to about 384x288.
            Bitmap resized = resizeBitmap(bitmap, targetWidth, targetHeight);
            int w = resized.getWidth();
            int h = resized.getHeight();
            Log.d(TAG, "处理图片尺寸: " + w + "x" + h + ", compression=" + compressionMode);

            // The rows come from the scaled bitmap. Its w and h, not the source size, set the
            // bytes per row ((384 + 7) / 8 = 48) and the row count passed to compress.
            byte[][] rows = RasterImageCompressor.extractMonoRows(resized, threshold);
            byte[] data = RasterImageCompressor.compress(rows, w, h, compressionMode);
            if (data == null) { Log.e(TAG, "光栅压缩失败"); return null; }
            Log.d(TAG, "光栅指令长度: " + data.length + " bytes");
            return data;
        } catch (Exception e) {
            // Any exception thrown while scaling, reading pixels or encoding ends up here as a
            // logged null, so this method does not throw Exception to its caller.
            Log.e(TAG, "转换图像数据失败: " + e.getMessage(), e);
            return null;
        }
    }

    /** 指定阈值、使用自动压缩模式的便捷入口 */
    public static byte[] bitmapToPrinterBytes(Bitmap bitmap, int targetWidth, int targetHeight,
                                              int threshold) {
        // A lower threshold prints fewer dots. With 100, a pixel of luminance 110 stays white;
        // with the default 128, the same pixel prints black.
        return bitmapToPrinterBytes(bitmap, targetWidth, targetHeight, threshold,
                RasterImageCompressor.MODE_AUTO);
    }
    
    /**
     * 从文件读取图片并转换为打印机图片数据
     * 支持JPG、PNG等格式
     * @param filePath 图片文件路径
     * @return 打印机图片数据
     */
    public static byte[] printRasterImageFromFile(String filePath) {
        // File-based form of the 384-wide default that keeps the aspect ratio.
        return printRasterImageFromFile(filePath, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    public static byte[] printRasterImageFromFile(String filePath, int targetWidth, int targetHeight) {
        return printRasterImageFromFile(filePath, targetWidth, targetHeight,
                RasterImageCompressor.MODE_AUTO);
    }

    /**
     * 从文件读取图片并转换为光栅打印数据
     * @param filePath     图片文件路径
     * @param targetWidth  目标宽度（像素）
     * @param targetHeight 目标高度（像素，0表示按比例缩放）
     * @param compressionMode 压缩模式，支持 {@link RasterImageCompressor#MODE_AUTO} /
     *                       {@link RasterImageCompressor#MODE_LINE_RLE} /
     *                       {@link RasterImageCompressor#MODE_JBIG} /
     *                       {@link RasterImageCompressor#MODE_GS_V0}
     * @return 处理后的打印机图片数据
     */
    public static byte[] printRasterImageFromFile(String filePath, int targetWidth, int targetHeight,
                                                  int compressionMode) {
        // Checks run from cheapest to most costly: empty path, invalid width, missing file, and
        // only then the decode.
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "文件路径为空");
            return null;
        }
        
        // 检查目标宽度是否有效
        if (targetWidth <= 0) {
            Log.e(TAG, "目标宽度无效: " + targetWidth);
            return null;
        }
        
        // 检查文件是否存在
        File file = new File(filePath);
        // This checks only that the file exists. A file that exists but can't be read or decoded
        // is caught by the null that decodeFile returns below.
        if (!file.exists()) {
            Log.e(TAG, "文件不存在: " + filePath);
            return null;
        }
        
        try {
            // 从文件读取图片
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap == null) {
                Log.e(TAG, "无法解码图片文件: " + filePath);
                return null;
            }
            
            // File-based conversion always uses threshold 128. A caller that needs another
            // threshold must decode the Bitmap itself and call the five-argument
            // bitmapToPrinterBytes.
            return bitmapToPrinterBytes(bitmap, targetWidth, targetHeight, 128, compressionMode);
        } catch (Exception e) {
            Log.e(TAG, "从文件读取图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 从字节数据创建图片并转换为打印机图片数据
     * @param imageData 图片字节数据
     * @return 打印机图片数据
     */
    public static byte[] printRasterImageFromData(byte[] imageData) {
        return printRasterImageFromData(imageData, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    /**
     * 从字节数据创建图片并转换为打印机图片数据（Raster模式，支持目标高度）
     * @param imageData 图片字节数据
     * @param targetWidth 目标宽度（像素）
     * @param targetHeight 目标高度（像素，0表示按比例缩放）
     * @return 打印机图片数据
     */
    public static byte[] printRasterImageFromData(byte[] imageData, int targetWidth, int targetHeight) {
        return printRasterImageFromData(imageData, targetWidth, targetHeight,
                RasterImageCompressor.MODE_AUTO);
    }

    public static byte[] printRasterImageFromData(byte[] imageData, int targetWidth, int targetHeight,
                                                  int compressionMode) {
        if (imageData == null || imageData.length == 0) {
            Log.e(TAG, "图片数据为空");
            return null;
        }
        
        // 检查目标宽度是否有效
        if (targetWidth <= 0) {
            Log.e(TAG, "目标宽度无效: " + targetWidth);
            return null;
        }
        
        try {
            // 将字节数据转换为Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // decodeByteArray returns null for bytes that are not a supported image format, so
            // corrupt data is reported through the log and a null result rather than an exception.
            if (bitmap == null) {
                Log.e(TAG, "无法解码图片数据");
                return null;
            }
            
            // Like the file variant, this always thresholds at 128.
            return bitmapToPrinterBytes(bitmap, targetWidth, targetHeight, 128, compressionMode);
        } catch (Exception e) {
            Log.e(TAG, "从字节数据创建图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 从像素数组创建图片并转换为打印机命令
     * @param pixels 像素数组
     * @param width 图片宽度
     * @param height 图片高度
     * @return 打印机图片打印命令
     */
    public static byte[] printRasterImageFromPixels(int[] pixels, int width, int height) {
        return printRasterImageFromPixels(pixels, width, height, PrinterConstants.PAPER_WIDTH_58MM, 0);
    }

    public static byte[] printRasterImageFromPixels(int[] pixels, int width, int height, int targetWidth, int targetHeight) {
        return printRasterImageFromPixels(pixels, width, height, targetWidth, targetHeight,
                RasterImageCompressor.MODE_AUTO);
    }

    /**
     * 从像素数组创建图片并转换为光栅打印命令（支持目标高度）
     * @param pixels       像素数组
     * @param width        图片宽度
     * @param height       图片高度
     * @param targetWidth  目标宽度（像素）
     * @param targetHeight 目标高度（像素，0表示按比例缩放）
     * @param compressionMode 压缩模式
     * @return 打印机图片打印命令
     */
    public static byte[] printRasterImageFromPixels(int[] pixels, int width, int height, int targetWidth, int targetHeight,
                                                    int compressionMode) {
        if (pixels == null || pixels.length == 0) {
            Log.e(TAG, "像素数据为空");
            return null;
        }
        
        // Zero or negative sizes are rejected before the length check, so that check only
        // multiplies positive values.
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "图片尺寸无效: " + width + "x" + height);
            return null;
        }
        
        // 检查目标宽度是否有效
        if (targetWidth <= 0) {
            Log.e(TAG, "目标宽度无效: " + targetWidth);
            return null;
        }
        
        // The array must hold exactly one ARGB int per pixel in row-major order, so a 10x4 image
        // needs 40 entries. Both longer and shorter arrays are rejected.
        if (pixels.length != width * height) {
            Log.e(TAG, "像素数据长度与图片尺寸不匹配");
            return null;
        }
        
        // Each int is taken as an ARGB_8888 color, the same layout that decodeImageToPixels
        // produces. Its output can therefore be passed back here with the width and height from
        // getImageDimensions.
        try {
            // 从像素数组创建Bitmap（假设是ARGB_8888格式）
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                Log.e(TAG, "无法从像素数据创建图片");
                return null;
            }
            
            // 使用指定的目标宽度和目标高度处理图片
            return bitmapToPrinterBytes(bitmap, targetWidth, targetHeight, 128, compressionMode);
        } catch (Exception e) {
            Log.e(TAG, "从像素数据创建图片失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 调整图片大小以适应打印机宽度（按比例缩放高度）
     * @param bitmap 原始图片
     * @param targetWidth 目标宽度（像素）
     * @return 调整大小后的图片
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int targetWidth) {
        return resizeBitmap(bitmap, targetWidth, 0);
    }
    
    /**
     * 调整图片大小，支持同时指定宽度和高度
     * @param bitmap 原始图片
     * @param targetWidth 目标宽度（像素，必须>0）
     * @param targetHeight 目标高度（像素，0表示按比例缩放，必须>=0）
     * @return 调整大小后的图片
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        // The scale factors are computed separately for each axis, so giving both a width and a
        // height can stretch the image: 800x600 to 384x384 gives scaleX 0.48 and scaleY 0.64. With
        // targetHeight 0, or any negative value, scaleY copies scaleX and the aspect ratio is
        // kept.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 计算缩放比例
        float scaleX, scaleY;
        
        // 宽度缩放比例
        scaleX = (float) targetWidth / (float) width;
        
        // 高度缩放比例
        if (targetHeight > 0) {
            // 如果指定了目标高度，使用目标高度计算缩放比例
            scaleY = (float) targetHeight / (float) height;
        } else {
            // 如果没有指定目标高度，保持宽高比，使用宽度缩放比例
            scaleY = scaleX;
        }
        
        // 创建缩放矩阵
        Matrix matrix = new Matrix();
        // Passing true as the filter flag below makes createBitmap filter while scaling. This
        // blends neighbouring pixels, so edges turn gray before thresholding decides them.
        matrix.postScale(scaleX, scaleY);
        
        // 创建缩放后的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
    
    /**
     * 转换为灰度图像
     * @param bitmap 原始图片
     * @return 灰度图像
     */
    private static Bitmap toGrayscale(Bitmap bitmap) {
        // Builds a new ARGB_8888 image pixel by pixel, using the same 0.299/0.587/0.114 luminance
        // weights as RasterImageCompressor.extractMonoRows. The int cast truncates the fraction,
        // so 149.7 becomes 149. Per-pixel getPixel and setPixel calls make the cost grow with
        // width times height.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 创建灰度图像
        Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                
                // 转换为灰度（使用标准灰度转换公式）
                int gray = (int) (0.299 * Color.red(pixel) + 
                                 0.587 * Color.green(pixel) + 
                                 0.114 * Color.blue(pixel));
                
                int grayPixel = Color.rgb(gray, gray, gray);
                grayscaleBitmap.setPixel(x, y, grayPixel);
            }
        }
        
        return grayscaleBitmap;
    }
    
    /**
     * 将图片转换为黑白二值图像（用于热敏打印机）
     * @param bitmap 原始图片
     * @return 黑白二值图像
     */
    public static Bitmap convertToBlackAndWhite(Bitmap bitmap) {
        if (bitmap == null) return null;
        
        // Uses a plain average of the channels rather than the weighted luminance in
        // extractMonoRows. Pure green (0, 255, 0) averages to 85 and turns black here, while its
        // luminance of 149 would print white there. The input bitmap is only read; a new bitmap is
        // returned.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 创建黑白图像
        Bitmap bwBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                
                // 转换为灰度
                int gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                // 透明像素按白纸处理
                gray = (gray * Color.alpha(pixel) + 255 * (255 - Color.alpha(pixel))) / 255;
                
                // 二值化（阈值128）
                int bwPixel = gray < 128 ? Color.BLACK : Color.WHITE;
                bwBitmap.setPixel(x, y, bwPixel);
            }
        }
        
        return bwBitmap;
    }
    
    /**
     * 从字节数据解码图片为像素数组
     * @param imageData 图片字节数据（支持JPG、PNG等格式）
     * @return 像素数组，失败返回null
     */
    public static int[] decodeImageToPixels(byte[] imageData) {
        if (imageData == null || imageData.length == 0) {
            Log.e(TAG, "图片数据为空");
            return null;
        }
        
        // Unlike the conversion methods, this does no scaling or thresholding. It returns the
        // full-resolution ARGB values of the decoded image.
        try {
            // 将字节数据转换为Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (bitmap == null) {
                Log.e(TAG, "无法解码图片数据");
                return null;
            }
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel in row-major order, with a row stride equal to the width, so pixel
            // (x, y) is at index y * width + x.
            int[] pixels = new int[width * height];
            
            // 使用 getPixels 方法获取所有像素数据（ARGB格式）
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            
            return pixels;
        } catch (Exception e) {
            Log.e(TAG, "解码图片数据失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 获取图片尺寸（width与height）
     * @param imageData 图片字节数据
     * @return [宽度, 高度]，失败返回null
     */
    public static int[] getImageDimensions(byte[] imageData) {
        if (imageData == null || imageData.length == 0) {
            Log.e(TAG, "图片数据为空");
            return null;
        }
        
        try {
            // 完整解码图片以获取尺寸
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (bitmap == null) {
                Log.e(TAG, "无法解码图片数据");
                return null;
            }
            
            return new int[]{bitmap.getWidth(), bitmap.getHeight()};
        } catch (Exception e) {
            Log.e(TAG, "获取图片尺寸失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 获取图片宽度
     * @param imageData 图片字节数据
     * @return 图片宽度，失败返回-1
     */
    public static int getImageWidth(byte[] imageData) {
        // getImageWidth and getImageHeight each decode the whole image again. When both are
        // needed, a single getImageDimensions call halves the work.
        int[] dimensions = getImageDimensions(imageData);
        return dimensions != null ? dimensions[0] : -1;
    }
    
    /**
     * 获取图片高度
     * @param imageData 图片字节数据
     * @return 图片高度，失败返回-1
     */
    public static int getImageHeight(byte[] imageData) {
        int[] dimensions = getImageDimensions(imageData);
        return dimensions != null ? dimensions[1] : -1;
    }

    /**
     * 从本地图片文件读取字节数据
     * @param filePath 图片文件路径
     * @return 图片字节数据，失败返回null
     */
    public static byte[] loadImageFromFile(String filePath) {
        // A path made only of spaces is rejected here by trim(). printRasterImageFromFile checks
        // isEmpty() only, so it lets such a path through to the exists() check.
        if (filePath == null || filePath.trim().isEmpty()) {
            Log.e(TAG, "文件路径为空");
            return null;
        }
        
        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "文件不存在: " + filePath);
            return null;
        }
        
        if (!file.canRead()) {
            Log.e(TAG, "文件无法读取: " + filePath);
            return null;
        }
        
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer size comes from file.length(). An empty file therefore yields a
            // zero-length array, which printRasterImageFromData then rejects as empty. The stream
            // is closed even when the read fails.
            byte[] imageData = new byte[(int) file.length()];
            fis.read(imageData);
            
            Log.d(TAG, "成功读取图片文件: " + filePath + ", 大小: " + imageData.length + " 字节");
            return imageData;
        } catch (IOException e) {
            Log.e(TAG, "读取图片文件失败: " + e.getMessage(), e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "读取图片文件异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 从本地文件读取图片并直接转换为打印机命令
     * 流程：本地图片 -> 字节 -> 解码 -> 光栅打印命令
     * @param filePath 图片文件路径
     * @param targetWidth 目标宽度（像素）
     * @param targetHeight 目标高度（像素）
     * @return 打印机图片打印命令，失败返回null
     */
    public static byte[] printRasterImageFromFileOptimized(String filePath, int targetWidth, int targetHeight) {
        // 1. 从本地图片中读取图片并到字节
        byte[] imageData = loadImageFromFile(filePath);
        // Loads the raw bytes and decodes them with decodeByteArray instead of decodeFile. A null
        // from loading is passed straight through, and the three-argument data overload always
        // applies threshold 128 and MODE_AUTO.
        if (imageData == null) {
            return null;
        }
        
        // 2. 转为光栅命令
        return printRasterImageFromData(imageData, targetWidth, targetHeight);
    }
    
}
