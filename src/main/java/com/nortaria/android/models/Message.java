/*
 * Carries one chat message: sender id and name, message id, type, a file path and text. It
 * implements Serializable, and every field is a Long or a String, so an instance can be written
 * and restored whole with Java serialization. Every field can be replaced through its setter after
 * construction.
 */
package com.nortaria.android.models;

import android.content.Context;

import java.io.Serializable;

public class Message implements Serializable {

    /**
     * Boxed Long rather than long, so sender and message ids may be null; a caller that unboxes a
     * null one into a long gets a NullPointerException.
     */
    private Long senderId;
    private String senderName;
    private Long msgId;
    private String msgType;
    private String msgFilePath;
    private String msgText;

    public Message(Long senderId, String senderName, Long msgId, String msgType, String msgFilePath, String msgText) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.msgId = msgId;
        this.msgType = msgType;
        this.msgFilePath = msgFilePath;
        this.msgText = msgText;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgFilePath() {
        return msgFilePath;
    }

    public void setMsgFilePath(String msgFilePath) {
        this.msgFilePath = msgFilePath;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }


    public static String getNotificationMessage(Context context, String msgType, String msgToName, String senderName, String text) {
        return "should update this message";
    }

    public static String  getDisplayMessage(Context context, String msgType, String msgToName, String senderName, String text) {
        return "should update this message";
    }
}
