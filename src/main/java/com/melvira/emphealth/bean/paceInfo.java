/*
 * A distance milestone stored through LitePal: LocationService saves the kilometre count just
 * reached and the epoch-millisecond time it was reached.
 */
package com.melvira.emphealth.bean;

import org.litepal.crud.LitePalSupport;

public class paceInfo extends LitePalSupport {

    private int pace;
    private String time;

    public int getpace() {
        return pace;
    }

    public void setpace(int pace) {
        this.pace = pace;
    }

    public String gettime() {
        return time;
    }

    public void settime(String time) {
        this.time = time;
    }
}
