/*
 * Checks user input strings against fixed regular expressions. Each method except isContainChinese
 * matches the whole string with Pattern.matches. isContainChinese instead searches for any one
 * character in the U+4E00 to U+9FA5 range. Every call compiles its pattern anew.
 */
package com.android.bt.scale.common.utils;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class PatternUtil {

    /**
     * 手机号码：1开头的11位数字，第二位为3-9
     */
    public static boolean isMobilePhone(String str) {
        return Pattern.matches("^1[3-9]\\d{9}$", str);
    }

    /**
     * 密码：6-18位，由字母、数字、特殊字符(?@!~$^*_)其中任意两种组成
     */
    public static boolean isValidPassword(String str) {
        // The three lookaheads reject input made only of letters, only of digits or only of the
        // listed symbols, so "abcdef" and "123456" fail while "abc123" passes. Any character
        // outside the final class also fails.
        return Pattern.matches(
                "^(?![a-zA-Z]+$)(?![0-9]+$)(?![?@!~$^*_]+$)[a-zA-Z0-9?@!~$^*_]{6,18}$", str);
    }

    /**
     * 短信验证码：6位数字
     */
    public static boolean isValidMsgCode(String str) {
        return Pattern.matches("^\\d{6}$", str);
    }

    /**
     * 名称（设备、店铺、昵称、地址等）：由数字、字母、中文、下划线组成
     */
    public static boolean isValidScaleName(String str) {
        return Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", str);
    }

    /**
     * 是否包含中文
     */
    public static boolean isContainChinese(String str) {
        return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find();
    }

    /**
     * 商品号、条码高度：1-255的整数
     */
    public static boolean isValidGoodNumber(String str) {
        // The alternatives cover 1-9, 10-99, 100-199, 200-249 and 250-255, so "05", "0" and "256"
        // are all rejected.
        return Pattern.matches("^([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])$", str);
    }

    /**
     * 商品拼音首字母：只由字母组成
     */
    public static boolean isValidGoodName(String str) {
        return Pattern.matches("^[a-zA-Z]+$", str);
    }

    /**
     * 长沙银行商户编号：E加13位数字
     */
    public static boolean isCbsMerchantId(String str) {
        return Pattern.matches("^E\\d{13}$", str);
    }

    /**
     * 是否全为数字
     */
    public static boolean isNumeric(String str) {
        return Pattern.matches("^\\d+$", str);
    }

    /**
     * 员工登录账号：4-12位数字和字母
     */
    public static boolean isValidUserName(String str) {
        return Pattern.matches("^[a-zA-Z0-9]{4,12}$", str);
    }
}
