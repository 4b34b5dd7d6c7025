// Stand-in for Google Maps' CameraUpdate: a camera move, which turns the map's current camera
// position into the next one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition next(CameraPosition current);
}
