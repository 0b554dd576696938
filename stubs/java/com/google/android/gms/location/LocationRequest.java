/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which
 * needs Google Play services on the device. It is not the real library: fixes come from the
 * platform LocationManager. Only the members the app calls are here.
 */
package com.google.android.gms.location;

/** How often and how accurately location updates are wanted. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    private long intervalMillis = 3600000L;

    /** A request with balanced accuracy and a one-hour interval, to be set up by the setters. */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /** Builds a request from a priority and the wanted interval between updates. */
    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.priority = priority;
            request.intervalMillis = intervalMillis;
        }

        /** Accepted for compatibility; the platform provider delivers what it has. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        /** Accepted for compatibility; the interval alone paces the platform provider. */
        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        /** Accepted for compatibility; updates are delivered one by one, never batched. */
        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
