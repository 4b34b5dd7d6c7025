/*
 * Drives the sign-in screens through AppTest's helpers and checks both each refusal and the state
 * a success leaves behind. Every test begins at Login, through startApp or openFromLogin, then
 * types into fields and clicks. Local field checks are read back as toasts, and the server's
 * answers are read back as alerts. Success is confirmed by the activity in front, the saved
 * preferences, Global.map, and account records read with stored.
 */
package android.deliveryboy.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.deliveryboy.com.utils.Global;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * Jobs that begin or end on the Login screen: sign in, sign up, forgot password and log out.
 */
public class SignInTest extends AppTest {

    @Test
    public void signInChecksTheFieldsAndShowsARefusal() {
        Login login = startApp();
        // The checks run in order (empty email, empty password, then format), so each case fills
        // the earlier fields to reach the next message; an empty email wins even when the password
        // is empty too.
        type(login, R.id.edtEmail, "", R.id.edtPassword, "");
        assertEquals("Please enter your email address", toast(login, R.id.btnLogin));
        type(login, R.id.edtEmail, DRIVER, R.id.edtPassword, "");
        assertEquals("Please enter your password", toast(login, R.id.btnLogin));
        // A string with no @ gets past both empty checks and fails only the format check.
        type(login, R.id.edtEmail, "daniel.moreno", R.id.edtPassword, PASSWORD);
        assertEquals("Please enter a valid email address", toast(login, R.id.btnLogin));
        // A well-formed address with a wrong password passes every local check, so the refusal
        // comes from the server as an alert rather than a toast, and Login stays in front.
        type(login, R.id.edtEmail, DRIVER, R.id.edtPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("The email address or password is incorrect.", alert());
        assertSame(login, device.current());
    }

    @Test
    public void signInOpensHomeAndKeepsTheCredentialsAndThePushToken() throws Exception {
        // The position is set before signIn so that the coordinates the sign-in sends can be
        // checked in the stored account below.
        device.setPosition(41.9, -87.65);
        signIn();
        // MY_PREFS_NAME in mode 0 (MODE_PRIVATE) holds the sign-in that a later start reuses, as
        // StartUpTest.aSavedSignInSignsInAgainAndOpensHome shows.
        SharedPreferences saved = device.app.getSharedPreferences("MY_PREFS_NAME", 0);
        assertEquals(DRIVER, saved.getString("email", ""));
        assertEquals(PASSWORD, saved.getString("pass", ""));
        JSONObject account = stored("accounts", "email", DRIVER);
        // The push token sent at sign-in must equal what Global.getRegistrationId gives on this
        // device.
        assertEquals(Global.getRegistrationId(device.app), account.getString("deviceToken"));
        // Joining lat and long with a space lets one assertion cover both coordinates.
        assertEquals("41.9 -87.65", account.getString("lat") + " " + account.getString("long"));
    }

    @Test
    public void logOutAsksSignsOutAndForgetsTheSignIn() throws Exception {
        HomeActivity home = signIn();
        ListView drawer = home.findViewById(R.id.drawer_list);
        // Position 5 of the drawer is the entry whose click asks to log out; both position and id
        // are 5, and the row view is null because the click needs none.
        drawer.performItemClick(null, 5, 5);
        // The log-out question is the support library's AlertDialog, not android.app's, so it is
        // fetched through ShadowDialog and cast.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out does not finish at once, so the device runs until Login is in front.
        device.runUntil(() -> device.current() instanceof Login);
        // Signing out blanks the account's stored deviceToken, so the server no longer holds a
        // push token for it.
        assertEquals("", stored("accounts", "email", DRIVER).getString("deviceToken"));
        // Finishing this Login makes the next start a fresh launch, which would open Home if the
        // saved sign-in had survived.
        device.current().finish();
        startApp(); // a new start stops at Login
    }

    @Test
    public void signUpMakesAnAccountThatCanSignIn() {
        Activity register = openFromLogin(R.id.tviSignup);
        // type takes id and text pairs: two pairs per call here and a single pair below.
        type(register, R.id.first_name, "Lena", R.id.last_name, "Park");
        type(register, R.id.email_r, "lena.park@example.com", R.id.phone_r, "+1 312 555 0111");
        type(register, R.id.password_r, "bike789");
        register.findViewById(R.id.register).performClick();
        // Success is announced in an alert, after which the app returns to Login on its own; the
        // run below waits for that.
        assertEquals("Your account has been created. You can sign in now.", alert());
        device.runUntil(() -> device.current() instanceof Login);
        Activity login = device.current();
        type(login, R.id.edtEmail, "lena.park@example.com", R.id.edtPassword, "bike789");
        login.findViewById(R.id.btnLogin).performClick();
        device.runUntil(() -> device.current() instanceof HomeActivity);
        // Global.map holds the signed-in driver's details, so a matching firstName shows the
        // server kept what the form sent.
        assertEquals("Lena", Global.map.get("firstName"));
    }

    @Test
    public void signUpChecksTheFieldsAndRefusesATakenAddress() {
        Activity register = openFromLogin(R.id.tviSignup);
        // A lone space counts as an empty email and gets the empty-email message, not the format
        // one.
        type(register, R.id.email_r, " ", R.id.password_r, "pw");
        assertEquals("Please enter your email address", toast(register, R.id.register));
        // The password check likewise treats a lone space as empty.
        type(register, R.id.email_r, "a@b.c", R.id.password_r, " ");
        assertEquals("Please enter your password", toast(register, R.id.register));
        type(register, R.id.email_r, "ab.c", R.id.password_r, "pw");
        assertEquals("Please enter a valid email address", toast(register, R.id.register));
        // An address that is already registered passes the local checks and is refused by the
        // server in an alert.
        type(register, R.id.email_r, DRIVER, R.id.password_r, "other");
        register.findViewById(R.id.register).performClick();
        assertEquals("This email address is already registered.", alert());
    }

    @Test
    public void forgotPasswordChecksTheAddressAndShowsTheServersAnswer() {
        Activity forgot = openFromLogin(R.id.tviForgotPassword);
        // Forgot password has no separate empty message: both an empty field and one without an @
        // get the validity message.
        type(forgot, R.id.email_id, "");
        assertEquals("Please enter a valid email address", toast(forgot, R.id.reset));
        type(forgot, R.id.email_id, "daniel");
        assertEquals("Please enter a valid email address", toast(forgot, R.id.reset));
        type(forgot, R.id.email_id, "nobody@example.com");
        forgot.findViewById(R.id.reset).performClick();
        // An unknown address reaches the server, and its refusal shows as an alert.
        assertEquals("No account is registered with this email address.", alert());
        type(forgot, R.id.email_id, DRIVER);
        forgot.findViewById(R.id.reset).performClick();
        // The success message names the address that the reset instructions went to.
        assertEquals("Instructions to reset your password have been sent to " + DRIVER + ".", alert());
    }

    @Test
    public void aFailedOrUnreadableReplyDropsTheLoaderAndSaysSo() {
        // The cast gives access to ForgotPassword's dialog field, the loader checked below.
        ForgotPassword forgot = (ForgotPassword) openFromLogin(R.id.tviForgotPassword);
        // Global.DURL is shared, so the change also reaches Login below; replace leaves DURL as it
        // was if the path is not in it.
        Global.DURL = Global.DURL.replace("/services/Demanddelivery.php", "/pictures/driver-1.png"); // answers are not JSON
        type(forgot, R.id.email_id, DRIVER);
        forgot.findViewById(R.id.reset).performClick();
        // An unreadable reply must both show Global.server_notres and hide the loader, or the
        // progress dialog would stay over the screen.
        assertEquals(Global.server_notres, alert());
        assertFalse(forgot.dialog.isShowing());
        // Finishing ForgotPassword brings back the Login beneath it.
        forgot.finish();
        Login login = (Login) device.current();
        type(login, R.id.edtEmail, DRIVER, R.id.edtPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(Global.server_notres, alert());
        assertFalse(login.dialog.isShowing());
        // With the server stopped, the request fails outright instead of returning bad data; only
        // the dropped loader is asserted, and the alert's text is not compared.
        server.stop();
        login.findViewById(R.id.btnLogin).performClick();
        alert();
        assertFalse(login.dialog.isShowing());
    }

    /**
     * Starts at Login, clicks the given link, runs until another activity is in front and returns
     * it; login is effectively final, so the lambda can compare against it.
     */
    private Activity openFromLogin(int link) {
        Login login = startApp();
        login.findViewById(link).performClick();
        device.runUntil(() -> device.current() != login);
        return device.current();
    }
}
