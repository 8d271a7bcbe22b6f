/*
 * Reversible string scrambling: encrypt XORs each UTF-8 byte with a cycling key byte and with the
 * low eight bits of its index, then writes the bytes as hex. decrypt parses the hex and applies
 * the same two XORs, which undo themselves. test runs one round trip and prints the outcome.
 */
package com.android.bt.scale.common.utils;

import java.io.UnsupportedEncodingException;

public class XORUtils {
    private static final byte[] key = {0x00, 0x00, 0x00};
    /**
     * 将字符转换为byte
     * @param c char
     * @return byte
     */
    private static byte charToByte(char c) {
        // Characters outside 0-9 and A-F make indexOf return -1, cast to byte -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 把字节数组转换成16进制字符串
     * @param bArray bArray
     * @return String
     */
    private static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder("");
        if (bArray == null || bArray.length <= 0) {
            return null;
        }
        String sTmp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255; single digits are zero-padded,
            // so 0x0A becomes "0a", and output is lowercase.
            sTmp = Integer.toHexString(0xFF & bArray[i]);
            if (sTmp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTmp);
        }
        return sb.toString();
    }

    /**
     * 把16进制字符串转换成字节数组
     * @param hexString hexString
     * @return byteArray
     */
    private static byte[] hexStringToBytes(String hexString)  {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Uppercased because charToByte only looks up uppercase digits.
        hexString = hexString.toUpperCase();
        // Odd-length input drops its last character.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 加密，先异或，再转换为hex, 返回新的字符串
     * @param content 内容
     * @return String
     */
    public static String encrypt(String content) {
        if (content == null || content.length() == 0) {
            return null;
        }
        try {
            byte[] b1 = content.getBytes("utf-8");
            byte[] bytes = new byte[b1.length];
            for (int i=0;i< b1.length;i++) {
                // The index term wraps every 256 bytes; e.g. the byte at index 300 is XORed with
                // 300 & 0xFF = 44.
                bytes[i] = (byte) (b1[i] ^ key[i % key.length] ^ (i & 0xFF));
            }
            return bytesToHexString(bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密，先字符串转换为hex，再异或解密
     * @param content 字符串内容
     * @return String
     */
    public static String decrypt(String content) {
        if (content == null || content.length() == 0) {
            return null;
        }
        // Not null here, since null and empty input returned above.
        byte[] bytes = hexStringToBytes(content);
        byte[] bs = new byte[bytes.length];
        for(int i = 0; i <bytes.length; i++) {
            bs[i] = (byte) (bytes[i] ^ key[i % key.length] ^ (i & 0xFF));
        }
        return new String(bs);
    }

    /**
     * 测试加密解密
     */
    public static void test() {
        try {
            String content = "?json=252547455222441122541225";
            System.out.println("加密前的内容：" + content);
            String encrypt = encrypt(content);
            // The hex length is twice the UTF-8 byte count of the input.
            System.out.println("加密后的内容：" + encrypt + " 长度：" + encrypt.length());
            String decrypt = decrypt(encrypt);
            System.out.println("解密后的内容：" + decrypt);
            // Succeeds only if decrypt restored the exact input.
            if (content.equals(decrypt)) {
                System.out.println("异或算法加密/解密测试成功");
            } else {
                System.out.println("异或算法加密/解密测试失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
