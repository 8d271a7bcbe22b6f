/*
 * One goods line in an order's statistics. Prices are int cents, weight is int grams, and money is
 * long cents. Two more fields hold a changed price: newMoney as a double and newPrice as text.
 * Each value is stored as set, and none is computed from the others.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 订单中的一个商品明细。随SalesStatisticData一起序列化，所以要实现Serializable。
 */
public class StatisticBean implements Serializable {
    /**
     * Defaults to 0 until set.
     */
    private int goodid;
    private String name;
    private String imgurl;
    // 计价单位
    private int nuit;
    // 单价，单位分
    private int price;
    // 原价，单位分
    private int oldPrice;
    // 成交价，单位分
    private int closePrice;
    // 数量
    private int number;
    // 重量，单位克
    private int weight;
    // 金额，单位分
    private long money;
    // 改价后的金额
    private double newMoney;
    // 改价后的单价
    private String newPrice;

    public int getGoodid() {
        return goodid;
    }

    public void setGoodid(int goodid) {
        this.goodid = goodid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public int getNuit() {
        return nuit;
    }

    public void setNuit(int nuit) {
        this.nuit = nuit;
    }

    /**
     * Price, oldPrice and closePrice are three separate stored ints. None is derived from another,
     * and each is capped at Integer.MAX_VALUE cents.
     */
    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }

    public int getClosePrice() {
        return closePrice;
    }

    public void setClosePrice(int closePrice) {
        this.closePrice = closePrice;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Money is stored as given, not computed from a price times number or weight.
     */
    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    /**
     * A double, unlike the long money field. This class fixes no unit for it and does not relate
     * it to money.
     */
    public double getNewMoney() {
        return newMoney;
    }

    public void setNewMoney(double newMoney) {
        this.newMoney = newMoney;
    }

    /**
     * Held as text, so it must be parsed before any arithmetic, and it may be null or not a
     * number.
     */
    public String getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(String newPrice) {
        this.newPrice = newPrice;
    }
}
