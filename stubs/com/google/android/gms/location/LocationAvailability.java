/*
 * Stand-in for Google location services (a device service that is not served here), backed by
 * Android's LocationManager so that a location set on the device reaches the app. Only the members
 * that the app calls. The Task API and ResolvableApiException are the real play-services ones.
 */
package com.google.android.gms.location;

/** Whether locations can be had; the app only passes it on. */
public class LocationAvailability {
}
