// Stand-in for Google Play services' LocationRequest: the kind of location updates an app asks
// for. The stand-in settings check asks only whether a location provider is on, so the request's
// values are taken and not kept.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
