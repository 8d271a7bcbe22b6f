/*
 * Summarizes one order for statistics: total, received and discount amounts in cents, discount,
 * profit, time in seconds, status, payment type, cashier, customer, and the goods lines as a list
 * of StatisticBean. It also carries three display flags that lists set: check, show and
 * chanagePrices. Because StatisticBean is Serializable, the whole order serializes with Java
 * serialization as long as the list object set in beans is itself serializable, as ArrayList is.
 * Every value is stored as set, and none is derived from another.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一笔订单的统计数据
 */
public class SalesStatisticData implements Serializable {
    /**
     * Null until set; nothing here checks it for uniqueness.
     */
    private String orderNo;
    // 订单商品名称
    private String name;
    // 商品种数
    private int size;
    // 总金额，单位分
    private long money;
    // 实收金额，单位分
    private long closeMoney;
    // 优惠金额，单位分
    private long discountMoney;
    // 折扣
    private int discount;
    // 利润，单位分
    private int profit;
    // 下单时间，单位秒
    private long time;
    private String date;
    // 订单状态
    private int status;
    // 支付方式：0现金，1微信，2支付宝
    private int payType;
    private int employeeId;
    // 收银员
    private String cashier;
    // 客户id
    private int guestId;
    // 客户名称
    private String guestName;
    // 商品明细
    private List<StatisticBean> beans;
    // 列表中是否选中
    private boolean check;
    // 是否显示日期
    private boolean show;
    // 是否可以改价
    private boolean chanagePrices;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Money, closeMoney and discountMoney are independent fields. For example, 1000, 900 and 100
     * agree only because the caller set them that way.
     */
    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public long getCloseMoney() {
        return closeMoney;
    }

    public void setCloseMoney(long closeMoney) {
        this.closeMoney = closeMoney;
    }

    public long getDiscountMoney() {
        return discountMoney;
    }

    public void setDiscountMoney(long discountMoney) {
        this.discountMoney = discountMoney;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    /**
     * Profit is an int of cents while the other amounts are long, so it holds at most
     * 2,147,483,647 cents, about 21.47 million whole units.
     */
    public int getProfit() {
        return profit;
    }

    public void setProfit(int profit) {
        this.profit = profit;
    }

    /**
     * Time is in seconds. Multiply by 1000 before passing it to APIs that take milliseconds; for
     * example, 60 becomes 60,000.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The date text is a separate field and is not derived from time here.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Values other than 0, 1 and 2 are stored unchanged.
     */
    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public int getGuestId() {
        return guestId;
    }

    public void setGuestId(int guestId) {
        this.guestId = guestId;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    /**
     * The field has no initializer, so this returns null until setBeans is called. It returns the
     * same list object it holds, not a copy.
     */
    public List<StatisticBean> getBeans() {
        return beans;
    }

    public void setBeans(List<StatisticBean> beans) {
        this.beans = beans;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * Defaults to false until set.
     */
    public boolean isChanagePrices() {
        return chanagePrices;
    }

    public void setChanagePrices(boolean chanagePrices) {
        this.chanagePrices = chanagePrices;
    }
}
