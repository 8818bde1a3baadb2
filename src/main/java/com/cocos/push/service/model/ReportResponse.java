package com.cocos.push.service.model;

/**
 * 设备信息上报回应
 */
public final class ReportResponse {
}
