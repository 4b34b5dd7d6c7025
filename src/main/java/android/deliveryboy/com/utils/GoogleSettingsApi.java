/*
 * Building one starts an asynchronous check of the device's location settings against a default
 * LocationRequest. When the answer is RESOLUTION_REQUIRED, it opens the system prompt for the
 * activity. The prompt's result comes back to that activity's onActivityResult under
 * REQUEST_CHECK_SETTINGS.
 */
package android.deliveryboy.com.utils;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * The home map's location settings check: when the device's location is off, asks to turn it on.
 */
public class GoogleSettingsApi {

    /**
     * The request code of the "turn location on" screen, the one HomeMapFragment's own check uses.
     */
    public static final int REQUEST_CHECK_SETTINGS = 199;

    public GoogleSettingsApi(final Activity activity) {
        GoogleApiClient client = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).build();
        client.connect();
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(new LocationRequest()).setAlwaysShow(true).build();
        LocationServices.SettingsApi.checkLocationSettings(client, request).setResultCallback(result -> {
            Status status = result.getStatus();
            // Any other status, whether the settings are satisfied or cannot be resolved, does
            // nothing.
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    // Needs a live activity; a failure to launch the prompt is only printed.
                    status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
