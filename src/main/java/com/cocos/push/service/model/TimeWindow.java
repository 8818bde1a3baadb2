/*
 * Immutable start and end of a quiet period, each as an hour and minute pair. The constructor
 * checks neither ranges nor order, so an end earlier than the start, as in 22:00 to 07:00, is
 * stored as given.
 */
package com.cocos.push.service.model;

/**
 * 静默时间段
 */
public final class TimeWindow {

    private final int startHour;
    private final int startMinute;
    private final int endHour;
    private final int endMinute;

    public TimeWindow(int startHour, int startMinute, int endHour, int endMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }
}
