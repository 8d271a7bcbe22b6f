/*
 * Describes one item of a receipt or label layout. It holds a title, a type number, content, flags
 * for printing, deleting, editing and title display, and a font size, alignment and bold flag.
 * Items are built either with the full constructor or with the empty one plus setters. The copy
 * method overwrites every field from another item. Being Serializable, a layout item can be
 * written out and read back as one object.
 */
package com.android.bt.scale.common.bean;

import java.io.Serializable;

/**
 * 小票、标签格式中的一项
 */
public class TextViewBean implements Serializable {
    // 项目名称
    private String text;
    // 项目类型
    private int number;
    // 项目内容
    private String value;
    // 是否打印
    private boolean check;
    // 是否可删除
    private boolean delete;
    // 是否可编辑
    private boolean edit;
    // 是否打印项目名称
    private boolean showtitle;
    // 字体大小：1、2、3倍
    private int size;
    // 对齐方式：1左，2中，3右
    private int location;
    // 是否加粗
    private boolean bold;

    /**
     * Leaves the strings null, the flags false and the ints 0, so size and location start outside
     * their listed ranges of 1 to 3 until set.
     */
    public TextViewBean() {
    }

    /**
     * Stores each argument as given with no range check; for example, a size of 4 or a location of
     * 0 is kept unchanged.
     */
    public TextViewBean(String text, int number, String value, boolean check, boolean delete,
                        boolean edit, boolean showtitle, int size, int location, boolean bold) {
        this.text = text;
        this.number = number;
        this.value = value;
        this.check = check;
        this.delete = delete;
        this.edit = edit;
        this.showtitle = showtitle;
        this.size = size;
        this.location = location;
        this.bold = bold;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isShowtitle() {
        return showtitle;
    }

    public void setShowtitle(boolean showtitle) {
        this.showtitle = showtitle;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * Bold changes only through the full constructor or copy.
     */
    public boolean isBold() {
        return bold;
    }

    //复制另一项的所有内容
    public void copy(TextViewBean bean) {
        // Copies field by field into this same object, so every holder of a reference to it sees
        // the new values. The two strings are shared with the source, not duplicated, and a null
        // bean throws NullPointerException.
        this.text = bean.text;
        this.number = bean.number;
        this.value = bean.value;
        this.check = bean.check;
        this.delete = bean.delete;
        this.edit = bean.edit;
        this.showtitle = bean.showtitle;
        this.size = bean.size;
        this.location = bean.location;
        this.bold = bean.bold;
    }
}
