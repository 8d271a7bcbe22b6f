/*
 * Holds a payee merchant record read from server JSON: its id and short name, payment platform,
 * review state, card holder and bank account details, and its region. Being Serializable, it can
 * be written out and read back as one object. Every field is a plain value with its own getter and
 * setter. Nothing here validates the values or links them to each other, so the packed reserve
 * string and the separate area, city and province fields can hold different values.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 收款商户信息，字段名与服务器返回的json一致
 */
public class MerchantNewInfo implements Serializable {
    // 商户号
    private String merchantId;
    // 商户简称
    private String merchantShortName;
    // 收款平台：4乐刷，5长沙银行
    private int priorPayPlatformId;
    // 审核状态：1、3通过，0审核中，2未通过
    private int check;
    /**
     * Kept as an int, and this class puts no limit on its values.
     */
    private int isEditable;
    private String remark;
    // 持卡人
    private String holder;
    /**
     * Card, bank and ID numbers are held as strings, so leading zeros are kept and no digit check
     * is done.
     */
    private String bankCardNo;
    private String bankName;
    private String idCardNo;
    // "地区,银行,城市,省份"
    private String reserve;
    /**
     * These hold region parts as separate fields. Each setter updates only its own field and never
     * touches reserve.
     */
    private String areaName;
    private String cityName;
    private String provinceName;
    private String linkCertNo;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantShortName() {
        return merchantShortName;
    }

    public void setMerchantShortName(String merchantShortName) {
        this.merchantShortName = merchantShortName;
    }

    public int getPriorPayPlatformId() {
        return priorPayPlatformId;
    }

    /**
     * Any int is stored; values other than the two listed are not rejected.
     */
    public void setPriorPayPlatformId(int priorPayPlatformId) {
        this.priorPayPlatformId = priorPayPlatformId;
    }

    /**
     * Two values, 1 and 3, both mean passed, so an approval test has to accept either one; testing
     * only for 1 misses the other.
     */
    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public int getIsEditable() {
        return isEditable;
    }

    public void setIsEditable(int isEditable) {
        this.isEditable = isEditable;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public String getBankCardNo() {
        return bankCardNo;
    }

    public void setBankCardNo(String bankCardNo) {
        this.bankCardNo = bankCardNo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getLinkCertNo() {
        return linkCertNo;
    }

    public void setLinkCertNo(String linkCertNo) {
        this.linkCertNo = linkCertNo;
    }
}
