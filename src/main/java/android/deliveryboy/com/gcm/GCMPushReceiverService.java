/*
 * Handles incoming GCM push messages for delivery orders by copying each message's string values
 * into static Global fields. It then either posts a system notification or updates the open home
 * map screen. A repeat of the current order from a non-admin sender is only logged. The handler
 * blocks on a ForegroundCheckTask to learn whether the app's process is in the foreground.
 * Notifications go through NotificationView, which reads the values back from a HashMap stored in
 * the bundle under "map".
 */
package android.deliveryboy.com.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.deliveryboy.com.HomeActivity;
import android.deliveryboy.com.HomeMapFragment;
import android.deliveryboy.com.R;
import android.deliveryboy.com.utils.Global;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class GCMPushReceiverService extends GcmListenerService {
	private Context context;
	boolean isAppOnFront = false;

	/**** Notification ke show krane ke liye ****/
	NotificationView notificationView;
	Boolean sameNotificationArrived = false;

	/**
	 * Runs once per GCM message; start_time is taken first so NotificationView can log the time
	 * from arrival to posting.
	 */
	@Override
	public void onMessageReceived(String s, Bundle bundle) {

		start_time = System.nanoTime();

		System.out.println("NOTIFICATION : " + bundle);

		// May be null; ForegroundCheckTask then falls back to the application context.
		context = HomeActivity.context;

		System.out.println("PushNotification Data : " + bundle.toString());

		try {
			// Bundle.getString returns null for a missing key instead of throwing, so an absent
			// field is stored as null, not as the catch's empty string; the same holds for the
			// fields below.
			Global.notification_message = bundle.getString("message");
		} catch (Exception e) {
			e.printStackTrace();
			Global.notification_message = "";
		}

		try {
			String isFromAdmin = bundle.getString("isFromAdmin");
			// Admin messages are never treated as repeats. For others the flag is reset, then set
			// again only when the stored order id equals the incoming one, e.g. stored "17" and
			// incoming "17", so that message is only logged.
			if ("1".equals(isFromAdmin)) {
				Global.isFromAdmin = true;
				sameNotificationArrived = false;
			} else {
				Global.isFromAdmin = false;
				sameNotificationArrived = false;

				// A null stored order id makes this throw; the catch sets isFromAdmin false and
				// the flag stays false, so the message counts as new.
				if (Global.notification_orderId.equals(bundle.getString("orderId"))) {
					sameNotificationArrived = true;
				}
			}
		} catch (Exception e) {
			Global.isFromAdmin = false;
		}

		try {
			// Overwritten only after the comparison above, which needs the previous value.
			Global.notification_orderId = bundle.getString("orderId");
		} catch (Exception e) {
			Global.notification_orderId = "";
		}

		try {
			Global.senderMobileNumber = bundle.getString("senderMobileNumber");
		} catch (Exception e) {
			Global.senderMobileNumber = "";
		}

		try {
			Global.recieverMobileNumber = bundle.getString("recieverMobileNumber");
		} catch (Exception e) {
			Global.recieverMobileNumber = "";
		}

		try {
			Global.notification_price = bundle.getString("price");
		} catch (Exception e) {
			Global.notification_price = "";
		}

		try {
			Global.notification_dropLocation = bundle.getString("drop");
		} catch (Exception e) {
			Global.notification_dropLocation = "";
		}

		try {
			Global.notification_pickupLocation = bundle.getString("pickup");
		} catch (Exception e) {
			Global.notification_pickupLocation = "";
		}

		try {
			Global.distanceToTravel = bundle.getString("distanceToTravel");
		} catch (Exception e) {
			Global.distanceToTravel = "";
		}

		try {
			Global.orderStatus = bundle.getString("orderStatus");
		} catch (Exception e) {
			Global.orderStatus = "";
		}

		try {
			Global.senderName = bundle.getString("senderName");
		} catch (Exception e) {
			Global.senderName = "";
		}

		try {
			Global.recieverName = bundle.getString("recieverName");
		} catch (Exception e) {
			Global.recieverName = "";
		}

		try {
			Global.notification_payment_label = bundle.getString("paymentLabel");
		} catch (Exception e) {
			Global.notification_payment_label = "";
		}

		try {
			Global.notification_payment_method = bundle.getString("paymentMethod");
		} catch (Exception e) {
			Global.notification_payment_method = "";
		}

		// NotificationView reads the message from a HashMap under "map", as MyFirebaseMessagingService
		// passes it.
		HashMap<String, String> map = new HashMap<>();
		for (String key : bundle.keySet()) {
			map.put(key, bundle.getString(key));
		}
		bundle.putSerializable("map", map);

		notificationView = new NotificationView(HomeActivity.context);
		Log.d("receiver", "in on receive method GCMBroadcastReceiver " + bundle.isEmpty());
		try {
			// get() blocks until the background check returns; on interruption or failure
			// isAppOnFront keeps its earlier value, which is false for a new service instance.
			isAppOnFront = new ForegroundCheckTask().execute(this).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (sameNotificationArrived == false) {
			// Only statuses "1" and "2" lead to a notification or screen update; others are only
			// logged. A null orderStatus throws inside this try, and the catch then posts a
			// notification.
			try {
				/*************** First Notification DATA ****************/
				if (Global.orderStatus.equals("1") || Global.orderStatus.equals("2")) {
					if (isAppOnFront) {
						// In the foreground a notification is posted while an order is in progress
						// or while the home fragment is not open; otherwise the open map fragment
						// loads the new order data.
						if (HomeMapFragment.orderOnProcess) {
							notificationView.sendNotification(bundle, isAppOnFront);
							System.out.println("GCMBroadcastReceiver orderOnProcess : " + HomeMapFragment.orderOnProcess);
						} else if (!HomeActivity.homeFragmentOpened) {
							notificationView.sendNotification(bundle, isAppOnFront);
						} else {
							try {
								// Used only as a Runnable and never started: runOnUiThread runs it
								// on the main thread, where fragment access belongs.
								Thread thr = new Thread(new Runnable() {
									@Override
									public void run() {
										HomeMapFragment homeFragment = (HomeMapFragment) (((FragmentActivity) HomeActivity.context).getSupportFragmentManager()).findFragmentById(R.id.content_frame);
										homeFragment.firstNotificationData();
									}
								});
								((Activity) HomeActivity.context).runOnUiThread(thr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						notificationView.sendNotification(bundle, isAppOnFront);
						System.out.println("GCMBroadcastReceiver Global : " + isAppOnFront);
					}
				} else {
					System.out.println("GCMBroadcastReceiver Global.orderStatus : " + bundle);
				}

			} catch (Exception e) {
				e.printStackTrace();
				notificationView.sendNotification(bundle, isAppOnFront);
			}
		} else {
			Log.i("notiifcation", "" + bundle.getString("isFromAdmin"));
		}

		Log.i(" GCMBroadcastReceiver ", bundle.toString());

	}

	SharedPreferences userPref;
	String RrestaurantrderStatus, internalUrll, acceptStatus;
	boolean booNotify;
	public static long start_time;

	class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... params) {
			if (GCMPushReceiverService.this.context == null) {
				GCMPushReceiverService.this.context = params[0].getApplicationContext();
			}

			return isAppOnForeground(GCMPushReceiverService.this.context);
		}

		/**
		 * True only if a running process named after this package has foreground importance; a
		 * null process list counts as background.
		 */
		private boolean isAppOnForeground(Context context) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
					.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& appProcess.processName.equals(packageName)) {
					return true;

				}
			}
			return false;
		}
	}

}
