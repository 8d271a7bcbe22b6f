/*
 * Holds one customer as the server sends it. The field names equal the JSON keys so a JSON mapper
 * can fill the object by name. It implements Serializable so a whole record can be written out
 * with Java serialization, and id, name, phone number, address and comment each have a getter and
 * a setter.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 客户信息，字段名与服务器返回的json一致
 */
public class CustomerInfo implements Serializable {
    private int id;
    private String name;
    private String phoneNumber;
    // 地区和详细地址，以空格分隔
    private String address;
    // 备注
    private String comment;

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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
