/*
 * Holds one bank branch returned by a clearing-number lookup: province, city, bank name, branch
 * name and the branch's clearing number, each a plain string. It has only getters and setters, and
 * nothing here checks or fills the values.
 */
package com.android.bt.scale.common.bean;

/**
 * 银行联行号查询结果（DBHelper.getBankInfo）
 */
public class BankInfo {
    // 开户行所在省份
    private String area;
    // 开户行所在城市
    private String ciyt;
    // 银行名称
    private String name;
    // 支行名称
    private String branchName;
    // 联行号
    private String code;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCiyt() {
        return ciyt;
    }

    public void setCiyt(String ciyt) {
        this.ciyt = ciyt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
