/*
 * Maps integer message-type codes to constants; fromValue(1) gives TYPE_TEXT and any other code
 * gives null.
 */
package com.cocos;

/**
 * 即时消息类型
 */
public enum MessageType {
    TYPE_TEXT(1);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageType fromValue(int value) {
        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
