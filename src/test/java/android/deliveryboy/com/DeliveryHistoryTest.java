/*
 * Tests the delivery-history screen from the drawer's third entry. pick sets a date through the
 * real DatePickerDialog and confirms it, search presses search and waits for the loader to go, and
 * rows binds every adapter item to read its order id. One test narrows the list by dates and
 * payment mode and checks a reply that is not JSON. The other checks that a start date after the
 * end date clears both dates, and that a range of a single day is accepted.
 */
package android.deliveryboy.com;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.deliveryboy.com.utils.Global;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class DeliveryHistoryTest extends AppTest {

    @Test
    public void historyIsFilteredByDatesAndPaymentMode() {
        DeliveryHistory history = openFromDrawer(2);
        // The screen loads its full list when it opens, so the loader must be gone before the rows
        // are read.
        device.runUntil(() -> !history.dialog.isShowing());
        assertEquals(asList("1007", "1006", "1005", "1003", "1002", "1001"), rows(history));

        pick(history, R.id.fromTimeStamp, 2026, 11, 15);
        pick(history, R.id.toTimeStamp, 2026, 12, 15);
        // Dates show as two-digit day, two-digit month and two-digit year.
        assertEquals("15/11/26", text(history, R.id.fromTimeStamp));
        assertEquals("15/12/26", text(history, R.id.toTimeStamp));
        ((Spinner) history.view.findViewById(R.id.spinner)).setSelection(1);
        assertEquals(asList("1006"), search(history));
        ((Spinner) history.view.findViewById(R.id.spinner)).setSelection(2);
        assertEquals(asList("1005", "1003", "1002"), search(history));

        // A reply that is not JSON: the loader goes and the user is told.
        Global.DURL = Global.DURL.replace("/services/Demanddelivery.php", "/pictures/driver-1.png");
        history.view.findViewById(R.id.search).performClick();
        assertEquals(Global.server_notres, alert());
        assertFalse(history.dialog.isShowing());
    }

    @Test
    public void fromDateAfterToDateIsRefusedAndBothCleared() {
        DeliveryHistory history = openFromDrawer(2);
        device.runUntil(() -> !history.dialog.isShowing());
        // Once with one-digit months and once with two-digit months: the picker handles them apart.
        for (int month : new int[]{9, 12}) {
            pick(history, R.id.fromTimeStamp, 2026, month, 10);
            assertEquals(String.format("10/%02d/26", month), text(history, R.id.fromTimeStamp));
            // The end date falls a month before the start date, so both buttons reset to their
            // placeholder.
            pick(history, R.id.toTimeStamp, 2026, month - 1, 5);
            assertEquals("The start date must not be after the end date.", alert());
            assertEquals("DD/MM/YY", text(history, R.id.fromTimeStamp));
            assertEquals("DD/MM/YY", text(history, R.id.toTimeStamp));
        }
        // With only an end date set, the search returns every order up to it.
        pick(history, R.id.toTimeStamp, 2026, 11, 20);
        assertEquals(asList("1002", "1001"), search(history));

        // Start and end on the same day are accepted, not refused, and that day's orders are
        // found.
        pick(history, R.id.fromTimeStamp, 2026, 12, 15);
        pick(history, R.id.toTimeStamp, 2026, 12, 15);
        assertEquals("15/12/26", text(history, R.id.toTimeStamp));
        assertEquals(asList("1006", "1005"), search(history));
    }

    private void pick(DeliveryHistory history, int button, int year, int month, int day) {
        history.view.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 12 is passed as 11.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the picker's listener looper time to update the button text.
        device.run(100);
    }

    private static String text(DeliveryHistory history, int button) {
        return ((Button) history.view.findViewById(button)).getText().toString();
    }

    private List<String> search(DeliveryHistory history) {
        // Lets an earlier date or spinner change settle before search is pressed.
        device.run(100);
        history.view.findViewById(R.id.search).performClick();
        device.runUntil(() -> !history.dialog.isShowing());
        return rows(history);
    }

    /**
     * The order ids the list's rows show.
     */
    @SuppressWarnings("unchecked")
    private static List<String> rows(DeliveryHistory history) {
        RecyclerView list = history.view.findViewById(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds each item into a fresh holder instead of reading on-screen children, so rows
            // scrolled out of view are counted too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Strips the label so only the id remains.
            ids.add(((TextView) row.itemView.findViewById(R.id.order_id)).getText().toString().replace("Order ID : ", ""));
        }
        return ids;
    }
}
