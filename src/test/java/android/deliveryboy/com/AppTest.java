/*
 * Base for Robolectric tests that drive the app through its screens. Before each test it resets
 * the non-final statics of Global, HomeMapFragment and HomeActivity to the values recorded the
 * first time they were seen. It then starts a DeliveryServer on Device.serverPort() and makes a
 * Device, and it stops the server after the test. The helpers build on each other: signIn calls
 * startApp and openFromDrawer calls signIn. alert, toast and stored let tests answer dialogs, read
 * toasts and inspect the server's lists.
 */
package android.deliveryboy.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.deliveryboy.com.utils.Global;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.DeliveryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs the app on a phone (Device) against a fresh server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppTest {

    /**
     * The email and password that signIn types into Login.
     */
    static final String DRIVER = "daniel.moreno@example.com", PASSWORD = "driver123";

    /**
     * The app's static fields as a fresh process has them; Robolectric keeps statics from test to test.
     */
    private static final Map<Field, Object> FRESH = new HashMap<>();

    DeliveryServer server;
    Device device;
    HomeActivity home;
    /**
     * The alert answered last, so the next alert() call waits for a different one.
     */
    private AlertDialog answered;

    @Before
    public void startPhoneAndServer() throws Exception {
        for (Class<?> type : new Class<?>[]{Global.class, HomeMapFragment.class, HomeActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Final fields cannot be set, so only non-final statics are reset.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // The first test to see a field records its value, and every later test starts
                    // from that record.
                    if (!FRESH.containsKey(field)) {
                        FRESH.put(field, copy(field.get(null)));
                    }
                    // A copy is stored, so a test that changes a map or JSON object leaves the
                    // record untouched.
                    field.set(null, copy(FRESH.get(field)));
                }
            }
        }
        server = DeliveryServer.start(Device.serverPort());
        // Made with null output, where StartApp passes System.out.
        device = new Device(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Object copy(Object value) throws Exception {
        // Maps become new HashMaps and JSON objects are re-parsed from their text. Any other
        // value, even a mutable object, is shared.
        return value instanceof Map ? new HashMap<>((Map<?, ?>) value)
                : value instanceof JSONObject ? new JSONObject(value.toString()) : value;
    }

    /**
     * Starts the app as the launcher does and runs it to the Login screen.
     */
    Login startApp() {
        device.launch();
        device.runUntil(() -> device.current() instanceof Login);
        return (Login) device.current();
    }

    /**
     * From the start, signs in through the Login screen as a user does, who takes longer to type
     * than the app takes to keep its push token, and runs to the home map.
     */
    HomeActivity signIn() {
        Login login = startApp();
        // getRegistrationId gives "" until a token is stored for this app version.
        device.runUntil(() -> !Global.getRegistrationId(device.app).isEmpty());
        type(login, R.id.edtEmail, DRIVER, R.id.edtPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        device.runUntil(() -> device.current() instanceof HomeActivity);
        home = (HomeActivity) device.current();
        return home;
    }

    /**
     * Signs in and taps a drawer item (0 home map, 1 current deliveries, 2 history, 3 contact
     * admin, 4 profile); the screen it shows.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T openFromDrawer(int item) {
        signIn();
        ListView items = home.findViewById(R.id.drawer_list);
        // Builds the row view from the adapter and passes it with item as both position and id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        // Runs for 200 before the content frame is read.
        device.run(200);
        return (T) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Types each text into the field before it: type(screen, field, text, field, text...).
     */
    static void type(Activity screen, Object... fieldsAndTexts) {
        // Steps through the arguments in pairs; an odd count makes the last read fail with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
    }

    /**
     * Taps the button and gives the toast it shows.
     */
    String toast(Activity screen, int button) {
        // Clearing first means a toast shown before the tap is not returned.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        device.run(200);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits for the app's next alert (not a loader), taps its OK and gives back its message.
     */
    String alert() {
        device.runUntil(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Loaders are ProgressDialogs, and the alert answered last may still be the latest, so
            // both are excluded, along with hidden alerts.
            return alert != null && alert != answered && !(alert instanceof ProgressDialog) && alert.isShowing();
        });
        answered = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(answered).getMessage().toString();
        // The message is read before OK is tapped, because OK may finish the activity.
        answered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        return message;
    }

    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.toolbar_tv)).getText().toString();
    }

    /**
     * A list the server stand-in keeps: "accounts", "orders" or "messages".
     */
    @SuppressWarnings("unchecked")
    List<JSONObject> stored(String list) throws Exception {
        // Reads the server's private field of that name by reflection; a wrong name throws
        // NoSuchFieldException.
        Field field = DeliveryServer.class.getDeclaredField(list);
        field.setAccessible(true);
        return (List<JSONObject>) field.get(server);
    }

    /**
     * The record of that list whose key has the value, or null.
     */
    JSONObject stored(String list, String key, String value) throws Exception {
        for (JSONObject record : stored(list)) {
            // optString gives "" for a missing key, so searching for "" also matches records that
            // lack the key.
            if (record.optString(key).equals(value)) {
                return record;
            }
        }
        return null;
    }
}
