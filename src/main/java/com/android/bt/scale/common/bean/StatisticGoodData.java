/*
 * A Serializable row describing one good in a statistics view: name, image URL, money and sales
 * totals as longs, subtitle text, times text and two average prices. Setters store values exactly
 * as given. aver1Price and aver5Price are not computed from money or sales here, so whoever fills
 * the row must set them.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

public class StatisticGoodData implements Serializable {
    private String name;
    private String imgUrl;
    private long money;
    private long sales;
    private String subText;
    /**
     * times is kept as text rather than a number, so sorting or arithmetic on it needs parsing
     * first.
     */
    private String times;
    private long aver1Price;
    private long aver5Price;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public long getSales() {
        return sales;
    }

    public void setSales(long sales) {
        this.sales = sales;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getTimes() {
        return times;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    public long getAver1Price() {
        return aver1Price;
    }

    public void setAver1Price(long aver1Price) {
        this.aver1Price = aver1Price;
    }

    public long getAver5Price() {
        return aver5Price;
    }

    public void setAver5Price(long aver5Price) {
        this.aver5Price = aver5Price;
    }
}
