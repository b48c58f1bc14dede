/*
 * Copies latitude, longitude, time and source out of an Android Location once, at construction;
 * with no setters, the values stay fixed afterwards.
 */
package com.sdk.common;

import android.location.Location;
import android.location.LocationManager;

/**
 * Un objecto inmutable. Contiene datos de ubicación.
 */
public class LocationFix {
    private double latitude;
    private double longitude;
    private long time;
    private LocationSource source;

    public LocationFix(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        // Location time is in milliseconds, so dividing by 1000 keeps whole seconds; 1500 ms
        // becomes 1.
        this.time = location.getTime()/1000;

        // Only the network provider, matched case-insensitively, maps to FROM_NETWORK; every other
        // provider name is recorded as FROM_GPS.
        if (location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
            this.source = LocationSource.FROM_NETWORK;

        } else {
            this.source = LocationSource.FROM_GPS;

        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public LocationSource getSource() {
        return source;
    }

    enum LocationSource {
        FROM_NETWORK,
        FROM_GPS
    }

}
