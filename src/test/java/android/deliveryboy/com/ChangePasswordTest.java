/*
 * Drives the change-password screen as a user would. openFromProfile reaches it through the
 * drawer's profile, type fills the three fields, and each test presses submit and checks the
 * toast, alert or stored account that results. The first test checks that a successful change
 * clears every field and saves the new password. The second walks the validations in the order the
 * screen applies them, then confirms that a wrong current password changes nothing.
 */
package android.deliveryboy.com;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class ChangePasswordTest extends AppTest {

    @Test
    public void passwordIsChangedFromTheProfile() throws Exception {
        ChangePassword screen = openFromProfile();
        type(screen, PASSWORD, "parcel-2027", "parcel-2027");
        screen.findViewById(R.id.submit_change).performClick();
        assertEquals("Your password has been changed.", alert());
        // Joining the three fields lets one assertion prove that all of them were emptied after
        // success.
        assertEquals("", text(screen, R.id.cur_pass) + text(screen, R.id.new_pass) + text(screen, R.id.conf_pass));
        assertEquals("parcel-2027", stored("accounts").get(0).getString("password"));
    }

    @Test
    public void fieldsAreCheckedInOrderAndAWrongPasswordRefused() throws Exception {
        ChangePassword screen = openFromProfile();
        // Each row holds the current, new and confirm values and then the toast expected. Every
        // row fills one more field than the last, so a message shows only once all earlier checks
        // pass.
        String[][] checks = {
                {"", "", "", "Please enter your current password"},
                {"x", "", "", "Please enter new password"},
                {"x", "a1", "", "Please enter your password"},
                {"x", "a1", "a2", "Passwords not matching"}};
        for (String[] check : checks) {
            type(screen, check[0], check[1], check[2]);
            screen.findViewById(R.id.submit_change).performClick();
            assertEquals(check[3], ShadowToast.getTextOfLatestToast());
        }
        // All fields are valid but the current password is wrong, so the change is refused, the
        // typed value stays, and the stored password is still PASSWORD.
        type(screen, "driver321", "a1", "a1");
        screen.findViewById(R.id.submit_change).performClick();
        assertEquals("The current password is incorrect.", alert());
        assertEquals("driver321", text(screen, R.id.cur_pass));
        assertEquals(PASSWORD, stored("accounts").get(0).getString("password"));
    }

    /**
     * Signs in, opens the profile and taps its password field.
     */
    private ChangePassword openFromProfile() {
        Profile profile = openFromDrawer(4);
        View field = profile.view.findViewById(R.id.password_ed);
        // The field gets a raw down-then-up touch pair, at time 0 and position 0,0, rather than
        // performClick, so a touch listener on it receives real touch events.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The started ChangePassword activity is opened by Device on a later step, so the test
        // must run until it is on top.
        device.runUntil(() -> device.current() instanceof ChangePassword);
        return (ChangePassword) device.current();
    }

    private static void type(ChangePassword screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.cur_pass)).setText(current);
        ((EditText) screen.findViewById(R.id.new_pass)).setText(next);
        ((EditText) screen.findViewById(R.id.conf_pass)).setText(confirm);
    }

    private static String text(ChangePassword screen, int field) {
        return ((EditText) screen.findViewById(field)).getText().toString();
    }
}
