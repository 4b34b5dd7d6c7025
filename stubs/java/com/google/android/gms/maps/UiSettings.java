// Stand-in for Google Maps' UiSettings: switches for the map's on-screen controls. The stand-in
// map draws no controls, so there is nothing for them to change.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
