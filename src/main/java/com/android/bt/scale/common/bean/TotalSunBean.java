/*
 * Holds the collection totals for one day or one month: a display time string, a millisecond
 * value, offline and online sums in cents, and a flag marking the highest or lowest entry.
 */
package com.android.bt.scale.common.bean;

/**
 * 月、年统计中某一天或某一月的收款合计
 */
public class TotalSunBean {
    private String time;
    /**
     * A millisecond value kept beside the time text. The two are not linked here, so both must be
     * set.
     */
    private long millis;
    // 线下收款，单位分
    private long offline;
    // 线上收款，单位分
    private long online;
    // 标记：0无，1最高，2最低
    private int flag;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public long getOffline() {
        return offline;
    }

    public void setOffline(long offline) {
        this.offline = offline;
    }

    /**
     * Online and offline amounts are stored separately. A total is their sum, for example 1200 +
     * 800 = 2000 cents.
     */
    public long getOnline() {
        return online;
    }

    public void setOnline(long online) {
        this.online = online;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * Any int is stored; 0 is the default and means no mark.
     */
    public void setFlag(int flag) {
        this.flag = flag;
    }
}
