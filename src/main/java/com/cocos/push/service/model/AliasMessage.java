/*
 * Carries the outcome of an alias request: a return code together with the alias and the package
 * it was set for, as plain mutable fields with a getter and setter each.
 */
package com.cocos.push.service.model;

/**
 * 别名设置结果
 */
public final class AliasMessage {

    private int retCode;
    private String alias;
    private String pkg;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
