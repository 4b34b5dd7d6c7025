package android.deliveryboy.com;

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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AppTest {

    @Test
    public void startReachesLoginWithTheServersTexts() {
        Login login = startApp();
        assertEquals("Log in", ((TextView) login.findViewById(R.id.toolbar_tv)).getText().toString());
        assertEquals(Color.rgb(21, 101, 192), ((ColorDrawable) login.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals("Email", ((TextInputLayout) login.findViewById(R.id.input_layout_email)).getHint().toString());
        assertEquals("Create a new account", ((TextView) login.findViewById(R.id.tviSignup)).getText().toString());
        assertEquals("Forgot password?", ((TextView) login.findViewById(R.id.tviForgotPassword)).getText().toString());
        Button button = login.findViewById(R.id.btnLogin);
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void withNoConnectionTheStartShowsTheNoInternetAlert() {
        shadowOf((ConnectivityManager) device.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Splash splash = device.launch();
        device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Internet connectivity is not available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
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
        assertEquals("Daniel Moreno", ((TextView) home.findViewById(R.id.title)).getText().toString());
    }
}
