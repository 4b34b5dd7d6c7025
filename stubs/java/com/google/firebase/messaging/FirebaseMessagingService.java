// Stand-in for Firebase's FirebaseMessagingService: a service that takes a push message intent
// (action com.google.firebase.MESSAGING_EVENT), turns its string extras into a RemoteMessage and
// hands it to onMessageReceived on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Called on a worker thread with the message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Never called here; Firebase calls it when the token changes.
     */
    public void onNewToken(String token) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (!ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Keeps every string extra, where Firebase leaves the sender and reserved keys out
                // of getData.
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(data));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
