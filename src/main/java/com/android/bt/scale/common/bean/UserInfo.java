/*
 * Holds the shop owner's profile, the shop's name, phone and address, and a default payment
 * platform id. Being Serializable, it can be written out and read back as one object. No value is
 * checked.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 店主信息，保存在SPHelper的"userInfo"中
 */
public class UserInfo implements Serializable {
    /**
     * Defaults to 0 until set.
     */
    private int sellerId;
    // 店主姓名
    private String name;
    // 性别：1男，2女
    private int gender;
    // 头像文件名
    private String avatar;
    private String shopName;
    private String shopTelephoneNo;
    private String shopAddress;
    // 默认收款平台
    private int defaultPlatformId;

    public int getSellerId() {
        return sellerId;
    }

    public void setSellerId(int sellerId) {
        this.sellerId = sellerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        // Accepts any int; only 1 and 2 have a listed meaning, and 0 is the unset default.
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShopTelephoneNo() {
        return shopTelephoneNo;
    }

    public void setShopTelephoneNo(String shopTelephoneNo) {
        // Kept as a string so leading zeros and separators are not lost.
        this.shopTelephoneNo = shopTelephoneNo;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public int getDefaultPlatformId() {
        return defaultPlatformId;
    }

    public void setDefaultPlatformId(int defaultPlatformId) {
        this.defaultPlatformId = defaultPlatformId;
    }
}
