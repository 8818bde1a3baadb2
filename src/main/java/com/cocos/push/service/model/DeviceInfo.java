/*
 * Collects the device details that are reported: identifiers, OS and screen data, language,
 * network type, radio identifiers, model and the installed app list. Setters use descriptive names
 * while most getters use short ones, so a value goes in under one name and comes out under
 * another. getDvid, getVer and getCkid match the getters of DeviceIdentity. Any field never set
 * reads as null, except platform.
 */
package com.cocos.push.service.model;

import java.util.List;

/**
 * 上报的设备信息
 */
public final class DeviceInfo {

    private String uniqueId;
    private String sdkVersion;
    private String deviceId;
    private String osVersion;
    private String screenSize;
    private String language;
    private String macAddress;
    private String imei;
    private String imsi;
    private String operatorCode;
    private String networkType;
    private String androidId;
    private String deviceModel;
    /**
     * setAppList stores the reference it receives and getAppList returns that same list, so later
     * changes to the list show through.
     */
    private List<AppInfo> appList;
    private String kernelVersion;
    private String cpuInfo;
    private String appVersion;
    /**
     * Fixed to android with no setter, so every instance reports the same platform.
     */
    private String platform = "android";
    private String dt;
    private String dtn;
    private String cc;
    private String brand;

    /**
     * Returns the value stored by setUniqueId.
     */
    public String getDvid() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Returns the value stored by setSdkVersion.
     */
    public String getVer() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Returns the value stored by setDeviceId, not a field named ckid.
     */
    public String getCkid() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOsv() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Returns the value stored by setScreenSize.
     */
    public String getSr() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public String getLang() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Returns the value stored by setMacAddress.
     */
    public String getMac() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    /**
     * Returns the value stored by setOperatorCode.
     */
    public String getSim() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    /**
     * Returns the value stored by setNetworkType; this class does not check which string it is
     * given.
     */
    public String getNet() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * Returns the value stored by setAndroidId.
     */
    public String getAdid() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public List<AppInfo> getAppList() {
        return appList;
    }

    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDt() {
        return dt;
    }

    public String getDtn() {
        return dtn;
    }

    public String getCc() {
        return cc;
    }

    public String getBrand() {
        return brand;
    }
}
