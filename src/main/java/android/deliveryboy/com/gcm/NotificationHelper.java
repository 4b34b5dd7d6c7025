/*
 * Registers three notification channels on Android 8 and later when constructed. "high" has high
 * importance and a red light, "default" has default importance and green, and "low" has low
 * importance and blue, all fully visible on the lock screen. NotificationView posts to the "high"
 * channel, so on those versions that channel must exist before its notifications appear.
 */
package android.deliveryboy.com.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {

    public static final String PRIMARY_CHANNEL = "high";
    public static final String DEFAULT_CHANNEL = "default";
    public static final String SECONDARY_CHANNEL = "low";
    private NotificationManager manager;
    /**
     * Channel names are read only in the constructor, so changing these afterwards does not reach
     * existing channels.
     */
    public String PRIMARY_TEXT = "Primary Notification";
    public String DEFAULT_TEXT = "Default Notification";
    public String SECONDARY_TEXT = "Secondary Notification";

    public NotificationHelper(Context base) {
        super(base);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel primaryChannel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_TEXT, NotificationManager.IMPORTANCE_HIGH);
            primaryChannel.setLightColor(Color.RED);
            primaryChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(primaryChannel);

            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL, DEFAULT_TEXT, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setLightColor(Color.GREEN);
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(defaultChannel);

            NotificationChannel secondaryChannel = new NotificationChannel(SECONDARY_CHANNEL, SECONDARY_TEXT, NotificationManager.IMPORTANCE_LOW);
            secondaryChannel.setLightColor(Color.BLUE);
            secondaryChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(secondaryChannel);
        }
    }

    /**
     * Looks up the system service once per instance and caches it for the three channel
     * registrations.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
