/*
 * When GCM reports a token refresh, the cached token is cleared and GCMRegister is started to
 * fetch and store a new one.
 */
package android.deliveryboy.com.gcm;

import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Clear the stored token so that it is requested again.
        SharedPreferences sharedPreferences = getSharedPreferences("AppypieGCMPRef",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("gcmDeviceAccessToken", "");
        editor.commit();

        // No Listener is set, so the new token is only saved.
        new GCMRegister(this).execute();
    }
}
