/*
 * Turns a string into a short key through pinyin4j. Each Chinese character becomes the first
 * letter of its first reading, in lowercase and without tone marks. Every other char is copied
 * unchanged.
 */
package com.android.bt.scale.common.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音工具类
 */
public class PinYinUtils {

    /**
     * 取每个汉字拼音的首字母，其他字符原样保留，例如"红富士apple"得到"hfsapple"。
     * 多音字取第一个读音。
     */
    public static String getPinYin(String source) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

        StringBuilder builder = new StringBuilder();
        // The loop works per UTF-16 char and appends exactly one char each time, so the result is
        // always as long as the source.
        for (char c : source.toCharArray()) {
            String[] pinyins = null;
            // A BadHanyuPinyinOutputFormatCombination is only printed. pinyins then stays null,
            // and the character is appended unchanged, the same as for non-Chinese input.
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // Characters that are not Chinese give null and are kept as they are.
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                builder.append(pinyins[0].charAt(0));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
