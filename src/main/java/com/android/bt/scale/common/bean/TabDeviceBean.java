/*
 * An immutable tab label for the device page: a display name and a device type string, both fixed
 * at construction.
 */
package com.android.bt.scale.common.bean;

/**
 * 设备页的一个标签
 */
public class TabDeviceBean {
    private String name;
    // 设备类型
    private String type;

    public TabDeviceBean(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
