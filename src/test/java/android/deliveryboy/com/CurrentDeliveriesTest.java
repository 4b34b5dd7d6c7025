/*
 * Tests the drawer's current-deliveries list on top of OrderSteps. openList taps the drawer's
 * second entry and waits for rows, row scrolls one row into view, and resume taps a row and waits
 * for the home map to fill the content frame again. The tests check the unfinished orders and
 * their newest-first order, and that tapping an order reopens the map at its step. They also check
 * the label for every status code by binding the adapter directly. Finally they check that a
 * rotation or an unreadable reply during loading leaves no loader.
 */
package android.deliveryboy.com;

import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.adapters.CurrentDeliveriesAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's current deliveries.
 */
public class CurrentDeliveriesTest extends OrderSteps {

    @Test
    public void drawerListsTheUnfinishedOrders() {
        openMap();
        RecyclerView list = openList();
        assertEquals("Current deliveries", title(home));
        // Only the three unfinished orders appear. Device.texts joins each row's visible texts in
        // view order.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("2026-12-16 08:47:55 | Order ID : 1007 | Status : Order is shipped | 78 E Washington St, Chicago, IL 60602"
                + " | 300 N Central Park Ave, Chicago, IL 60624 | $ 22.56 | Credit card", Device.texts(row(list, 0)));
        assertEquals("2026-12-15 11:02:18 | Order ID : 1006 | Status : Order is picked up | 222 W Merchandise Mart Plaza, Chicago, IL 60654"
                + " | 1200 S DuSable Lake Shore Dr, Chicago, IL 60605 | $ 15.50 | Pay at counter", Device.texts(row(list, 1)));
        assertEquals("2026-12-15 10:12:30 | Order ID : 1005 | Status : Order is accepted by delivery boy | 225 S Canal St, Chicago, IL 60606"
                + " | 1852 W 19th St, Chicago, IL 60608 | $ 16.90 | Pending", Device.texts(row(list, 2)));
    }

    @Test
    public void tapResumesAnOrderOnTheMapAtItsStep() throws Exception {
        openMap();
        // The list is newest first: 1007 at step 5, 1006 at step 4, 1005 at step 3.
        resume(2);
        // Order 1005 resumes on the way to its pickup, so its route starts at the position Device
        // sets at startup.
        assertEquals(new LatLng(41.8864, -87.629), route(41.8789, -87.6403).get(0));
        assertTrue(shown(R.id.iamontheway));
        assertEquals("I am on the way", title(home));
        assertEquals("1005", text(R.id.iamontheway, R.id.booking_id));

        resume(1);
        // Order 1006 is already picked up, so its route no longer starts at the device's own
        // position.
        assertEquals(new LatLng(41.8885, -87.6354), route(41.8676, -87.614).get(0));
        assertTrue(shown(R.id.iamonthewaytodrop));
        assertEquals("On the way to drop", title(home));
        assertEquals("1006", text(R.id.iamonthewaytodrop, R.id.booking_id));

        resume(0);
        // The payment layout appears only after more looper time, unlike the two earlier steps,
        // which were checked at once.
        device.runUntil(() -> shown(R.id.pay_lay));
        assertEquals("Payment details", title(home));
        assertEquals("$ 22.56", text(R.id.pay_amount));
        assertEquals("Credit card", text(R.id.pay_method));
        // Paid by card: no paid box to tick, the booking finishes at once.
        assertFalse(shown(R.id.payment_rl_cb));
        map.getView().findViewById(R.id.pay_completed).performClick();
        assertEquals("Order #1007 has been delivered. Thank you!", alert());
        assertTrue(shown(R.id.available_rl));
        // Status code 6 is the one the third test labels as delivered.
        assertEquals("6", stored("orders", "orderId", "1007").getString("orderStatus"));
    }

    @Test
    public void statusCodesHaveTheirLabelsAndAFinishedOrderOpensItsDetails() throws Exception {
        home = signIn();
        // Builds nine rows from order 1001, one for each status code from 1 to 9, so the adapter
        // is checked without a server request.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String code : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"}) {
            // A row as CurrentDeliveries makes it from the server's answer.
            JSONObject order = order("1001").put("orderStatus", code);
            HashMap<String, String> row = new HashMap<>();
            // optString turns every value, numbers and nested objects included, into text, because
            // the adapter's rows hold only strings.
            for (Iterator<String> keys = order.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, order.optString(key));
            }
            rows.add(row);
        }
        CurrentDeliveriesAdapter adapter = new CurrentDeliveriesAdapter(home, rows);
        StringBuilder labels = new StringBuilder();
        CurrentDeliveriesAdapter.MyViewHolder delivered = null;
        for (int i = 0; i < rows.size(); i++) {
            // Each holder is created and bound by hand on a plain FrameLayout parent, so no
            // RecyclerView layout pass is needed.
            CurrentDeliveriesAdapter.MyViewHolder holder = adapter.createViewHolder(new FrameLayout(home), 0);
            adapter.bindViewHolder(holder, i);
            labels.append(i > 0 ? " | " : "").append(holder.status.getText());
            // Keeps the holder at index 5, status code 6, whose card is tapped below.
            delivered = i == 5 ? holder : delivered;
        }
        // Codes 1 to 8 map to labels; the unknown code 9 is shown as the bare code.
        assertEquals("Status : Order is placed | Status : Order is accepted by admin | Status : Order is accepted by delivery boy"
                + " | Status : Order is picked up | Status : Order is shipped | Status : Delivered"
                + " | Status : Order is canceled by app user | Status : Order is canceled by admin | Status : 9", labels.toString());

        // Tapping a delivered row's card opens OrderDetail for that order.
        delivered.crd.performClick();
        device.runUntil(() -> device.current() instanceof OrderDetail);
        assertEquals("1001", ((TextView) device.current().findViewById(R.id.booking_id)).getText().toString());
        assertEquals("Suite 3300, 233 S Wacker Dr, Chicago, IL 60606", ((TextView) device.current().findViewById(R.id.pickup_loc)).getText().toString());
        // A zero coupon hides its row, as from the home map; the discount keeps the space after the symbol.
        assertEquals(View.GONE, device.current().findViewById(R.id.coupon_rl).getVisibility());
        assertEquals("- $ 2.00", ((TextView) device.current().findViewById(R.id.discount)).getText().toString());
    }

    @Test
    public void aTurnOrABadReplyWhileTheListLoadsLeavesNoLoader() throws Exception {
        home = signIn();
        ListView drawer = home.findViewById(R.id.drawer_list);
        String service = Global.DURL;
        try (ServerSocket silent = new ServerSocket(0)) {
            // The phone turns before the server answers.
            Global.DURL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // Drawer position 1 is the current-deliveries entry that openList uses; here no
            // clicked view is passed.
            drawer.performItemClick(null, 1, 1);
            // 200 ms lets the list fragment start its request and show its loader before the turn.
            device.run(200);
            CurrentDeliveries list = (CurrentDeliveries) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            device.activities.get(device.activities.size() - 1).recreate();
            assertFalse(list.dialog.isShowing());
        }
        // The list made anew with the turned screen tells that its own request failed.
        assertTrue(alert().startsWith(Global.server_notres));
        // The recreated activity replaces home, so the drawer must be looked up again in it.
        home = (HomeActivity) device.current();
        drawer = home.findViewById(R.id.drawer_list);
        // Lets the earlier failing request finish before the next one starts.
        device.run(1500);
        // Points the service at an image on the same server, so the reply is not JSON.
        Global.DURL = service.replace("/services/Demanddelivery.php", "/pictures/driver-1.png");
        drawer.performItemClick(null, 1, 1);
        // An unreadable reply gives the same message as no reply, and the loader is hidden.
        assertEquals(Global.server_notres, alert());
        assertFalse(((CurrentDeliveries) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).dialog.isShowing());
    }

    /**
     * Opens the list from the drawer, taps its row and waits for the home map it opens.
     */
    private void resume(int row) {
        // The row comes from a freshly opened list each time, because the map replaced the
        // previous list in the content frame.
        row(openList(), row).performClick();
        device.runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeMapFragment);
        // Stores the new fragment in map, which the later route and visibility checks read.
        map = (HomeMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The list's row, scrolled into view.
     */
    private View row(RecyclerView list, int row) {
        // scrollToPosition lays the row out only on a later looper pass, so the holder is polled
        // until it exists.
        list.scrollToPosition(row);
        device.runUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private RecyclerView openList() {
        ListView drawer = home.findViewById(R.id.drawer_list);
        // Passes the entry's real view as the clicked view, unlike the null used in the turn test.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        // The list must exist and have at least one child, which shows the server's answer has
        // been bound.
        device.runUntil(() -> home.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) home.findViewById(R.id.recycler_view)).getChildCount() > 0);
        return home.findViewById(R.id.recycler_view);
    }
}
