/*
 * Checks how the app gets from Splash to its first real screen. That screen is Login, styled with
 * the server's texts and colours; Home when a sign-in was saved; or an alert when the start cannot
 * go on. Tests drive the Device from AppTest. Some tests reach into DeliveryServer's private
 * fields by reflection to make its answers missing or unreadable, then restore each field before
 * the next step.
 */
package android.deliveryboy.com;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.deliveryboy.com.utils.Global;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import stubserver.DeliveryServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTest {

    @Test
    public void startReachesLoginWithTheServersTexts() {
        Login login = startApp();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.toolbar_tv)).getText().toString());
        // Color.rgb(21, 101, 192) equals #1565C0 (0x15, 0x65, 0xC0), so the toolbar and the button
        // below must share one colour.
        assertEquals(Color.rgb(21, 101, 192), ((ColorDrawable) login.findViewById(R.id.toolbar).getBackground()).getColor());
        // The email hint is kept on the TextInputLayout, not on its EditText, so it is read from
        // there.
        assertEquals("Email", ((TextInputLayout) login.findViewById(R.id.input_layout_email)).getHint().toString());
        assertEquals("Create a new account", ((TextView) login.findViewById(R.id.tviSignup)).getText().toString());
        assertEquals("Forgot password?", ((TextView) login.findViewById(R.id.tviForgotPassword)).getText().toString());
        Button button = login.findViewById(R.id.btnLogin);
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void withNoConnectionTheStartShowsTheNoInternetAlert() {
        // Setting the shadowed ConnectivityManager's active network to null makes the app see no
        // connection from the start.
        shadowOf((ConnectivityManager) device.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Splash splash = device.launch();
        // Waiting for this message, not just any alert, ties the check to the no-internet alert.
        device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Internet connectivity is not available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the device briefly lets the click's work happen before the splash is checked.
        device.run(100);
        // Confirming the alert ends the start by finishing the splash.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSavedSignInSignsInAgainAndOpensHome() {
        signIn();
        // The app is closed and started again as a new process: the driver in memory is gone, the saved sign-in stays.
        for (int i = device.activities.size() - 1; i >= 0; i--) {
            device.activities.get(i).pause().stop().destroy();
        }
        device.activities.clear();
        Global.clearAll();
        device.launch();
        device.runUntil(() -> device.current() instanceof HomeActivity);
        Activity home = device.current();
        // The driver's full name in Home's title shows that the saved account was really signed in
        // again, not just that a screen changed.
        assertEquals("Daniel Moreno", ((TextView) home.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void withThePermissionGrantedBeforeASlowServerStillGetsOneStart() {
        // With both location permissions granted up front, no permission prompt stands between the
        // splash and the next screen.
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Holding the server's monitor for 4500 ms of device time lets the splash timer finish
        // before the data arrives, so both paths race to start Login.
        synchronized (server) { // the server answers only after the splash's 4 s
            device.launch();
            device.run(4500);
        }
        device.runUntil(() -> device.current() instanceof Login);
        // An extra second gives any second Login time to appear before the activities are counted.
        device.run(1000);
        assertEquals(2, device.activities.size()); // the splash and one Login
    }

    @Test
    public void aStartThatCannotGoOnDropsTheLoaderAndSaysSo() throws Exception {
        // Each step breaks one part of the start, checks the alert, then restores that part, so
        // the next step fails only on its own break.
        server.stop();
        assertEquals("Internet connectivity is not available", failedStart()); // no answer to getApp
        // A fresh server on the same port replaces the stopped one, so the app can still reach it.
        server = DeliveryServer.start(Device.serverPort());
        JSONObject manifest = (JSONObject) serverField("manifest", null);
        // The copy keeps the manifest's data, but overriding toString makes its written form HTML.
        JSONObject html = new JSONObject(manifest.toString()) {
            @Override
            public String toString() {
                return "<html>Service unavailable</html>";
            }
        };
        // The copy was parsed from the manifest's text, so its appData is a separate object and
        // this change leaves the saved manifest untouched.
        html.getJSONObject("appData").put("version", "2.0");
        serverField("manifest", html); // getApp's answer is not JSON
        assertEquals("Internet connectivity is not available", failedStart());
        serverField("manifest", manifest);
        // Nulling the field returns the old pages, which are kept so they can be put back below.
        JSONObject pages = (JSONObject) serverField("pages", null); // getPages fails
        assertEquals("Internet connectivity is not available", failedStart());
        serverField("pages", pages);
        // remove returns the styling section, which is kept so it can be put back after the check.
        Object style = pages.getJSONObject("demanddelivery-1").remove("styleAndNavigation"); // the page lacks its colours
        assertEquals("Internet connectivity is not available", failedStart());
        pages.getJSONObject("demanddelivery-1").put("styleAndNavigation", style);
        // commit writes synchronously, so the next start finds the saved sign-in and tries to sign
        // in again.
        device.app.getSharedPreferences("MY_PREFS_NAME", 0).edit().putString("email", DRIVER).putString("pass", PASSWORD).commit();
        serverField("accounts", null); // the sign-in again fails
        // A failed sign-in again gives a different message from the start-up failures above.
        assertEquals("No internet connection. Please check your network and try again.", failedStart());
    }

    /**
     * Starts the app, which stops at an alert with no loader behind it; gives the alert's message.
     */
    private String failedStart() {
        Splash splash = device.launch();
        String message = alert();
        // The loader must already be hidden by the time the alert shows.
        assertFalse(splash.dialog.isShowing());
        // Finishing the splash clears it away before the caller's next start.
        splash.finish();
        // trim drops surrounding whitespace so the messages compare exactly.
        return message.trim();
    }

    /**
     * Sets a private field of the server; gives its old value.
     */
    private Object serverField(String name, Object value) throws Exception {
        Field field = DeliveryServer.class.getDeclaredField(name);
        // setAccessible lets the private field be read and written.
        field.setAccessible(true);
        // The old value is read before the write so the caller can restore it.
        Object old = field.get(server);
        field.set(server, value);
        return old;
    }
}
