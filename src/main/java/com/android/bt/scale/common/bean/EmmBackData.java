/*
 * Running totals of money and count, plus returned money and returned count, all starting at zero;
 * the add methods only ever increase them.
 */
package com.android.bt.scale.common.bean;

public class EmmBackData {


    private long money;
    private long count;
    private long backMoney;
    private long backCount;


    public long getMoney() {
        return money;
    }


    public long getCount() {
        return count;
    }

    public long getBackMoney() {
        return backMoney;
    }

    public long getBackCount() {
        return backCount;
    }


    /**
     * addMoney adds the given amount while the count methods add exactly one, so money and count
     * stay in step only if both are called for each record.
     */
    public void addMoney(long money) {
        this.money += money;
    }

    public void addCount() {
        this.count += 1;
    }

    public void addBackMoney(long money) {
        this.backMoney += money;
    }

    public void addBackCount() {
        this.backCount += 1;
    }

}
