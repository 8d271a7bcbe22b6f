/*
 * One row of the customer spending ranking: customer id and name, how many purchases were made,
 * and the amount spent and the amount on account. Both amounts are long values in fen, so 12.50
 * yuan is stored as 1250.
 */
package com.android.bt.scale.common.bean;

/**
 * 客户消费排行的一行
 */
public class CustomerDataInfo {
    // 客户id
    private int id;
    private String name;
    // 消费金额，单位分
    private long money;
    // 消费次数
    private int times;
    // 挂账金额，单位分
    private long openMoney;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public long getOpenMoney() {
        return openMoney;
    }

    public void setOpenMoney(long openMoney) {
        this.openMoney = openMoney;
    }
}
