// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins are the services, so
// they are always available and there is never an error to explain.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, whereas the library checks the device's Play services.
        return ConnectionResult.SUCCESS;
    }

    /** No availability problem can arise, so there is no dialog to give. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
