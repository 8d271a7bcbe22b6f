/*
 * Holds one shop message: a numeric type and its text.
 */
package com.android.bt.scale.common.bean;

/**
 * 店铺消息
 */
public class MessageBean {
    // 消息类型：1服务器升级通知
    private int messageType;
    private String message;

    /**
     * Returns 0 until set, which is not the one listed type. The setter accepts any int.
     */
    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
