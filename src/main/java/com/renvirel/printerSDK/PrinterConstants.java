/*
 * Collects the numeric selector values and fixed command byte sequences that the printer SDK sends
 * to a device. Some groups are plain enumerations, such as alignment, cut, barcode type, QR size,
 * direction and encoding. Others are single-bit values that can be combined with OR, namely status
 * and print mode. Everything is static final, so no instance state exists. Several names share one
 * value: the deprecated barcode names match their BARCODE_TYPE_ twins, CMD_INIT and
 * CMD_RESET_PRINTER hold the same bytes, and so do CMD_CLEAR_BUFFER and CMD_CANCEL_PRINT.
 */
package com.renvirel.printerSDK;

/**
 * 打印机常量定义类
 * 包含所有ESC/POS命令常量、配置参数、状态定义等
 */
public class PrinterConstants {

    // ==================== 对齐方式常量 ====================
    public static final int ALIGNMENT_LEFT = 0x00;
    /**
     * Left, center and right take the consecutive values 0, 1 and 2, so a valid alignment always
     * lies in the range 0–2.
     */
    public static final int ALIGNMENT_CENTER = 0x01;
    public static final int ALIGNMENT_RIGHT = 0x02;
    
    // ==================== 切纸常量 ====================
    public static final int CUT_FULL = 0x00;
    /**
     * Full cut is 0 and partial cut is 1; no other cut mode is defined.
     */
    public static final int CUT_PARTIAL = 0x01;
    
    // ==================== 纸宽常量 ====================
    public static final int PAPER_WIDTH_58MM = 384;  // 58mm纸宽
    /**
     * Both widths are multiples of 8 (384 = 48 × 8 and 576 = 72 × 8), so a row of one-bit pixels
     * at either width fills whole bytes with no padding.
     */
    public static final int PAPER_WIDTH_80MM = 576;  // 80mm纸宽
    
    // ==================== NV图片打印模式常量 ====================
    public static final int NV_BITMAP_MODE_NORMAL = 0;
    public static final int NV_BITMAP_MODE_DOUBLE_WIDTH = 1;
    public static final int NV_BITMAP_MODE_DOUBLE_HEIGHT = 2;
    /**
     * Double-both is the sum of the two single flags: 1 | 2 = 3.
     */
    public static final int NV_BITMAP_MODE_DOUBLE_BOTH = 3;
    
    // ==================== 条码类型常量 ====================
    public static final int BARCODE_HRI_NONE = 0x00;
    /**
     * Only 0 and 2 are defined here; the value 1 has no constant.
     */
    public static final int BARCODE_HRI_BELOW = 0x02;

    // ==================== 一维码系统字符常量 ====================
    public static final int BARCODE_TYPE_UPC_A = 65;      // 0x41
    /**
     * The nine types run consecutively from 65 to 73, so each one equals 65 plus its position in
     * this list; for example, CODE128 = 65 + 8 = 73.
     */
    public static final int BARCODE_TYPE_UPC_E = 66;      // 0x42
    public static final int BARCODE_TYPE_EAN13 = 67;      // 0x43
    public static final int BARCODE_TYPE_EAN8 = 68;       // 0x44
    public static final int BARCODE_TYPE_CODE39 = 69;     // 0x45
    public static final int BARCODE_TYPE_ITF = 70;        // 0x46
    public static final int BARCODE_TYPE_CODABAR = 71;    // 0x47
    public static final int BARCODE_TYPE_CODE93 = 72;     // 0x48
    public static final int BARCODE_TYPE_CODE128 = 73;    // 0x49
    
    // ==================== 向后兼容的条码类型常量 ====================
    // 保持向后兼容性，建议使用上面的常量
    @Deprecated
    public static final int BARCODE_CODE128 = BARCODE_TYPE_CODE128;
    /**
     * These aliases are compile-time constants with the same values as the BARCODE_TYPE_ names, so
     * either name yields the same byte; for example, both give 69 for CODE39.
     */
    @Deprecated
    public static final int BARCODE_CODE39 = BARCODE_TYPE_CODE39;
    @Deprecated
    public static final int BARCODE_EAN13 = BARCODE_TYPE_EAN13;
    
    // ==================== QR码常量 ====================
    public static final int QRCODE_SIZE_SMALL = 1;
    /**
     * QR sizes run 1–3, starting at 1 rather than 0.
     */
    public static final int QRCODE_SIZE_NORMAL = 2;
    public static final int QRCODE_SIZE_LARGE = 3;

    // ==================== QR容錯校正等級常量 ====================
    /**
     * QR容錯校正等級 - L模式
     * 7% 容錯 - 速度最快但容錯能力最低
     */
    public static final int QR_ECC_LEVEL_L = 1;
    
    /**
     * QR容錯校正等級 - M模式  
     * 15% 容錯
     */
    public static final int QR_ECC_LEVEL_M = 2;
    
    /**
     * QR容錯校正等級 - Q模式
     * 25% 容錯
     */
    public static final int QR_ECC_LEVEL_Q = 3;
    
    /**
     * QR容錯校正等級 - H模式
     * 30% 容錯 - 容錯能力最高
     */
    public static final int QR_ECC_LEVEL_H = 4;

    // ==================== 列印方向常量 (0-3) ====================
    /**
     * print_dir : 1 byte
     * 設置列印方向，print_dir只有0,1,2,3這四個值
     */
    public static final int PAGE_DIRECTION_LEFT_TO_RIGHT = 0;
    public static final int PAGE_DIRECTION_BOTTOM_TO_TOP = 1;
    public static final int PAGE_DIRECTION_RIGHT_TO_LEFT = 2;
    /**
     * All four directions fit in the 0–3 range, one value each.
     */
    public static final int PAGE_DIRECTION_TOP_TO_BOTTOM = 3;

    // ==================== 打印机状态常量 ====================
    public static final int STATUS_OFFLINE = 0x00;
    /**
     * Each non-zero status is a distinct single bit, so states combine with OR; for example, paper
     * out plus cover open = 0x02 | 0x04 = 0x06. OFFLINE is 0, meaning no bit is set, so it cannot
     * be tested with AND.
     */
    public static final int STATUS_ONLINE = 0x01;
    public static final int STATUS_PAPER_OUT = 0x02;
    public static final int STATUS_COVER_OPEN = 0x04;

    
    // ==================== 状态类型常量 ====================
    public static final int STATUS_TYPE_PRINTER = 1;
    /**
     * These type selectors overlap numerically with the status bits above (STATUS_TYPE_PRINTER =
     * STATUS_ONLINE = 1), so the two groups must not be mixed.
     */
    public static final int STATUS_TYPE_OFFLINE = 2;
    public static final int STATUS_TYPE_ERROR = 3;
    public static final int STATUS_TYPE_PAPER_SENSOR = 4;
    

    // ==================== 钱箱常量 ====================
    public static final int CASH_DRAWER_PIN2 = 0x00;
    /**
     * Pin 2 is 0 and pin 5 is 1.
     */
    public static final int CASH_DRAWER_PIN5 = 0x01;
    
    // ==================== 蜂鸣器常量 ====================
    public static final int BEEP_DEFAULT_COUNT = 1;
    public static final int BEEP_DEFAULT_DURATION = 100;
    
    // ==================== 图片压缩常量 ====================
    public static final int RASTER_COMPRESSION_GS_V0 = 0x00;
    /**
     * Values 0–2 each name one concrete encoding, while AUTO = 3 selects among them rather than
     * naming a fourth format.
     */
    public static final int RASTER_COMPRESSION_LINE_RLE = 0x01;
    public static final int RASTER_COMPRESSION_JBIG = 0x02;
    public static final int RASTER_COMPRESSION_AUTO = 0x03; // 自动选择最优压缩模式
    
    // ==================== JPL标签模式常量 ====================
    
    /**
     * 标签字体高度
     */
    public static final int LABEL_FONT_HEIGHT_24 = 0x18;
    
    /**
     * 标签条码类型
     */
    public static final int LABEL_BARCODE_TYPE_CODE128 = 0x08;
    
    /**
     * 标签条码相关常量
     */
    public static final int LABEL_BARCODE_HEIGHT_DEFAULT = 80;
    /**
     * 0x02 is the decimal 2 that the name gives, whereas the default height of 80 is written in
     * decimal.
     */
    public static final int LABEL_BARCODE_UNIT_WIDTH_2 = 0x02;

    // ==================== 汉字编码常量 ====================
    /** 汉字编码方式：GBK编码 */
    public static final int DOUBLE_BYTE_ENCODING_GBK = 0x00;
    /** 汉字编码方式：UTF-8编码 */
    public static final int DOUBLE_BYTE_ENCODING_UTF8 = 0x01;
    /** 汉字编码方式：BIG5编码 */
    public static final int DOUBLE_BYTE_ENCODING_BIG5 = 0x03;

    // ==================== 字体类型常量 ====================
    /** 英文字体：Type A */
    public static final int ASCII_FONT_TYPE_A = 0;
    /** 英文字体：Type B */
    public static final int ASCII_FONT_TYPE_B = 1;


    // ==================== 行间距常量 ====================
    /** 默认行间距 */
    public static final int LINE_SPACING_DEFAULT = 0;
    /** 1/8英寸行间距 */
    public static final int LINE_SPACING_1_8 = 1;
    /** 1/6英寸行间距 */
    public static final int LINE_SPACING_1_6 = 2;

    // ==================== 打印模式常量 ====================
    public static final int PRINT_MODE_NORMAL = 0;
    /**
     * WIDTH, HEIGHT, BOLD, REVERSE and UNDERLINE are distinct bits (1, 2, 8, 16, 128), and DOUBLE
     * = 1 | 2 = 3. Flags combine with OR; for example, bold plus underline = 8 | 128 = 136.
     */
    public static final int PRINT_MODE_DOUBLE_WIDTH = 1;
    public static final int PRINT_MODE_DOUBLE_HEIGHT = 2;
    public static final int PRINT_MODE_DOUBLE = 3;
    public static final int PRINT_MODE_BOLD = 8;
    public static final int PRINT_MODE_REVERSE = 16;
    public static final int PRINT_MODE_UNDERLINE = 128;

    // ==================== 汉字双倍尺寸常量 ====================
    /** 汉字正常尺寸 */
    public static final int CHINESE_DOUBLE_SIZE_NORMAL = 0;
    /** 汉字双倍宽高 */
    public static final int CHINESE_DOUBLE_SIZE_ON = 1;

    // 初始化打印机指令
    public static final byte[] CMD_INIT = {0x1B, 0x40};
    
    // 切纸指令
    public static final byte[] CMD_CUT = {0x1D, 0x56, 0x00};
    
    // 换行指令
    public static final byte[] CMD_FEED_LINE = {0x0A};
    
    // 走纸指令
    public static final byte[] CMD_FEED_PAPER = {0x1B, 0x4A, 0x00};
    
    // 清空缓冲区指令 (CAN字符)
    public static final byte[] CMD_CLEAR_BUFFER = {0x18};
    
    // 取消打印作业指令 (与CMD_CLEAR_BUFFER相同，CAN字符)
    public static final byte[] CMD_CANCEL_PRINT = {0x18};
    
    // 复位打印机指令
    public static final byte[] CMD_RESET_PRINTER = {0x1B, 0x40};
    
    // 页模式选择指令
    public static final byte[] CMD_SELECT_PAGE_MODE = {0x1B, 0x4C};
    
    // 退出页模式指令
    public static final byte[] CMD_EXIT_PAGE_MODE = {0x1B, 0x53};
    
    // 自检指令
    public static final byte[] CMD_SELF_TEST = {0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02};
    
    /**
     * A two-byte self-test sequence kept as its own array, separate from the seven-byte
     * CMD_SELF_TEST above.
     */
    public static final byte[] CMD_SELF_TEST_DC2_T = {0x12, 0x54};
    
    // ==================== JPL标签模式指令 ====================
    
    /**
     * 启用标签模式
     * 指令格式: 1C 4C
     */
    public static final byte[] JPL_ENABLE_LABEL_MODE = {0x1C, 0x4C};
    
    /**
     * 退出标签模式
     * 指令格式: 1C 4C 00
     */
    public static final byte[] JPL_DISABLE_LABEL_MODE = {0x1C, 0x4C, 0x00};

    /**
     * 回吐纸张，以便下次打印
     */
    public static final byte[] JPL_BACK_PAPER_TO_PRINT_POSITION = {0x1C, 0x42};
    
    
    /**
     * 选择标签列印并执行打印
     * 指令格式: 1A 4F 01 01
     * 用于打印标签的标准指令
     */
    public static final byte[] JPL_PAGE_PRINT_SINGLE = {0x1A, 0x4F, 0x01, 0x01};

    /**
     * 标签列印并执行打印
     * 指令格式: 1C 50 01
     * 用于打印当前设置的标签
     */
    public static final byte[] JPL_PAGE_PRINT_SINGLE_FS = {0x1C, 0x50, 0x01};

    // ================== JPL绘制文字模式常量 ====================
    /**
     * 基础绘制文字模式
     */
    public static final byte JPL_DRAW_TEXT_BASIC = 0;
    /**
     * 高级绘制文字模式
     */
    public static final byte JPL_DRAW_TEXT_ADVANCED = 1;

}
