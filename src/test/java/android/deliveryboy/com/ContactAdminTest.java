/*
 * Checks the contact-admin form opened from the drawer's fourth entry. An empty subject or message
 * is refused by toast and nothing is stored. A complete message is stored with the signed-in
 * driver's name and email, and the app returns to the home map. A rotation while the request is
 * pending must leave no loader showing.
 */
package android.deliveryboy.com;

import android.deliveryboy.com.utils.Global;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContactAdminTest extends AppTest {

    @Test
    public void messageIsCheckedSentAndTheHomeMapShown() throws Exception {
        ContactAdmin contact = openFromDrawer(3);
        View submit = contact.view.findViewById(R.id.submit);
        submit.performClick();
        assertEquals("Please enter a subject", ShadowToast.getTextOfLatestToast());
        ((EditText) contact.view.findViewById(R.id.subject)).setText("Late pickup");
        submit.performClick();
        assertEquals("Please enter your message", ShadowToast.getTextOfLatestToast());
        // Nothing may reach the server while either field is still empty.
        assertTrue(stored("messages").isEmpty());

        ((EditText) contact.view.findViewById(R.id.comment)).setText("Traffic on Lake Shore Drive, ten minutes late.");
        submit.performClick();
        device.runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeMapFragment);
        assertEquals("Thank you. Your message has been sent to the admin.", alert());
        assertEquals("Home", title(home));
        JSONObject message = stored("messages").get(0);
        assertEquals("Late pickup", message.getString("subject"));
        assertEquals("Traffic on Lake Shore Drive, ten minutes late.", message.getString("comment"));
        assertEquals("Daniel Moreno", message.getString("appUserName"));
        assertEquals(DRIVER, message.getString("appUserEmail"));
    }

    @Test
    public void aTurnBeforeTheAnswerLeavesNoLoader() throws Exception {
        ContactAdmin contact = openFromDrawer(3);
        ((EditText) contact.view.findViewById(R.id.subject)).setText("Late pickup");
        ((EditText) contact.view.findViewById(R.id.comment)).setText("Ten minutes late.");
        // A ServerSocket on a free port accepts connections but never answers, so the submitted
        // request is still pending when the activity is recreated.
        try (ServerSocket silent = new ServerSocket(0)) {
            Global.DURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            contact.view.findViewById(R.id.submit).performClick();
            // Recreates the last opened activity as a rotation would; the old fragment's dialog
            // must already be dismissed.
            device.activities.get(device.activities.size() - 1).recreate();
            assertFalse(contact.dialog.isShowing());
        }
        // Keeps the phone running after the socket closes, so the failed request ends inside this
        // test rather than the next.
        device.run(1000);
    }
}
