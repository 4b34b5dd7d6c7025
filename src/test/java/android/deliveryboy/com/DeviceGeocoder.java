/*
 * Replaces Geocoder under Robolectric with lookups in the static PLACES list that Device fills.
 * Lookups by position return the single nearest place. Lookups by name return every place whose
 * first address line matches the name. maxResults is ignored in both.
 */
package android.deliveryboy.com;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder under Robolectric: answers from the places the device knows, the nearest
 * one for a position and the one of that address for a name.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    static final List<Address> PLACES = new ArrayList<>();

    static void add(String addressLine, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, addressLine);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PLACES.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder as present whatever the device.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        for (Address place : PLACES) {
            // Only a strictly smaller distance replaces the current best, so on a tie the place
            // added first wins.
            if (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = place;
            }
        }
        // An empty PLACES gives an empty list, never null.
        return nearest == null ? Collections.emptyList() : Collections.singletonList(nearest);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            // The query is trimmed and case is ignored, but it must match the whole line. Several
            // places with the same line all come back.
            if (place.getAddressLine(0).equalsIgnoreCase(locationName.trim())) {
                found.add(place);
            }
        }
        return found;
    }

    private static double distance(Address place, double latitude, double longitude) {
        // A straight distance in degrees, with longitude not scaled by latitude. Places 0.01 north
        // and 0.01 east of a point therefore count as equally near.
        return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
    }
}
