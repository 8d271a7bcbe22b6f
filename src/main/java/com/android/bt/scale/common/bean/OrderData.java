/*
 * A Serializable order record holding key, serial, discount, pay type, price figures, timestamp,
 * goods, total weight and customer details. It has only plain getters and setters: no method
 * derives or checks any value. For example, totalPrices is not computed from goods, and
 * closePrices is not tied to discountPrices. For serialization to succeed, the goods list and each
 * of its elements must also be serializable.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;
import java.util.List;

public class OrderData implements Serializable {
    private String orderKey;
    private int serial;
    /**
     * discount and payType are plain ints with no range check, so any value a caller sets is kept
     * as given.
     */
    private int discount;
    private int payType;

    /**
     * Prices here are doubles, unlike the long amounts in ExportData and StatisticGoodData, so
     * converting between them needs explicit rounding.
     */
    private double totalPrices;
    private double closePrices;
    private double discountPrices;
    private long timestamp;
    /**
     * goods starts null, and getGoods returns null until setGoods is called, so callers must check
     * before iterating.
     */
    private List<OrderGoodData> goods;

    private double freePrices;
    private double totalWeight;


    private String customName;
    private String customPhone;
    private String customAddress;

    /**
     * customId defaults to 0 when never set, which cannot be told apart from an explicit 0.
     */
    private int customId;
    private String customComment;

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public int getSerial() {
        return serial;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public double getTotalPrices() {
        return totalPrices;
    }

    public void setTotalPrices(double totalPrices) {
        this.totalPrices = totalPrices;
    }

    public double getClosePrices() {
        return closePrices;
    }

    public void setClosePrices(double closePrices) {
        this.closePrices = closePrices;
    }

    public double getDiscountPrices() {
        return discountPrices;
    }

    public void setDiscountPrices(double discountPrices) {
        this.discountPrices = discountPrices;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<OrderGoodData> getGoods() {
        return goods;
    }

    public void setGoods(List<OrderGoodData> goods) {
        this.goods = goods;
    }

    public double getFreePrices() {
        return freePrices;
    }

    public void setFreePrices(double freePrices) {
        this.freePrices = freePrices;
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(double totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getCustomPhone() {
        return customPhone;
    }

    public void setCustomPhone(String customPhone) {
        this.customPhone = customPhone;
    }

    public String getCustomAddress() {
        return customAddress;
    }

    public void setCustomAddress(String customAddress) {
        this.customAddress = customAddress;
    }


    public int getCustomId() {
        return customId;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    public String getCustomComment() {
        return customComment;
    }

    public void setCustomComment(String customComment) {
        this.customComment = customComment;
    }
}
