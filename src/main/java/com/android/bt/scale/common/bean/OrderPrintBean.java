/*
 * One per-good summary row: the good's name, summed money in cents, number of sales, item count
 * and weight in grams. Each value is set field by field, and nothing here adds or checks them.
 */
package com.android.bt.scale.common.bean;

/**
 * 按商品汇总的销售统计，用于打印和导出
 */
public class OrderPrintBean {
    private String goodName;
    // 金额，单位分
    private long money;
    // 笔数
    private int times;
    // 件数
    private int count;
    // 重量，单位克
    private int wight;

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Weight is an int of grams, so it tops out at Integer.MAX_VALUE grams, about 2,147 tonnes.
     * Money uses long cents instead.
     */
    public int getWight() {
        return wight;
    }

    public void setWight(int wight) {
        this.wight = wight;
    }
}
