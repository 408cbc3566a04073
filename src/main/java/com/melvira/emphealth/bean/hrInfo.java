/*
 * A heart-rate sample stored through LitePal, one row per pulse reading, with its time kept as a
 * string of epoch milliseconds.
 */
package com.melvira.emphealth.bean;

import org.litepal.crud.LitePalSupport;

public class hrInfo extends LitePalSupport {

    private int hr;
    private String time;

    public int gethr() {
        return hr;
    }

    public void sethr(int hr) {
        this.hr = hr;
    }

    public String gettime() {
        return time;
    }

    public void settime(String time) {
        this.time = time;
    }
}
