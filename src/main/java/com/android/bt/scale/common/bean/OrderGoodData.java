/*
 * Describes one good within an order: its id, name, image, unit, current and original price,
 * weight, quantity and amount. Prices, weight and amount are doubles here, while StatisticBean
 * keeps the same kinds of values as int or long cents and grams. Copying between the two therefore
 * needs at least a rounding step.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 订单中的一个商品。随OrderData一起序列化，所以要实现Serializable。
 */
public class OrderGoodData implements Serializable {
    /**
     * Defaults to 0 until set.
     */
    private int goodId;
    private String name;
    private String imgUrl;
    // 计价单位
    private int unit;
    // 单价
    private double price;
    // 原价
    private double oldPrice;
    // 重量
    private double weight;
    // 数量
    private int number;
    // 金额
    private double money;

    public int getGoodId() {
        return goodId;
    }

    public void setGoodId(int goodId) {
        this.goodId = goodId;
    }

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

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
    }

    public double getWeight() {
        return weight;
    }

    /**
     * Weight and number are both stored. This class does not choose between them by unit or check
     * that either is set.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getMoney() {
        return money;
    }

    /**
     * Money is stored as given. It is not computed from price, weight or number, so keeping it
     * consistent with them is up to whoever sets it.
     */
    public void setMoney(double money) {
        this.money = money;
    }
}
