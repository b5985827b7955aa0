/*
 * Encodes 1-bit raster rows into printer command bytes in three forms: a single GS v 0 bitmap
 * command, one run-length-coded 1F 28 50 command per row, or JBIG-coded 1F 28 4A stripe commands
 * produced through JbigNative. Callers first build rows with extractMonoRows, then call compress.
 * compress always builds GS v 0 as the baseline and returns another encoding only when it is
 * strictly shorter. Every builder assumes rows is non-empty and that every row is as long as
 * rows[0].
 */
package com.renvirel.printerSDK.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public final class RasterImageCompressor {

    private static final String TAG = "RasterImageCompressor";

    /**
     * These are the mode values compress accepts. Any value other than 0, 1 or 2 takes the AUTO
     * path.
     */
    public static final int MODE_GS_V0 = 0;
    public static final int MODE_LINE_RLE = 1;
    public static final int MODE_JBIG = 2;
    public static final int MODE_AUTO = 3;

    private static final byte CMD_LINE_PREFIX_0 = 0x1F;
    private static final byte CMD_LINE_PREFIX_1 = 0x28;
    private static final byte CMD_LINE_PREFIX_2 = 0x50;

    private static final byte CMD_JBIG_PREFIX_0 = 0x1F;
    private static final byte CMD_JBIG_PREFIX_1 = 0x28;
    private static final byte CMD_JBIG_PREFIX_2 = 0x4A;

    private static final int JBIG_MAX_STRIPE_HEIGHT = 255; // stripe height is sent in a single byte

    private RasterImageCompressor() {}

    

    /**
     * 从位图提取单色逐行位数据。
     * 返回 {@code byte[height][(width + 7) / 8]}。
     * 阈值：luminance < threshold → 位为 1（黑色）。
     */
    public static byte[][] extractMonoRows(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to whole bytes. Width 10 gives 2 bytes per row: the second byte holds
        // pixels 8 and 9 in its top two bits, and its six padding bits stay 0, which prints white.
        int bytesPerLine = (width + 7) / 8;
        byte[][] rows = new byte[height][bytesPerLine];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                byte b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (x + bit >= width) break;
                    // The pixel is laid over white paper: a transparent pixel counts as white,
                    // a half-transparent one as the mix of its gray and white.
                    int pixel = bitmap.getPixel(x + bit, y);
                    int gray = (int) (0.299 * Color.red(pixel)
                            + 0.587 * Color.green(pixel)
                            + 0.114 * Color.blue(pixel));
                    gray = (gray * Color.alpha(pixel) + 255 * (255 - Color.alpha(pixel))) / 255;
                    if (gray < threshold) {
                        // Bits are packed most significant first, so the leftmost pixel of each
                        // group of eight is bit 7 and a set bit prints black.
                        b |= (byte) (1 << (7 - bit));
                    }
                }
                rows[y][x / 8] = b;
            }
        }
        return rows;
    }

    /** 将 rows 展平为 JBIG 编码器所需的连续缓冲区。 */
    public static byte[] flattenRows(byte[][] rows) {
        // Takes its row length from rows[0], so it expects a non-empty array of equal-length rows.
        int bytesPerLine = rows[0].length;
        byte[] flat = new byte[rows.length * bytesPerLine];
        for (int y = 0; y < rows.length; y++) {
            System.arraycopy(rows[y], 0, flat, y * bytesPerLine, bytesPerLine);
        }
        return flat;
    }

    // ---- GS v 0 raw bitmap -------------------------------------------------

    /** 构建完整的 {@code GS v 0 mode size} 指令，包含位图负载。 */
    public static byte[] buildGsV0(byte[][] rows, int height) {
        int bytesPerLine = rows[0].length;
        // The header is 8 bytes, with bytes-per-line and height each stored as little-endian
        // 16-bit values. 48 bytes per line and 300 rows give 30 00 2C 01, and 8 + 14400 = 14408
        // bytes in total.
        byte[] data = new byte[8 + height * bytesPerLine];
        int o = 0;
        data[o++] = 0x1D; // GS
        data[o++] = 0x76; // v
        data[o++] = 0x30; // 0
        data[o++] = 0x00; // mode = raster normal density
        data[o++] = (byte) (bytesPerLine & 0xFF);
        data[o++] = (byte) ((bytesPerLine >> 8) & 0xFF);
        data[o++] = (byte) (height & 0xFF);
        data[o++] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            System.arraycopy(rows[y], 0, data, o, bytesPerLine);
            o += bytesPerLine;
        }
        return data;
    }

    // ---- 行级 RLE (0x1F 0x28 0x50) -----------------------------------------

    /** 将每行编码为独立指令并拼接。 */
    public static byte[] buildLineRle(byte[][] rows, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(height * 16);
        for (int y = 0; y < height; y++) {
            byte[] lineCmd = buildSingleLineCommand(rows[y]);
            if (lineCmd == null) continue;
            out.write(lineCmd, 0, lineCmd.length);
        }
        return out.toByteArray();
    }

    private static byte[] buildSingleLineCommand(byte[] line) {
        byte[] payload = compressLinePayload(line);
        if (payload == null) return null;
        // Each row command is 5 header bytes plus the payload, whose length is stored as a
        // little-endian 16-bit value.
        byte[] cmd = new byte[5 + payload.length];
        cmd[0] = CMD_LINE_PREFIX_0;
        cmd[1] = CMD_LINE_PREFIX_1;
        cmd[2] = CMD_LINE_PREFIX_2;
        cmd[3] = (byte) (payload.length & 0xFF);
        cmd[4] = (byte) ((payload.length >> 8) & 0xFF);
        System.arraycopy(payload, 0, cmd, 5, payload.length);
        return cmd;
    }

    

    /**
     * 将一行编码为 (count, value) 对的 RLE 数据，count 最大 255；
     * 若 RLE 不比原始数据短，则返回以 0x00 开头的原始行数据。
     */
    static byte[] compressLinePayload(byte[] line) {
        ByteArrayOutputStream rle = new ByteArrayOutputStream(line.length * 2);
        int i = 0;
        // Example: a row of 48 zero bytes becomes the single pair (48, 0), two bytes in all. Runs
        // longer than 255 are split, so 300 equal bytes give (255, v) then (45, v).
        while (i < line.length) {
            byte value = line[i];
            int count = 1;
            while (i + count < line.length
                    && line[i + count] == value
                    && count < 0xFF) {
                count++;
            }
            rle.write(count);
            rle.write(value);
            i += count;
        }
        byte[] rleBytes = rle.toByteArray();
        // Falls back when the pairs are not shorter than the raw row plus one marker byte.
        // Alternating bytes in a 48-byte row give 96 RLE bytes, so the row is sent as 0x00
        // followed by its 48 raw bytes. The marker can't be mistaken for RLE data, because every
        // pair starts with a count of at least 1.
        if (rleBytes.length >= 1 + line.length) {
            byte[] raw = new byte[1 + line.length];
            raw[0] = 0x00;
            System.arraycopy(line, 0, raw, 1, line.length);
            return raw;
        }
        return rleBytes;
    }

    // ---- JBIG stripes ---------------------------------------------------------

    /**
     * 通过 JNI 将位图进行 JBIG 编码,并包装为一个或多个
     * {@code 1F 28 4A} 指令。超过 {@link #JBIG_MAX_STRIPE_HEIGHT}
     * 的位图会被拆分为多个条带,顺序打印。
     *
     * 如果原生编码器不可用或编码失败返回 {@code null}。
     */
    public static byte[] buildJbig(byte[][] rows, int width, int height) {
        // Returns null at once when the native library is missing; compress and pickSmaller treat
        // that as having no JBIG candidate.
        if (!JbigNative.isAvailable()) return null;
        int bytesPerLine = rows[0].length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int y = 0; y < height; y += JBIG_MAX_STRIPE_HEIGHT) {
            // Example: 600 rows become stripes of 255, 255 and 90 rows, each encoded on its own
            // and written out in order.
            int stripeHeight = Math.min(JBIG_MAX_STRIPE_HEIGHT, height - y);
            byte[][] stripe = new byte[stripeHeight][];
            System.arraycopy(rows, y, stripe, 0, stripeHeight);
            byte[] flat = flattenRows(stripe);
            byte[] jbigData = JbigNative.encodeSafe(flat, width, stripeHeight, bytesPerLine);
            // If any stripe fails, the whole JBIG result is dropped, so the output is never a mix
            // of encodings.
            if (jbigData == null) return null;
            byte[] cmd = buildJbigStripeCommand(width, stripeHeight, jbigData);
            out.write(cmd, 0, cmd.length);
        }
        return out.toByteArray();
    }

    private static byte[] buildJbigStripeCommand(int widthDots, int heightDots, byte[] jbigData) {
        // The length field covers the 3 size bytes (width low, width high, height) plus the JBIG
        // data. So 1000 encoded bytes give a payloadLen of 1003 and a command of 1008 bytes.
        int payloadLen = 3 + jbigData.length;
        byte[] cmd = new byte[5 + 3 + jbigData.length];
        int o = 0;
        cmd[o++] = CMD_JBIG_PREFIX_0;
        cmd[o++] = CMD_JBIG_PREFIX_1;
        cmd[o++] = CMD_JBIG_PREFIX_2;
        cmd[o++] = (byte) (payloadLen & 0xFF);
        cmd[o++] = (byte) ((payloadLen >> 8) & 0xFF);
        cmd[o++] = (byte) (widthDots & 0xFF);
        cmd[o++] = (byte) ((widthDots >> 8) & 0xFF);
        cmd[o++] = (byte) (heightDots & 0xFF); // HL — assume ≤ 255
        System.arraycopy(jbigData, 0, cmd, o, jbigData.length);
        return cmd;
    }

    // ---- Top-level selector ------------------------------------------------

    /**
     * 选择最优编码,返回可直接发送到打印机的字节数组。
     *
     * <p>AUTO 行为:计算 GS v 0 / JBIG 两者,选择较小者。LINE_RLE
     * 是显式可选模式。
     */
    public static byte[] compress(byte[][] rows, int width, int height, int mode) {
        // GS v 0 is built first because it is the fallback for every mode and the size every other
        // encoding must beat.
        byte[] gsV0 = buildGsV0(rows, height);

        if (mode == MODE_GS_V0) {
            return gsV0;
        }
        byte[] rle = buildLineRle(rows, height);
        byte[] jbig = buildJbig(rows, width, height);
        // In each explicit mode the candidate is used only if it is strictly shorter than GS v 0;
        // a tie, or a null candidate, keeps GS v 0.
        if (mode == MODE_LINE_RLE) {
            return pickSmaller(gsV0, rle, "LINE_RLE");
        }
        if (mode == MODE_JBIG) {
            return pickSmaller(gsV0, jbig, "JBIG");
        }

        // Without the native encoder, jbig is null, so AUTO always returns GS v 0.
        byte[] best = gsV0;
        String chosen = "GS_V0";
        if (jbig != null && jbig.length < best.length) {
            best = jbig;
            chosen = "JBIG";
        }
        // LINE_RLE 保留为显式可选模式；除非调用方传入 MODE_LINE_RLE，AUTO 不会选它。
        Log.d(TAG, String.format("AUTO compression: %s (%d bytes), gs=%d, jbig=%d (rle=%d ignored in AUTO)",
                chosen, best.length, gsV0.length, jbig == null ? -1 : jbig.length,
                rle == null ? -1 : rle.length));
        return best;
    }

    private static byte[] pickSmaller(byte[] gsV0, byte[] candidate, String name) {
        if (candidate != null && candidate.length < gsV0.length) {
            Log.d(TAG, name + " chosen: " + candidate.length + " < " + gsV0.length);
            return candidate;
        }
        Log.d(TAG, name + " skipped, fallback GS v 0: " + gsV0.length);
        return gsV0;
    }
}
