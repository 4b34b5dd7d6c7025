/*
 * Checks the profile screen against the stub server: the fields shown, edits sent with a picture
 * from the gallery or the camera, a refused email, and failures that must close the loader.
 * Picking a picture goes through choose, which taps the picture and a chooser item and returns the
 * intent the app started outside. The test then feeds a result back with receiveResult. update
 * submits and waits for the loader to close, and assertUploaded compares the stub server's stored
 * bytes with the file sent.
 */
package android.deliveryboy.com;

import android.app.Activity;
import android.content.Intent;
import android.deliveryboy.com.utils.Global;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import stubserver.DeliveryServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * The picture file the stub server serves is also the image the driver picks, so the uploaded
     * bytes can be compared with it.
     */
    private static final Path PICTURE = Paths.get("stubs/pictures/driver-1.png");

    @Test
    public void profileIsShownEditedAndSentWithAGalleryPicture() throws Exception {
        // Drawer row 4 is the profile screen.
        Profile profile = openFromDrawer(4);
        assertEquals("Daniel Moreno", text(profile, R.id.title_tv));
        assertEquals("( +1 312 555 0147 )", text(profile, R.id.mobile_tv));
        assertEquals(DRIVER, text(profile, R.id.email_p));
        assertEquals("Motorbike", text(profile, R.id.vehicle));

        ((EditText) profile.view.findViewById(R.id.f_name)).setText("Dan");
        ((EditText) profile.view.findViewById(R.id.mobile_p)).setText("+1 312 555 0100");
        // The gallery result points at a file in the app's cache dir that holds the sample
        // picture.
        File picked = new File(home.getCacheDir(), "beach.png");
        Files.copy(PICTURE, picked.toPath());
        Intent gallery = choose(profile, "Gallery", Intent.ACTION_CHOOSER);
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        update(profile);
        // Global.map holds the signed-in account's fields, and a successful update changes them
        // there too.
        assertEquals("Dan", Global.map.get("firstName"));
        assertEquals("+1 312 555 0100", Global.map.get("phone"));
        // The first stored account is the signed-in driver's.
        JSONObject account = stored("accounts").get(0);
        assertEquals("Dan", account.getString("firstName"));
        assertEquals("+1 312 555 0100", account.getString("phone"));
        assertUploaded(account);
    }

    @Test
    public void refusalIsShownAndACameraPictureSent() throws Exception {
        home = signIn();
        home.findViewById(R.id.profile_pic).performClick();
        device.run(200);
        Profile profile = (Profile) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        ((EditText) profile.view.findViewById(R.id.email_p)).setText("priya.shah@example.com");
        profile.view.findViewById(R.id.update).performClick();
        // The server refuses an email another account already uses, and Global.map keeps the old
        // email.
        assertEquals("This email address is already used by another account.", alert());
        assertEquals(DRIVER, Global.map.get("email"));

        ((EditText) profile.view.findViewById(R.id.email_p)).setText(DRIVER);
        // The camera intent carries EXTRA_OUTPUT, the file where the app expects the photo.
        Intent camera = choose(profile, "Camera", MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the photo where it was told: a file in the app's external files that
        // its provider shares under "external_files".
        String output = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Turns the shared path back into a file under getExternalFilesDir by stripping the
        // share's name, and writes the sample there as the camera would.
        Files.copy(PICTURE, new File(home.getExternalFilesDir(null), output.replace("/external_files/", "")).toPath());
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());

        update(profile);
        assertUploaded(stored("accounts").get(0));
    }

    @Test
    public void failedUpdateClosesTheLoaderAndSaysWhy() throws Exception {
        Profile profile = openFromDrawer(4);
        File picked = new File(home.getCacheDir(), "beach.png");
        Files.copy(PICTURE, picked.toPath());
        Intent gallery = choose(profile, "Gallery", Intent.ACTION_CHOOSER);
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked picture is gone by the time the driver submits.
        picked.delete();
        profile.view.findViewById(R.id.update).performClick();
        assertTrue(alert().startsWith(picked.getPath()));
        assertFalse(profile.dialog.isShowing());

        Files.copy(PICTURE, picked.toPath());
        // With no server at all the alert is exactly server_notres.
        server.stop();
        profile.view.findViewById(R.id.update).performClick();
        assertEquals(Global.server_notres, alert());
        assertFalse(profile.dialog.isShowing());

        // The phone turns before the server answers: the answer finds no screen and is let go.
        try (ServerSocket silent = new ServerSocket(0)) {
            Global.DURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            profile.view.findViewById(R.id.update).performClick();
            // Recreates the front activity while the request waits; the loader must be gone at
            // once.
            device.activities.get(device.activities.size() - 1).recreate();
            assertFalse(profile.dialog.isShowing());
        }
        // Lets the pending request end with no screen left to report to.
        device.run(3000);
    }

    /**
     * Taps the picture and the chooser's item (again when a permission was asked first); the intent
     * the app then starts outside.
     */
    private Intent choose(Profile profile, String item, String action) {
        profile.view.findViewById(R.id.profile_pic).performClick();
        // Two tries at most: if the first tap does not reach the expected action, the chooser is
        // tapped again.
        for (int tries = 0; tries < 2; tries++) {
            device.run(200);
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int position = 0;
            // Finds the item's position by its label; a missing label runs the index past the
            // adapter's end.
            while (!items.getAdapter().getItem(position).toString().equals(item)) {
                position++;
            }
            // The row view built from the adapter is passed along so the click carries a real
            // view.
            items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
            device.run(200);
            Intent last = device.outside.get(device.outside.size() - 1);
            // Returns only when the last outside intent has the expected action.
            if (action.equals(last.getAction())) {
                return last;
            }
        }
        throw new AssertionError("no " + action);
    }

    private void update(Profile profile) {
        profile.view.findViewById(R.id.update).performClick();
        device.runUntil(() -> !profile.dialog.isShowing());
        // Success is reported as a toast, not an alert.
        assertEquals("Your profile has been updated.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The server keeps the picture sent as the driver's new one, and the app has its new address.
     */
    @SuppressWarnings("unchecked")
    private void assertUploaded(JSONObject account) throws Exception {
        // The account's picture and the app's profilePic address both name the uploaded file.
        assertEquals("driver-1-1.png", account.getString("picture"));
        assertTrue(Global.map.get("profilePic").endsWith("/pictures/driver-1-1.png"));
        // pictures is a private field of DeliveryServer, so reflection reads the bytes stored
        // under that name.
        Field pictures = DeliveryServer.class.getDeclaredField("pictures");
        pictures.setAccessible(true);
        assertArrayEquals(Files.readAllBytes(PICTURE), ((Map<String, byte[]>) pictures.get(server)).get("driver-1-1.png"));
    }

    private static String text(Profile profile, int id) {
        return ((TextView) profile.view.findViewById(id)).getText().toString();
    }
}
