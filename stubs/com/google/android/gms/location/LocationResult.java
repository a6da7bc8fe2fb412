/*
 * Stand-in for Google location services (a device service that is not served here), backed by
 * Android's LocationManager so that a location set on the device reaches the app. Only the members
 * that the app calls. The Task API and ResolvableApiException are the real play-services ones.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
