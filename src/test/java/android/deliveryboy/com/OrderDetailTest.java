/*
 * Opens the order detail screen from the on-the-way panel of an accepted order and checks every
 * field it fills from the stub server's data. It then opens the taxes-and-charges dialog, checks
 * its rows and closes it. OrderSteps.openMap and onTheWayWith1008 bring the map to that panel, so
 * map is set before the click. The text helpers read TextViews from the activity, the dialog or
 * the adapter's rows.
 */
package android.deliveryboy.com;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The panels' "view order details".
 */
public class OrderDetailTest extends OrderSteps {

    @Test
    public void viewOrderDetailsShowsTheOrderAndItsTaxesAndCharges() throws Exception {
        openMap();
        onTheWayWith1008();
        map.getView().findViewById(R.id.iamontheway).findViewById(R.id.view_order_detail).performClick();
        // The detail screen is its own activity started from the panel, so the test waits for it
        // to come to the front.
        device.runUntil(() -> device.current() instanceof OrderDetail);
        OrderDetail detail = (OrderDetail) device.current();
        assertEquals("Order details", text(detail, R.id.toolbar_tv));
        assertEquals("Family Pavilion, 600 E Grand Ave, Chicago, IL 60611", text(detail, R.id.pickup_loc));
        assertEquals("Apt 2B, 1425 N Damen Ave, Chicago, IL 60622", text(detail, R.id.drop_loc));
        assertEquals("1008", text(detail, R.id.booking_id));
        // The price equals the grand total: amount 14.00 plus charges 2.88 gives 16.88.
        assertEquals("$ 16.88", text(detail, R.id.price));
        assertEquals("4 mins", text(detail, R.id.ept));
        assertEquals("12 mins", text(detail, R.id.edt));
        assertEquals("Documents: Contracts: 0.00", text(detail, R.id.doc_name));
        assertEquals("2026-12-16 09:20:00", text(detail, R.id.booking_date));
        assertEquals("Pay at counter", text(detail, R.id.pay_type));
        assertEquals("Pending", text(detail, R.id.pay_sta));
        assertEquals("$ 14.00", text(detail, R.id.amount));
        assertEquals("$ 16.88", text(detail, R.id.gt));
        assertEquals("$ 2.88", text(detail, R.id.asd));
        // No discount and no coupon on this order: their rows are hidden.
        assertFalse(detail.findViewById(R.id.discount_rl).isShown());
        assertFalse(detail.findViewById(R.id.coupon_rl).isShown());

        detail.findViewById(R.id.showalert).performClick();
        // Robolectric keeps the most recently shown dialog, and the showalert click opens it
        // without any device run.
        Dialog charges = ShadowDialog.getLatestDialog();
        assertEquals("Taxes and charges", text(charges.findViewById(R.id.tv_alert)));
        assertEquals("Total charges", text(charges.findViewById(R.id.total)));
        assertEquals("$ 2.88", text(charges.findViewById(R.id.title_des)));
        ListView list = (ListView) charges.findViewById(R.id.lv);
        // The two rows add up to the dialog's total: 1.50 + 1.38 = 2.88.
        assertEquals("Service fee $ 1.50 | Sales tax $ 1.38", rows(list));
        charges.findViewById(R.id.close).performClick();
        // The close button must dismiss the dialog itself, not just hide its contents.
        assertFalse(charges.isShowing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(OrderDetail detail, int id) {
        return text(detail.findViewById(id));
    }

    /**
     * Builds each row from the adapter rather than the ListView's children, so rows are read even
     * when the list was never laid out; pairs of title and title_des are joined with " | ".
     */
    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = adapter.getView(i, null, list);
            rows.append(i > 0 ? " | " : "").append(text(row.findViewById(R.id.title))).append(" ").append(text(row.findViewById(R.id.title_des)));
        }
        return rows.toString();
    }
}
