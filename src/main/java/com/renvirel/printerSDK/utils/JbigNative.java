/*
 * Loads the jbig_encoder native library once, when the class is initialised, and gives
 * RasterImageCompressor access to its JBIG encoder. It records whether loading worked, so callers
 * can check isAvailable and fall back to other encodings when it is false.
 */
package com.renvirel.printerSDK.utils;

import android.util.Log;

/**
 * JBIG 编码器的 JNI 薄封装。
 *
 * <p>加载本地库 {@code jbig_encoder}；加载失败时 {@link #isAvailable()}
 * 返回 {@code false}。由 {@link RasterImageCompressor} 调用。
 */
public final class JbigNative {

    private static final String TAG = "JbigNative";
    private static final boolean NATIVE_AVAILABLE;

    static {
        // A missing or incompatible library is caught here, so class initialisation still succeeds
        // and later calls see false instead of failing.
        boolean ok;
        try {
            System.loadLibrary("jbig_encoder");
            ok = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "JBIG native encoder not loaded: " + e.getMessage());
            ok = false;
        }
        NATIVE_AVAILABLE = ok;
    }

    private JbigNative() {}

    /** 如果本地编码器可用，返回 {@code true}。 */
    public static boolean isAvailable() {
        return NATIVE_AVAILABLE;
    }

    /**
     * 将单色光栅编码为 JBIG 字节流。
     *
     * @param rawBmp       逐行连续的 1 bpp 位图数据
     * @param width        光栅宽度（像素）
     * @param height       光栅高度（像素）
     * @param bytesPerLine 每行字节数
     * @return 编码后的字节
     */
    public static native byte[] encode(byte[] rawBmp,
                                       int width,
                                       int height,
                                       int bytesPerLine);

    /**
     * 便利包装器：如果编码器不可用、输入为空或编码失败，返回 {@code null}。
     */
    public static byte[] encodeSafe(byte[] rawBmp, int width, int height, int bytesPerLine) {
        // The availability check comes first because calling the native method without the library
        // loaded throws UnsatisfiedLinkError. That is an Error, which the Exception catch below
        // does not handle.
        if (!NATIVE_AVAILABLE || rawBmp == null) return null;
        try {
            return encode(rawBmp, width, height, bytesPerLine);
        } catch (Exception e) {
            Log.e(TAG, "JBIG encode failed", e);
            return null;
        }
    }
}
