/*
 * One row of the list beside a pie chart. It holds the employee it belongs to, a name, an amount
 * in cents and a ready-made percentage text.
 */
package com.android.bt.scale.common.bean;

/**
 * 饼图旁列表中的一行
 */
public class PieChartListBean {
    /**
     * Defaults to 0 until set.
     */
    private int employeeId;
    private String name;
    // 金额，单位分
    private long money;
    // 占比文字
    private String percent;

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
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

    public String getPercent() {
        return percent;
    }

    /**
     * The text is stored as given and never recomputed from money, so it has to be reset whenever
     * the amounts change.
     */
    public void setPercent(String percent) {
        this.percent = percent;
    }
}
