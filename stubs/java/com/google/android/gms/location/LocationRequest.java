/*
 * Stand-in for Google Play services (a device service that cannot run here): only the members the
 * app calls.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval = 600000;

    /**
     * Fixes are handed on as fast as the fastest interval allows, so the desired interval adds
     * nothing here.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Both the GPS and the network provider are always asked, whatever the priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
