/*
 * A step and calorie increment stored through LitePal: LocationService saves the change since the
 * previous watch reading, not the running total.
 */
package com.melvira.emphealth.bean;

import org.litepal.crud.LitePalSupport;

public class stepCalorieInfo extends LitePalSupport {

    private int step;
    /**
     * Calories in the watch's raw units; the broadcast value divides them by 1000.
     */
    private int calorie;
    private String time;

    public int getstep(){
        return step;
    }

    public void setstep(int step){
        this.step = step;
    }

    public int getcalorie(){
        return calorie;
    }

    public void setcalorie(int calorie){
        this.calorie = calorie;
    }

    public String gettime() {
        return time;
    }

    public void settime(String time) {
        this.time = time;
    }
}
