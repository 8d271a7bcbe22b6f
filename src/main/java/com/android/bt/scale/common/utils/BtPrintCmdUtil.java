/*
 * Builds ESC/POS byte commands for a Bluetooth receipt printer: font size, alignment, bold, line
 * feed, cash drawer, CODE128 barcode and raster images. Each method returns a new array that the
 * caller sends to the printer in order. Size, alignment and bold stay in effect on the printer
 * until another command changes them. Both image methods go through print_bitmap, which packs
 * black-and-white pixels into raster bits, and both return null when no bitmap is available.
 */
package com.android.bt.scale.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.charset.Charset;

/**
 * 蓝牙小票打印机ESC/POS指令
 */
public class BtPrintCmdUtil {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    // 二维码图片的边长，单位点
    private static final int QR_CODE_SIZE = 240;

    /**
     * 打开钱箱：ESC p m t1 t2
     */
    public static byte[] open_cashbox() {
        return new byte[]{ESC, 0x70, 0x00, 0x19, (byte) 0xFA};
    }

    /**
     * 正常字号：GS ! 0
     */
    public static byte[] normal_height() {
        return new byte[]{GS, 0x21, 0x00};
    }

    /**
     * 2倍字号（宽高都放大）：GS ! 0x11
     */
    public static byte[] double_height() {
        return new byte[]{GS, 0x21, 0x11};
    }

    /**
     * 3倍字号（宽高都放大）：GS ! 0x22
     */
    public static byte[] three_height() {
        return new byte[]{GS, 0x21, 0x22};
    }

    /**
     * 左对齐：ESC a 0
     */
    public static byte[] justification_left() {
        return new byte[]{ESC, 0x61, 0x00};
    }

    /**
     * 居中：ESC a 1
     */
    public static byte[] justification_center() {
        return new byte[]{ESC, 0x61, 0x01};
    }

    /**
     * 右对齐：ESC a 2
     */
    public static byte[] justification_right() {
        return new byte[]{ESC, 0x61, 0x02};
    }

    /**
     * 换行
     */
    public static byte[] print_linefeed() {
        return new byte[]{LF};
    }

    /**
     * 加粗：ESC E 1
     */
    public static byte[] emphasized_on() {
        return new byte[]{ESC, 0x45, 0x01};
    }

    /**
     * 取消加粗：ESC E 0
     */
    public static byte[] emphasized_off() {
        return new byte[]{ESC, 0x45, 0x00};
    }

    /**
     * 条码文字位置：GS H n，0不打印，1在条码上方，2在条码下方，3上下都打印
     */
    public static byte[] print_bar_code128_sub_text(int position) {
        // The int is cast to a byte, so only its low 8 bits are sent.
        return new byte[]{GS, 0x48, (byte) position};
    }

    /**
     * 条码线条宽度：GS w n，n为2-6
     */
    public static byte[] print_bar_code128_wight(int width) {
        // As with the other setters, only the low 8 bits of width reach the printer.
        return new byte[]{GS, 0x77, (byte) width};
    }

    /**
     * 条码高度：GS h n，n为1-255点
     */
    public static byte[] print_bar_code128_hight(int height) {
        return new byte[]{GS, 0x68, (byte) height};
    }

    /**
     * 打印CODE128条码：GS k 73 n {B 内容，使用字符集B
     */
    public static byte[] print_bar_code128(String content) {
        // Characters outside ASCII are encoded as '?', because US-ASCII replaces characters it
        // cannot map.
        byte[] data = content.getBytes(Charset.forName("US-ASCII"));
        // Six header bytes come before the data: GS, k, 73, the length byte and the two code-set
        // bytes.
        byte[] cmd = new byte[data.length + 6];
        cmd[0] = GS;
        cmd[1] = 0x6B;
        cmd[2] = 73;
        // The length counts the two-byte "{B" prefix too, so "123" gives 5 and a 9-byte array.
        // Content longer than 253 characters overflows this single byte.
        cmd[3] = (byte) (data.length + 2);
        cmd[4] = '{';
        cmd[5] = 'B';
        System.arraycopy(data, 0, cmd, 6, data.length);
        return cmd;
    }

    /**
     * 打印图片文件，图片读取失败时返回null
     */
    public static byte[] print_image(String filePath) {
        // decodeFile returns null for a missing or undecodable file, and that null is passed on to
        // the caller.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        return print_bitmap(bitmap);
    }

    /**
     * 把内容生成二维码图片后打印，生成失败时返回null
     */
    public static byte[] print_qrCode_image(String content) {
        // A 240 by 240 image packs into 30 bytes per row, so the command is 8 + 30 × 240 = 7208
        // bytes.
        Bitmap bitmap = ScaleUtil.createQRImage(content, QR_CODE_SIZE, QR_CODE_SIZE);
        if (bitmap == null) {
            return null;
        }
        return print_bitmap(bitmap);
    }

    /**
     * 位图光栅打印：GS v 0 m xL xH yL yH 数据，每个字节8个点，1为黑色
     */
    private static byte[] print_bitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The index y × width + x below relies on this array holding width × height pixels in row
        // order.
        int[] pixels = ScaleUtil.convertToBMW(bitmap);
        // Rounds up to whole bytes. For example, a width of 10 needs 2 bytes per row, and the last
        // 6 bits of each row stay 0 as padding.
        int widthBytes = (width + 7) / 8;

        byte[] cmd = new byte[8 + widthBytes * height];
        cmd[0] = GS;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = 0x00;
        // Width in bytes and height in dots are each sent as a low byte then a high byte; for
        // example, height 300 gives 0x2C then 0x01.
        cmd[4] = (byte) (widthBytes & 0xFF);
        cmd[5] = (byte) ((widthBytes >> 8) & 0xFF);
        cmd[6] = (byte) (height & 0xFF);
        cmd[7] = (byte) ((height >> 8) & 0xFF);
        // A new byte array starts at zero, so white dots need no writing, and only non-white
        // pixels set a bit.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // convertToBMW leaves every pixel either opaque white or opaque black.
                if (pixels[y * width + x] != 0xFFFFFFFF) {
                    // Bit 7 is the leftmost dot of each byte. For example, x = 9 lands in byte 1
                    // of the row with mask 0x80 >> 1 = 0x40.
                    cmd[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return cmd;
    }
}
