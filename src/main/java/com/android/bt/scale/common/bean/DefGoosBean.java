/*
 * Holds one entry of the default goods library as four plain strings: a code, a display name, an
 * image address and a category. No value is checked or derived.
 */
package com.android.bt.scale.common.bean;

/**
 * 默认商品库中的商品
 */
public class DefGoosBean {
    /**
     * Every field starts as null, and each getter returns whatever was last set, null included.
     */
    private String code;
    private String name;
    // 图片地址
    private String url;
    // 商品分类
    private String type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
