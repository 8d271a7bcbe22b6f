/*
 * Holds one district or county in the province, city and district picker: its code, its display
 * name and the code of the city it belongs to, with plain getters and setters.
 */
package com.android.bt.scale.common.bean;

/**
 * 省市区选择中的区（县）
 */
public class AreaBean {
    private String code;
    // 上级城市编码
    private String parentCode;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
