/*
 * Stand-in for Google location services (a device service that is not served here), backed by
 * Android's LocationManager so that a location set on the device reaches the app. Only the members
 * that the app calls. The Task API and ResolvableApiException are the real play-services ones.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
