/*
 * Handles incoming Firebase Cloud Messaging data messages the same way the GCM receiver does.
 * String values are copied into static Global fields, and a repeat of the current order from a
 * non-admin sender is only logged. Order statuses "1" and "2" lead either to a notification
 * through NotificationView or to an update of the open home map screen. The foreground check runs
 * inline here rather than through an AsyncTask. New tokens are logged and passed to
 * sendRegistrationToServer.
 */
package android.deliveryboy.com.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.deliveryboy.com.HomeActivity;
import android.deliveryboy.com.HomeMapFragment;
import android.deliveryboy.com.R;
import android.deliveryboy.com.utils.Global;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Held in a field, so it keeps the last message's data until the next message replaces it.
     */
    Map<String, String> notificationData;

    boolean isAppOnFront = false;
    /**** Notification ke show krane ke liye ****/
    NotificationView notificationView;
    Boolean sameNotificationArrived = false;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // Messages without a data payload skip everything here. NotificationView measures
            // elapsed time from GCMPushReceiverService.start_time, not from this field.
            start_time = System.nanoTime();

            notificationData = remoteMessage.getData();

            System.out.println("NOTIFICATION : " + notificationData);

            // This service's own context, used for the foreground check below; NotificationView
            // still receives HomeActivity.context.
            context = this;

            System.out.println("PushNotification Data : " + notificationData.toString());

            try {
                // Map.get returns null for a missing key, so an absent field is stored as null;
                // the empty strings in the catches are reached only if get throws.
                Global.notification_message = notificationData.get("message");
            } catch (Exception e) {
                e.printStackTrace();
                Global.notification_message = "";
            }

            // This must run before notification_orderId is overwritten below, because it compares
            // the previous order id with the incoming one. A missing isFromAdmin counts as not
            // from the admin.
            try {
                String isFromAdmin = notificationData.get("isFromAdmin");
                if ("1".equals(isFromAdmin)) {
                    Global.isFromAdmin = true;
                    sameNotificationArrived = false;
                } else {
                    Global.isFromAdmin = false;
                    sameNotificationArrived = false;

                    // A null stored order id makes this throw; the catch sets isFromAdmin false
                    // and sameNotificationArrived stays false. Example: stored "17" and incoming
                    // "17" mark a repeat that is only logged.
                    if (Global.notification_orderId.equals(notificationData.get("orderId"))) {
                        sameNotificationArrived = true;
                    }
                }
            } catch (Exception e) {
                Global.isFromAdmin = false;
            }

            try {
                // A missing orderId leaves null here, which makes the next non-admin message's
                // comparison throw, so that message is treated as new.
                Global.notification_orderId = notificationData.get("orderId");
            } catch (Exception e) {
                Global.notification_orderId = "";
            }

            try {
                Global.senderMobileNumber = notificationData.get("senderMobileNumber");
            } catch (Exception e) {
                Global.senderMobileNumber = "";
            }

            try {
                Global.recieverMobileNumber = notificationData.get("recieverMobileNumber");
            } catch (Exception e) {
                Global.recieverMobileNumber = "";
            }

            try {
                Global.notification_price = notificationData.get("price");
            } catch (Exception e) {
                Global.notification_price = "";
            }

            try {
                Global.notification_dropLocation = notificationData.get("drop");
            } catch (Exception e) {
                Global.notification_dropLocation = "";
            }

            try {
                Global.notification_pickupLocation = notificationData.get("pickup");
            } catch (Exception e) {
                Global.notification_pickupLocation = "";
            }

            try {
                Global.distanceToTravel = notificationData.get("distanceToTravel");
            } catch (Exception e) {
                Global.distanceToTravel = "";
            }

            try {
                Global.orderStatus = notificationData.get("orderStatus");
            } catch (Exception e) {
                Global.orderStatus = "";
            }

            try {
                Global.senderName = notificationData.get("senderName");
            } catch (Exception e) {
                Global.senderName = "";
            }

            try {
                Global.recieverName = notificationData.get("recieverName");
            } catch (Exception e) {
                Global.recieverName = "";
            }

            try {
                Global.notification_payment_label = notificationData.get("paymentLabel");
            } catch (Exception e) {
                Global.notification_payment_label = "";
            }

            try {
                Global.notification_payment_method = notificationData.get("paymentMethod");
            } catch (Exception e) {
                Global.notification_payment_method = "";
            }

            // Built on HomeActivity.context, which sendNotification casts to FragmentActivity when
            // the app is in front.
            notificationView = new NotificationView(HomeActivity.context);
            Log.d("receiver", "in on receive method GCMBroadcastReceiver " + notificationData.isEmpty());

            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            // Reset for every message so an earlier result cannot carry over; a null process list
            // leaves it false, and the loop does not stop early, but any match sets it true.
            isAppOnFront = false;
            if (appProcesses != null) {
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // Foreground means a process named after this package that has foreground
                    // importance.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.processName.equals(packageName)) {
                        isAppOnFront = true;

                    }
                }
            }


            // The copy is the only entry in a fresh bundle, and "map" is all sendNotification
            // reads from the bundle.
            HashMap<String, String> map = new HashMap<>(notificationData);

            Bundle bundle = new Bundle();

            bundle.putSerializable("map", map);
            if (sameNotificationArrived == false) {
                // Only statuses "1" and "2" lead to a notification or screen update; others are
                // only logged. A null orderStatus throws inside this try, and its catch posts a
                // notification anyway.
                try {
                    /*************** First Notification DATA ****************/
                    if (Global.orderStatus.equals("1") || Global.orderStatus.equals("2")) {
                        if (isAppOnFront) {
                            // In front, a notification is posted while an order is in progress or
                            // while the home fragment is not open; otherwise the open map fragment
                            // loads the new order data directly.
                            if (HomeMapFragment.orderOnProcess) {
                                notificationView.sendNotification(bundle, isAppOnFront);
                                System.out.println("GCMBroadcastReceiver orderOnProcess : " + HomeMapFragment.orderOnProcess);
                            } else if (!HomeActivity.homeFragmentOpened) {
                                notificationView.sendNotification(bundle, isAppOnFront);
                            } else {
                                try {
                                    // Used only as a Runnable and never started; runOnUiThread
                                    // runs it on the main thread, since this handler runs off it.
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
                // Repeats are only logged, with their isFromAdmin value.
                Log.i("notiifcation", "" + notificationData.get("isFromAdmin"));
            }

            Log.i(" GCMBroadcastReceiver ", bundle.toString());
        }
    }

    SharedPreferences userPref;
    String RrestaurantrderStatus, internalUrll, acceptStatus;
    boolean booNotify;
    public static long start_time;

    private Context context;

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // Builds a dispatcher backed by Google Play services and schedules MyJobService under the
        // tag "my-job-tag"; no trigger or constraints are set on the builder.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Logs that a short task has finished.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Does nothing with the token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // CLEAR_TOP closes any activities above an existing HomeActivity in the task instead of
        // stacking another copy on top of them.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The channel id comes from a string resource; on Android 8 and later the same id is
        // registered below before posting.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when it is tapped, and the default notification
        // sound is played.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Registering an existing channel id again does not create a duplicate channel.
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed id 0, so each call replaces the previous notification from this method instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
