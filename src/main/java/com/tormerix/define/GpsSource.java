package com.tormerix.define;

import android.content.Intent;

/**
 * A location answered by the location service: latitude, longitude, time, radius and message.
 */
public class GpsSource {
    private String latitude;
    private String longitude;
    private String time;
    private String radius;
    private String msg;

    public GpsSource() {
    }

    /** Takes the values from the location service's broadcast. */
    public void initGps(Intent intent) {
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("lontitude");
        time = intent.getStringExtra("time");
        radius = intent.getStringExtra("radius");
        msg = intent.getStringExtra("msg");
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }

    public String getRadius() {
        return radius;
    }

    public String getMsg() {
        return msg;
    }
}
