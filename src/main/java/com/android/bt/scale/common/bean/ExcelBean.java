/*
 * Immutable name and value pair: both strings are fixed in the constructor, and only getters are
 * exposed.
 */
package com.android.bt.scale.common.bean;

/**
 * 导出表格中的一项：名称和值
 */
public class ExcelBean {
    private String name;
    private String value;

    public ExcelBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
