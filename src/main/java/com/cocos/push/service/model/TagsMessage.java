/*
 * Holds the result of a tag command: a return code, the command and package, and two lists that
 * split the tags into those that succeeded and those that failed. Both lists are stored and
 * returned by reference and read as null when never set.
 */
package com.cocos.push.service.model;

import java.util.List;

/**
 * 标签设置结果
 */
public final class TagsMessage {

    private int retCode;
    private String cmd;
    private String pkg;
    private List<String> succeedTags;
    private List<String> failedTags;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public List<String> getSucceedTags() {
        return succeedTags;
    }

    public void setSucceedTags(List<String> succeedTags) {
        this.succeedTags = succeedTags;
    }

    public List<String> getFailedTags() {
        return failedTags;
    }

    public void setFailedTags(List<String> failedTags) {
        this.failedTags = failedTags;
    }
}
