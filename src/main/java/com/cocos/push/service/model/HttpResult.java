/*
 * Holds an HTTP outcome as a body, a success flag and an error code. getResponseText returns the
 * stored body and isHttpStatusOK returns the flag; unset, these read as null, false and 0.
 */
package com.cocos.push.service.model;

/**
 * HTTP 请求结果
 */
public final class HttpResult {

    private String body;
    private boolean success;
    private int errorCode;

    public String getResponseText() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isHttpStatusOK() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
