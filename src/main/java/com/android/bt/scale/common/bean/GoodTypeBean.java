/*
 * One category row for a list. It pairs a shown name with an identifier and carries a status that
 * marks the selected row and the row after it.
 */
package com.android.bt.scale.common.bean;

/**
 * 分类列表中的一项
 */
public class GoodTypeBean {
    // 显示的分类名
    private String type;
    // 分类标识
    private String typename;
    // 显示状态：1选中，3选中项的下一项
    private int status;

    /**
     * Leaves both strings null and status at 0. A status of 0 is neither of the two listed states,
     * so a new row shows as unselected.
     */
    public GoodTypeBean() {
    }

    /**
     * Status is not set here and starts at 0.
     */
    public GoodTypeBean(String type, String typename) {
        this.type = type;
        this.typename = typename;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
