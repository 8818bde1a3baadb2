/*
 * Holds an HTTP outcome as a success flag, false by default, and an error object created once per
 * result. setErrorCode writes into that same object, so an Error obtained earlier shows codes set
 * later.
 */
package com.tellerio.push.http;

/**
 * HTTP 请求结果
 */
public final class PushResult {

    private boolean success = false;

    private final Error error = new Error();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorCode(int code) {
        error.code = code;
    }

    public Error getError() {
        return error;
    }

    public static final class Error {

        private int code = 0;

        public int getCode() {
            return code;
        }
    }
}
