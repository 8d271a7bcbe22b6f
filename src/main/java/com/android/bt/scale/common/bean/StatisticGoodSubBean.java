/*
 * Totals for one good in one unit: a unit code with count, money and weight sums, which
 * StatisticGoodBean.doGetGoodInfo adds up and, for unit 1 or 5, turns into an average price.
 */
package com.android.bt.scale.common.bean;

public class StatisticGoodSubBean {
    private int unit;
    private int sumCount;
    private int sumMoney;
    private int sumWeight;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getSumCount() {
        return sumCount;
    }

    public void setSumCount(int sumCount) {
        this.sumCount = sumCount;
    }

    public int getSumMoney() {
        return sumMoney;
    }

    public void setSumMoney(int sumMoney) {
        this.sumMoney = sumMoney;
    }

    public int getSumWeight() {
        return sumWeight;
    }

    public void setSumWeight(int sumWeight) {
        this.sumWeight = sumWeight;
    }
}
