/*
 * Maps integer receiver-type codes to constants; fromValue(2) gives TYPE_ACCOUNT, while any other
 * code, including 1, gives null.
 */
package com.cocos;

/**
 * 即时消息接收者类型
 */
public enum ReceiverType {
    TYPE_ACCOUNT(2);

    private final int value;

    ReceiverType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ReceiverType fromValue(int value) {
        for (ReceiverType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
