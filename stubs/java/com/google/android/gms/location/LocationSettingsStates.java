// Stand-in for Google Play services' LocationSettingsStates: the provider states a settings
// resolution hands back. The stand-in's resolution is the system settings screen, which hands
// back none, so there are never states to read.
package com.google.android.gms.location;

import android.content.Intent;

public final class LocationSettingsStates {

    private LocationSettingsStates() {
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        return null;
    }
}
