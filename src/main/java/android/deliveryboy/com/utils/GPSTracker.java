/*
 * Subscribes to GPS and network location updates and seeds a position from the providers' last
 * known fixes. Every fix goes through onLocationChanged, which holds it and writes its coordinates
 * into Global as strings. A provider that is missing or refused is skipped after its stack trace
 * is printed, so the tracker may hold no position at all.
 */
package android.deliveryboy.com.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device location tracker behind Global.gps, started by Splash once the location permission
 * is granted: follows the device's position and keeps Global.user_latitude and
 * Global.user_longitude on it.
 */
public class GPSTracker implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                // Asks for updates at most every 15000 ms at any distance. They are delivered on
                // the main looper, whichever thread builds the tracker.
                locationManager.requestLocationUpdates(provider, 15000, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        getLocation();
    }

    /**
     * The device's latest position, or null while none is known.
     */
    public Location getLocation() {
        // Tries GPS first, then network. Once a position is held the loop does not run, and the
        // held position is returned.
        for (int i = 0; location == null && i < PROVIDERS.length; i++) {
            try {
                Location last = locationManager.getLastKnownLocation(PROVIDERS[i]);
                if (last != null) {
                    onLocationChanged(last);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Written with String.valueOf, e.g. 12.5 becomes "12.5", the text Register posts as lat.
        Global.user_latitude = String.valueOf(location.getLatitude());
        Global.user_longitude = String.valueOf(location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
