/*
 * Carries one employee account as read from server JSON, plus a local selection flag used by
 * lists. Being Serializable, the whole object, flag included, can be written out and read back
 * with Java serialization.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 员工信息，字段名与服务器返回的json一致
 */
public class EmployeeInfo implements Serializable {
    /**
     * Both ids default to 0 until set, so a 0 here cannot be told apart from an id that was never
     * assigned.
     */
    private int employeeId;
    private int sellerId;
    // 登录账号
    private String username;
    // 昵称
    private String nickname;
    // 头像文件名
    private String avatar;
    // 性别：1男，2女
    private int gender;
    // 列表中是否选中，不来自服务器
    private boolean check;

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public int getSellerId() {
        return sellerId;
    }

    public void setSellerId(int sellerId) {
        this.sellerId = sellerId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns 0 until set, which is neither of the two listed values. Any int is accepted by the
     * setter.
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * The flag is not transient, so it is serialized along with the server fields.
     */
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
