/*
 * Runs the app for a person to watch: a DeliveryServer listens on Device.serverPort() while a
 * Device writing to System.out launches the app. The server is stopped in finally even when a step
 * throws.
 */
package android.deliveryboy.com;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.DeliveryServer;

/**
 * The README's start command: starts the server stand-in at the address that
 * assets/www/manifest.json names and launches the app's launcher activity under Robolectric on a
 * phone with a position, printing each screen the app reaches until it waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeliveryServer server = DeliveryServer.start(Device.serverPort());
        try {
            Device device = new Device(System.out);
            device.launch();
            // Stops at whichever of Login or HomeActivity becomes current first.
            device.runUntil(() -> device.current() instanceof Login || device.current() instanceof HomeActivity);
            // Keeps running for 2000 more before the reached screen is printed.
            device.run(2000);
            device.show(device.current());
        } finally {
            server.stop();
        }
    }
}
