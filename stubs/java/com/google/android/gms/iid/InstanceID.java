// Stand-in for Google Play services' InstanceID: hands out this install's push token. The token
// is a random UUID made on first use and kept in the stand-in's own preferences, so later calls
// give the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    private InstanceID(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Ignores sender, scope and extras, unlike Play services, which fetches one token per sender
     * and scope from its servers.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
