/*
 * Builds and posts the order notification that opens HomeActivity. sendNotification reads the
 * message fields from the HashMap the push handlers put in the bundle under "map", copies them
 * back into Global, and shows them on the "high" channel with a fresh id. Sound, vibration or
 * lights follow the ringer mode. When the app is in the foreground it also asks the map fragment
 * to load the new order data. The last posted id is kept so cancelNotification can remove it.
 */
package android.deliveryboy.com.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.deliveryboy.com.HomeActivity;
import android.deliveryboy.com.HomeMapFragment;
import android.deliveryboy.com.R;
import android.deliveryboy.com.utils.Global;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationView {

	Context context;
	/**
	 * Shared by all instances, so ids keep rising across messages: 1, 2, 3 and so on.
	 */
	private final static AtomicInteger notificationIds = new AtomicInteger(0);
	private FragmentActivity fa;

	public NotificationView(Context c) {
		this.context = c;
	}

	long order = 0;

	int NOTIFICATION_ID;
	SharedPreferences sharedpreferences;
	Intent intent;

	public void sendNotification(Bundle b, Boolean isAppOnFront) {

		HashMap<String, String> map = new HashMap<String, String>();
		if (b != null)
			map = (HashMap<String, String>) b.get("map");
		try {
			Global.notification_message = map.get("message");
		} catch (Exception e) {
			e.printStackTrace();
			Global.notification_message = "";
		}

		try {
			Global.notification_orderId = map.get("orderId");
		} catch (Exception e) {
			Global.notification_orderId = "";
		}

		try {
			Global.notification_price = map.get("price");
		} catch (Exception e) {
			Global.notification_price = "";
		}

		try {
			Global.notification_dropLocation = map.get("drop");
		} catch (Exception e) {
			Global.notification_dropLocation = "";
		}

		try {
			Global.notification_pickupLocation = map.get("pickup");
		} catch (Exception e) {
			Global.notification_pickupLocation = "";
		}

		try {
			Global.distanceToTravel = map.get("distanceToTravel");
		} catch (Exception e) {
			Global.distanceToTravel = "";
		}

		int icon = 0;
		int notificationId = 0;

		try {
			long when = System.currentTimeMillis();

			try {
				icon = getNotificationIcon();
				notificationId = getID();
				NOTIFICATION_ID = notificationId;
				when = System.currentTimeMillis();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Intent intent = new Intent(context, HomeActivity.class);
			// The text is the message, a space and the order id, e.g. "New order" and "17" give
			// "New order 17"; missing values print as "null".
			intent.putExtra("message", Global.notification_message +" " +Global.notification_orderId);
			intent.putExtra("fromNotification", "1");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

			// The notification id doubles as the request code, so each notification keeps its own
			// PendingIntent and extras instead of sharing one.
			PendingIntent pi = PendingIntent.getActivity(context, notificationId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder;
			builder = new NotificationCompat.Builder(context, NotificationHelper.PRIMARY_CHANNEL);
			builder.setContentTitle(Global.app_name)
					.setContentText(Global.notification_message +" " +Global.notification_orderId).setSmallIcon(icon).setAutoCancel(true)
					.setWhen(when).setStyle(new NotificationCompat.BigTextStyle().bigText(Global.notification_message+" " +Global.notification_orderId));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId(NotificationHelper.PRIMARY_CHANNEL);
			} else {
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			}

			builder.setContentIntent(pi);

			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			switch (audio.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					builder.setDefaults(Notification.DEFAULT_SOUND);
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					builder.setDefaults(Notification.DEFAULT_VIBRATE);
					break;
			}

			builder.setPriority(Notification.PRIORITY_HIGH);

			long end_time = System.nanoTime();
			// Nanoseconds since GCMPushReceiverService recorded the message; e.g. 250,000,000 ns
			// is logged as 250.0 ms.
			double difference = end_time-GCMPushReceiverService.start_time;
			System.out.println("GOOGLE URL time diffrence : "+difference/1000000.0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				notificationManagerCompat.notify(notificationId, builder.build());


			if (isAppOnFront) {

				try {
					// Runs on the caller's thread and works only when context is a
					// FragmentActivity showing a HomeMapFragment in content_frame; any failure is
					// ignored.
					HomeMapFragment homeMapFragment = (HomeMapFragment) (((FragmentActivity) context)
							.getSupportFragmentManager()).findFragmentById(R.id.content_frame);
					homeMapFragment.firstNotificationData();
				} catch (Exception e) {

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Before any post NOTIFICATION_ID is 0, an id getID never hands out.
	 */
	public void cancelNotification() {
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		// NOTIFICATION_ID is the id of the last notification this view posted.
		notificationManagerCompat.cancel(NOTIFICATION_ID);
	}

	/**
	 * Reads a static int field by reflection, such as a generated resource id; the argument to
	 * getInt is ignored for static fields, and any failure becomes a RuntimeException naming the
	 * field and class.
	 */
	public static int getId(String resourceName, Class<?> c) {

		try {
			Field idField = c.getDeclaredField(resourceName);
			return idField.getInt(idField);
		} catch (Exception e) {
			throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
		}
	}

	private int getNotificationIcon() {
		// API 21 and later get the notification icon, earlier versions the launcher icon.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= 21);
		return useWhiteIcon ? R.drawable.icon_notification : R.drawable.icon_launcher;
	}

	public int getID() {
		return notificationIds.incrementAndGet();
	}
}
