/*
 * Checks how push messages reach the app. Offers either fill an open home map or become
 * notifications, and a tapped notification opens Home at the order's step. It also checks that
 * Home creates the notification channels and that the push token is cached and fetched again after
 * a refresh. Both entry points are driven: MyFirebaseMessagingService on the Firebase action and
 * GCMPushReceiverService on the GCM action. Both are fed by push, which starts the service with an
 * order's extras and waits for it to stop itself. notifications reads the texts posted to the
 * shadow NotificationManager.
 */
package android.deliveryboy.com;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.deliveryboy.com.gcm.GCMPushReceiverService;
import android.deliveryboy.com.gcm.GCMRegister;
import android.deliveryboy.com.gcm.GCMTokenRefreshListenerService;
import android.deliveryboy.com.gcm.MyFirebaseMessagingService;
import android.deliveryboy.com.gcm.NotificationView;
import android.deliveryboy.com.utils.Global;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushMessageTest extends AppTest {

    /**
     * The intent actions the two receiving services are started with.
     */
    private static final String FCM = "com.google.firebase.MESSAGING_EVENT", GCM = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void offerGoesToTheOpenHomeMapOrIntoANotification() {
        openFromDrawer(0);
        // With the map in front, the offer fills the panel and nothing is posted.
        push(MyFirebaseMessagingService.class, FCM, "2", "0", "1008");
        HomeMapFragment map = (HomeMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        device.runUntil(() -> "1008".equals(map.booking_id.getText().toString()));
        assertEquals("Order received", title(home));
        assertEquals("$ 16.88", map.price.getText().toString());
        assertEquals("+1 773 555 0188", Global.recieverMobileNumber);
        assertEquals(0, notifications().size());

        // Busy with that offer: the next order is posted, its repeat skipped, an admin message never.
        push(MyFirebaseMessagingService.class, FCM, "2", "0", "1009");
        // The same order again is not posted a second time.
        push(MyFirebaseMessagingService.class, FCM, "2", "0", "1009");
        // The offer already in hand keeps order 1009 out of the panel, so it becomes one
        // notification.
        assertEquals(asList("New order 1009"), notifications());
        // With isFromAdmin "1" the same order is posted again, so the repeat check does not stop
        // admin messages.
        push(MyFirebaseMessagingService.class, FCM, "2", "1", "1009");
        assertEquals(asList("New order 1009", "New order 1009"), notifications());

        // One service takes a repeat, then an order with no admin flag: that order is posted.
        Service fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        push(fcm, 1, FCM, "2", "0", "1009");
        // A null isFromAdmin still has order 1010 posted.
        push(fcm, 2, FCM, "2", null, "1010");
        assertTrue(notifications().contains("New order 1010"));

        // A view takes back the notification it posted.
        NotificationView view = new NotificationView(home);
        Bundle message = new Bundle();
        message.putSerializable("map", new HashMap<>(Collections.singletonMap("orderId", "1011")));
        view.sendNotification(message, false);
        view.cancelNotification();
        assertEquals(3, notifications().size());
    }

    @Test
    public void tappedNotificationOpensHomeAtTheOrdersStep() {
        home = signIn();
        // The driver leaves the app: it is no longer in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(home.getPackageName(), 1, null);
        // IMPORTANCE_CACHED marks the app as in the background, so the receiver posts a
        // notification instead of filling the map.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push(GCMPushReceiverService.class, GCM, "2", "0", "1008");
        // The repeat is not posted.
        push(GCMPushReceiverService.class, GCM, "2", "0", "1008");
        assertEquals(asList("New order 1008"), notifications());
        Notification posted = shadowOf(manager()).getAllNotifications().get(0);
        // device.open replays the saved intent of the notification's PendingIntent as a tap.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        Service gcm = Robolectric.setupService(GCMPushReceiverService.class);
        push(gcm, 1, GCM, "2", "0", "1008");
        push(gcm, 2, GCM, "2", null, "1009");
        assertTrue(notifications().contains("New order 1009"));

        // Each row holds the pushed order status, the title Home should show at that step and a
        // text its panel must contain.
        String[][] steps = {{"2", "Order received", "Accept"}, {"3", "I am on the way", "Order is picked up"},
                {"4", "On the way to drop", "I have reached"}, {"5", "Payment details", "Finish booking"}};
        for (String[] step : steps) {
            // Home closed: the tap starts it. With an order in hand, back takes a second press.
            push(GCMPushReceiverService.class, GCM, step[0], "1", "1008");
            home.onBackPressed();
            // Without an order in hand one press finishes Home; with one, a second press is
            // needed.
            if (!home.isFinishing()) {
                home.onBackPressed();
            }
            HomeActivity opened = (HomeActivity) device.open(tap);
            // A different HomeActivity instance shows that Home was started again.
            assertNotSame(home, opened);
            home = opened;
            device.runUntil(() -> showsStep(step));
        }
        for (String[] step : steps) {
            // Home open: the tap reaches it.
            push(GCMPushReceiverService.class, GCM, step[0], "1", "1008");
            // With Home open, the same instance receives the tap.
            assertSame(home, device.open(tap));
            device.runUntil(() -> showsStep(step));
        }
        // Home open on the profile: the tap brings back the home map with the offer.
        ListView drawer = home.findViewById(R.id.drawer_list);
        // Drawer row 4 opens the profile, so the tap has to bring back the map.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        device.run(200);
        push(GCMPushReceiverService.class, GCM, "2", "0", "1009");
        assertSame(home, device.open(tap));
        // The home map is back and its panel shows the new order 1009.
        device.runUntil(() -> showsStep(new String[]{"2", "Order received", "1009"}));
    }

    @Test
    public void homeMakesTheNotificationChannels() {
        signIn();
        List<String> channels = new ArrayList<>();
        for (NotificationChannel channel : manager().getNotificationChannels()) {
            channels.add(channel.getId() + " " + channel.getImportance());
        }
        Collections.sort(channels);
        // Three channels with their importance levels: low 2, default 3 and high 4.
        assertEquals(asList("default 3", "high 4", "low 2"), channels);
    }

    @Test
    public void pushTokenIsCachedAndAskedForAgainAfterARefresh() {
        // The GCM token is cached in this preferences file under gcmDeviceAccessToken.
        SharedPreferences cache = device.app.getSharedPreferences("AppypieGCMPRef", Context.MODE_PRIVATE);
        String token = register();
        assertTrue(token.length() > 0);
        assertEquals(token, cache.getString("gcmDeviceAccessToken", null));
        cache.edit().putString("gcmDeviceAccessToken", "token-of-last-week").commit();
        // A cached token is returned as it is, without asking again.
        assertEquals("token-of-last-week", register());

        // A refresh empties the cached token and then fetches a new one in the background, which
        // register returns afterwards.
        Robolectric.setupService(GCMTokenRefreshListenerService.class)
                .onStartCommand(new Intent("com.google.android.gms.iid.InstanceID"), 0, 1);
        assertEquals("", cache.getString("gcmDeviceAccessToken", null));
        device.runUntil(() -> token.equals(cache.getString("gcmDeviceAccessToken", null)));
        assertEquals(token, register());
        assertEquals(token, cache.getString("gcmDeviceAccessToken", null));

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-from-firebase");
        // onNewToken only logs the token under the MyFirebaseMsgService tag.
        assertEquals("Refreshed token: token-from-firebase", ShadowLog.getLogsForTag("MyFirebaseMsgService").get(0).msg);
    }

    /**
     * Delivers a push message to the service as the system does and lets the app handle it.
     */
    private void push(Class<? extends Service> type, String action, String status, String fromAdmin, String order) {
        // Each call gets a new service instance with start id 1.
        push(Robolectric.setupService(type), 1, action, status, fromAdmin, order);
    }

    private void push(Service service, int id, String action, String status, String fromAdmin, String order) {
        service.onStartCommand(new Intent(action).putExtra("message", "New order").putExtra("isFromAdmin", fromAdmin)
                .putExtra("orderId", order).putExtra("orderStatus", status).putExtra("price", "$ 16.88")
                .putExtra("pickup", "41.8917###-87.6086").putExtra("drop", "41.9080###-87.6775")
                .putExtra("distanceToTravel", "2.15 km").putExtra("senderName", "Sam")
                .putExtra("senderMobileNumber", "+1 312 555 0199").putExtra("recieverName", "Rita")
                .putExtra("recieverMobileNumber", "+1 773 555 0188").putExtra("paymentLabel", "Pay at counter")
                .putExtra("paymentMethod", "payAtCounter"), 0, id);
        // stopSelf with this id means the service has finished the message, and the extra 200 ms
        // lets the UI work it posted run.
        device.runUntil(() -> shadowOf(service).getStopSelfId() == id);
        device.run(200);
    }

    private boolean showsStep(String[] step) {
        // The expected label is searched for in all the texts of the content fragment's view.
        String panel = Device.texts(home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView());
        return step[1].equals(title(home)) && panel.contains(step[2]);
    }

    private NotificationManager manager() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager()).getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    /**
     * GCMRegister runs asynchronously; its listener fills the one-element array, which the lambda
     * may write because the array reference is effectively final.
     */
    private String register() {
        String[] token = new String[1];
        GCMRegister register = new GCMRegister(device.app);
        register.Listener = result -> token[0] = result;
        register.execute();
        device.runUntil(() -> token[0] != null);
        return token[0];
    }
}
