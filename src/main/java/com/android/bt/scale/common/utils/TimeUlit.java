/*
 * Computes period boundaries for server queries. It formats a millisecond time down to its day,
 * month or year in the default time zone, appends a fixed clock time, parses the result back and
 * divides by 1000 to get seconds. Month end uses Calendar to find the last day, then reuses the
 * day-end path. getLastMonth and getLastDateTime shift a Calendar instead of formatting. Each call
 * creates its own SimpleDateFormat, so threads never share a formatter.
 */
package com.android.bt.scale.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类。getXxxStartTime/getXxxEndTime传入毫秒，返回秒（服务器查询时间的单位）。
 */
public class TimeUlit {

    /**
     * 毫秒时间转为指定格式的字符串，例如"yyyy-MM-dd HH:mm:ss"
     */
    public static String timeMillisToDateStr(long timeMillis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeMillis));
    }

    /**
     * 指定格式的时间字符串转为毫秒时间
     */
    public static long dateStrToTimeMillis(String dateStr, String format) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.parse(dateStr).getTime();
    }

    /**
     * 当天0点0分0秒，单位秒
     */
    public static long getDateStartTime(long timeMillis) throws ParseException {
        String day = timeMillisToDateStr(timeMillis, "yyyy-MM-dd");
        // Parsing a whole clock second makes the division by 1000 exact; the end methods parse to
        // 23:59:59.000, not to the last millisecond of the period.
        return dateStrToTimeMillis(day + " 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000;
    }

    /**
     * 当天23点59分59秒，单位秒
     */
    public static long getDateEndTime(long timeMillis) throws ParseException {
        String day = timeMillisToDateStr(timeMillis, "yyyy-MM-dd");
        return dateStrToTimeMillis(day + " 23:59:59", "yyyy-MM-dd HH:mm:ss") / 1000;
    }

    /**
     * 当月第一天0点0分0秒，单位秒
     */
    public static long getMonthStartTime(long timeMillis) throws ParseException {
        String month = timeMillisToDateStr(timeMillis, "yyyy-MM");
        return dateStrToTimeMillis(month + "-01 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000;
    }

    /**
     * 当月最后一天23点59分59秒，单位秒
     */
    public static long getMonthEndTime(long timeMillis) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // getActualMaximum gives the real length of the month, for example 29 for February in a
        // leap year or 30 for April. The day end of that date is therefore the month's last
        // second.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDateEndTime(calendar.getTimeInMillis());
    }

    /**
     * 当年1月1日0点0分0秒，单位秒
     */
    public static long getYearStartTime(long timeMillis) throws ParseException {
        String year = timeMillisToDateStr(timeMillis, "yyyy");
        return dateStrToTimeMillis(year + "-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss") / 1000;
    }

    /**
     * 当年12月31日23点59分59秒，单位秒
     */
    public static long getYearEndTime(long timeMillis) throws ParseException {
        String year = timeMillisToDateStr(timeMillis, "yyyy");
        return dateStrToTimeMillis(year + "-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss") / 1000;
    }

    /**
     * 一个月前的同一天，按指定格式返回
     */
    public static String getLastMonth(long timeMillis, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // Calendar clamps days that don't exist: day 31 moves to day 30 when the month before has
        // 30 days.
        calendar.add(Calendar.MONTH, -1);
        return timeMillisToDateStr(calendar.getTimeInMillis(), format);
    }

    /**
     * 前一天0点0分0秒，单位毫秒
     */
    public static long getLastDateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
