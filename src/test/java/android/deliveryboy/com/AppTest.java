package android.deliveryboy.com;

import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.DeliveryServer;

/**
 * Each test runs the app on a phone (Device) against a fresh server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public abstract class AppTest {

    static final String DRIVER = "daniel.moreno@example.com", PASSWORD = "driver123";

    DeliveryServer server;
    Device device;

    @Before
    public void startPhoneAndServer() throws Exception {
        server = DeliveryServer.start(Device.serverPort());
        device = new Device(null);
    }

    @After
    public void stopServer() {
        server.stop();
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
