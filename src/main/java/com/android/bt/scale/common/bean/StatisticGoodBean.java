/*
 * Aggregates per-unit sales records for one named good: callers add StatisticGoodSubBean entries
 * with addGood, then call doGetGoodInfo once to fill the totals and the two average prices that
 * the getters read.
 */
package com.android.bt.scale.common.bean;

import com.android.bt.scale.common.utils.DoubleOperation;

import java.util.ArrayList;
import java.util.List;

public class StatisticGoodBean {
    private String goodsName;
    private List<StatisticGoodSubBean> subs = new ArrayList<>();
    private int sumCount;
    private int sumMoney;
    private int sumWeight;
    private int aver1Price;
    private int aver5Price;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void addGood(StatisticGoodSubBean bean) {
        subs.add(bean);
    }

    /**
     * Returns the live list, so changes made through it also change what doGetGoodInfo sums.
     */
    public List<StatisticGoodSubBean> getSubs() {
        return subs;
    }

    public int getSumCount() {
        return sumCount;
    }

    public int getSumMoney() {
        return sumMoney;
    }

    public int getSumWeight() {
        return sumWeight;
    }

    public int getAver1Price() {
        return aver1Price;
    }

    public int getAver5Price() {
        return aver5Price;
    }

    /**
     * Adds onto the current totals without resetting them, so a second call counts every entry
     * again.
     */
    public void doGetGoodInfo() {
        for (StatisticGoodSubBean bean : subs) {
            sumCount += bean.getSumCount();
            sumMoney += bean.getSumMoney();
            sumWeight += bean.getSumWeight();
            // unit 1: priced by weight, unit 5: priced by count
            if (bean.getUnit() == 1) {
                // Money over 100 divided by weight over 1000, then scaled back by 100; e.g. money
                // 1250 and weight 2500 give 12.5 / 2.5 = 5, stored as 500. A later unit-1 entry
                // overwrites the value from an earlier one.
                aver1Price = (int) DoubleOperation.mul(DoubleOperation.div(DoubleOperation.div(bean.getSumMoney(), 100.0, 2), DoubleOperation.div(bean.getSumWeight(), 1000.0, 3), 2),100);
            } else if (bean.getUnit() == 5) {
                aver5Price = (int) DoubleOperation.mul(DoubleOperation.div(DoubleOperation.div(bean.getSumMoney(), 100.0, 2), bean.getSumCount(), 2),100);
            }
        }
    }
}
