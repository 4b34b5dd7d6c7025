package android.deliveryboy.com;

import android.deliveryboy.com.utils.Global;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import stubserver.DeliveryServer;

/**
 * Each test runs the app on a phone (Device) against a fresh server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppTest {

    static final String DRIVER = "daniel.moreno@example.com", PASSWORD = "driver123";

    /**
     * The app's static fields as a fresh process has them; Robolectric keeps statics from test to test.
     */
    private static final Map<Field, Object> FRESH = new HashMap<>();

    DeliveryServer server;
    Device device;

    @Before
    public void startPhoneAndServer() throws Exception {
        for (Class<?> type : new Class<?>[]{Global.class, HomeMapFragment.class, HomeActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (!FRESH.containsKey(field)) {
                        FRESH.put(field, copy(field.get(null)));
                    }
                    field.set(null, copy(FRESH.get(field)));
                }
            }
        }
        server = DeliveryServer.start(Device.serverPort());
        device = new Device(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Object copy(Object value) throws Exception {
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
     * From the start, signs in through the Login screen and runs to the home map.
     */
    HomeActivity signIn() {
        Login login = startApp();
        ((EditText) login.findViewById(R.id.edtEmail)).setText(DRIVER);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(PASSWORD);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        device.runUntil(() -> device.current() instanceof HomeActivity);
        return (HomeActivity) device.current();
    }
}
