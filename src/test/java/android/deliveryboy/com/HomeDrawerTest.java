/*
 * Checks what a signed-in driver sees on the home screen, and how the drawer and the map's
 * availability switch change it. It covers the drawer header's name, mobile and downloaded
 * picture, and confirms that each drawer row and the header picture put the right fragment in the
 * content frame. It also checks that the map fragment's switch drives its label and its offline
 * banner. Each test starts from the inherited signIn or startApp and moves time only through the
 * shared device, either with runUntil conditions or fixed run durations. The helpers content and
 * text read the fragment in content_frame and a TextView's string.
 */
package android.deliveryboy.com;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Home: the drawer's header and items, and the home map's availability switch.
 */
public class HomeDrawerTest extends AppTest {

    @Test
    public void homeShowsTheDriverHisPictureAndThatHeIsAvailable() {
        HomeActivity home = signIn();
        assertEquals("Daniel Moreno", text(home.findViewById(R.id.title)));
        assertEquals("( +1 312 555 0147 )", text(home.findViewById(R.id.mobile)));
        // The picture loads in the background and img_pb turns GONE when it is done, so waiting on
        // it makes sure the drawable is the loaded bitmap before its width is read.
        device.runUntil(() -> home.findViewById(R.id.img_pb).getVisibility() == View.GONE);
        Bitmap picture = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.profile_pic)).getDrawable()).getBitmap();
        assertEquals(300, picture.getWidth());
        View map = content(home).getView();
        // switch1 is read straight from the fragment; this account starts as on, which the label
        // and the hidden offline banner must agree with.
        assertTrue(((HomeMapFragment) content(home)).switch1.isOn());
        assertEquals("Available", text(map.findViewById(R.id.available)));
        assertEquals(View.GONE, map.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void drawerItemsAndThePictureOpenTheirScreens() {
        HomeActivity home = signIn();
        ListView drawer = home.findViewById(R.id.drawer_list);
        // Indexed by drawer position, so screens[item] is the class expected after tapping row
        // item; position 0 is the home map.
        Class<?>[] screens = {HomeMapFragment.class, CurrentDeliveries.class, DeliveryHistory.class, ContactAdmin.class, Profile.class};
        // A user takes a moment between taps; the home map sets up its map a second after it opens.
        device.run(1500);
        // Rows 1 to 4 come before 0, so every tap replaces a different screen and the last one
        // brings the map back.
        for (int item : new int[]{1, 2, 3, 4, 0}) {
            drawer.performItemClick(null, item, item);
            device.run(1500);
            assertEquals(screens[item], content(home).getClass());
        }
        // A screen that replaces a new home map within the second in which it sets up its map.
        drawer.performItemClick(null, 0, 0);
        // 200 ms is shorter than the map's one-second setup, so the next tap lands while that
        // setup is still pending; the later assertion checks that the replacing screen stays.
        device.run(200);
        drawer.performItemClick(null, 1, 1);
        device.run(1500);
        assertEquals(CurrentDeliveries.class, content(home).getClass());
        home.findViewById(R.id.profile_pic).performClick();
        // The header picture opens Profile as well, after a shorter wait.
        device.run(100);
        assertEquals(Profile.class, content(home).getClass());
    }

    @Test
    public void availabilityShowsTheSignInStateAndTogglesTheLabels() {
        // Signs in by hand with the second account so the map starts from that account's state,
        // which is unavailable.
        Login login = startApp();
        ((EditText) login.findViewById(R.id.edtEmail)).setText("priya.shah@example.com");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("parcel456");
        login.findViewById(R.id.btnLogin).performClick();
        // Login moves to HomeActivity asynchronously, and device.current() is the activity in
        // front.
        device.runUntil(() -> device.current() instanceof HomeActivity);
        HomeMapFragment map = (HomeMapFragment) content((HomeActivity) device.current());
        TextView offline = map.getView().findViewById(R.id.offline);
        assertEquals("Unavailable", text(map.getView().findViewById(R.id.available)));
        assertEquals("You are offline. Go online to receive new orders.", offline.getText().toString());
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Each click flips the switch; the label and banner are checked with no device run in
        // between, so the click handler updates them at once.
        map.switch1.performClick();
        assertEquals("Available", text(map.getView().findViewById(R.id.available)));
        assertEquals(View.GONE, offline.getVisibility());
        map.switch1.performClick();
        assertEquals("Unavailable", text(map.getView().findViewById(R.id.available)));
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    /**
     * The home screen's current screen is whichever fragment sits in content_frame.
     */
    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
