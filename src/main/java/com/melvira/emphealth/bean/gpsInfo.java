package com.melvira.emphealth.bean;

import org.litepal.crud.LitePalSupport;

/**
 * One accepted GPS fix of the current workout: position, speed in m/s, altitude in metres, time
 * in epoch milliseconds, and the metres walked since the previous fix.
 */
public class gpsInfo extends LitePalSupport {

    private double lat;
    private double lng;
    private float speed;
    private int altitude;
    private String time;
    private double distance;

    public double getlat() {
        return lat;
    }

    public void setlat(double lat) {
        this.lat = lat;
    }

    public double getlng() {
        return lng;
    }

    public void setlng(double lng) {
        this.lng = lng;
    }

    public float getspeed() {
        return speed;
    }

    public void setspeed(float speed) {
        this.speed = speed;
    }

    public int getaltitude() {
        return altitude;
    }

    public void setaltitude(int altitude) {
        this.altitude = altitude;
    }

    public String gettime() {
        return time;
    }

    public void settime(String time) {
        this.time = time;
    }

    public double getdistance() {
        return distance;
    }

    public void setdistance(double distance) {
        this.distance = distance;
    }
}
