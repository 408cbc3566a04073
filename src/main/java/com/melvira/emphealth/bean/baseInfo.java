/*
 * Holds the summary of one exercise session and is stored through LitePal: because it extends
 * LitePalSupport, save() writes it as a table row. LocationService fills it while a session runs.
 * The start and end times are strings of epoch milliseconds and the duration is an hh:mm:ss
 * string. Steps, calories and distance are session totals.
 */
package com.melvira.emphealth.bean;

import org.litepal.crud.LitePalSupport;

public class baseInfo extends LitePalSupport {
    private String startTime;
    private String endTime;
    private String duration;
    /**
     * Step and calorie totals stay at zero until the watch sends a reading after its first,
     * baseline one.
     */
    private int finallyStep = 0;
    private int finallyCalorie = 0;
    /**
     * Distance in whole metres, cut down from the service's fractional sum.
     */
    private int distance;

    public String getstartTime() {
        return startTime;
    }

    public void setstartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getendTime() {
        return endTime;
    }

    public void setendTime(String endTime) {
        this.endTime = endTime;
    }

    public String getduration() {
        return duration;
    }

    public void setduration(String duration) {
        this.duration = duration;
    }

    public int getfinallyStep() {
        return finallyStep;
    }

    public void setfinallyStep(int finallyStep) {
        this.finallyStep = finallyStep;
    }

    public int getfinallyCalorie() {
        return finallyCalorie;
    }

    public void setfinallyCalorie(int finallyCalorie) {
        this.finallyCalorie = finallyCalorie;
    }

    public int getdistance() {
        return distance;
    }

    public void setdistance(int distance) {
        this.distance = distance;
    }
}
