/*
 * Displays one delivery order from the intent extras: localized labels and read-only fields, a
 * dial button for the sender's number, and discount, coupon and tax rows that are hidden when
 * their amount is zero. The "charges" extra, a JSON array, is parsed once in onCreate into display
 * strings and an index-to-price map whose sum is shown as total tax. Tapping the underlined taxes
 * label opens a dialog listing each charge with that total, using the strings and sum already
 * built.
 */
package android.deliveryboy.com;

import android.content.Intent;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.deliveryboy.com.utils.adapters.AlertAdapter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetail extends AppCompatActivity {

    AQuery aQuery;
    Toolbar toolbar;
    AlertDialog.Builder alertDialog;
    /**
     * Localized "taxes and charges" text, used for both the underlined label and the dialog
     * heading.
     */
    String tx = "";
    /**
     * Kept so the dialog's own close button can dismiss the dialog that alertDialog.show()
     * returned.
     */
    AlertDialog show = null;
    /**
     * Sum of all charge prices, set once in onCreate and read again each time the charges dialog
     * opens.
     */
    Double val = 0.00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details);
        aQuery = new AQuery(this);
        // Status bar colouring needs API 21 and uses the toolbar colour darkened by 0.7.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Global.darker(Global.ToolbarBGColor, 0.7f));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Global.ToolbarBGColor);

        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.Dd_Order_Detail);
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);

        ImageView imt = (ImageView) toolbar.findViewById(R.id.actionBarImage);
        imt.setVisibility(View.VISIBLE);

        Glide.with(this).load(Global.ToolbarBackNavIcon).into(imt);
        imt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //top headings

        aQuery.id(R.id.booking_detail_t).text(Global.languageSetting.optString("booking_details"));
        aQuery.id(R.id.bd_t).text(Global.languageSetting.optString("Dd_Booking_date"));
        aQuery.id(R.id.pat_type_t).text(Global.languageSetting.optString("Dd_Payment_type"));
        aQuery.id(R.id.pay_sta_t).text(Global.languageSetting.optString("Dd_Payment_Status"));
        aQuery.id(R.id.book_t).text(Global.languageSetting.optString("BOOKING_AMOUNT"));
        aQuery.id(R.id.discount_t).text(Global.languageSetting.optString("discount_mcom"));
        aQuery.id(R.id.coupon_t).text(Global.languageSetting.optString("coupon_food"));
        aQuery.id(R.id.gt_t).text(Global.languageSetting.optString("Dd_grand_total"));

        // Offline, only the toolbar and headings are filled; the early return leaves the order
        // fields empty and the dial button and charges dialog unwired.
        if (!InternetConnection.isInternetOn(this)) {

            Global.showAlertDialogNoInternet(this);

            return;
        }


        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        findViewById(R.id.call).setOnClickListener(view -> {
            try {
                Intent dial = new Intent("android.intent.action.DIAL");
                dial.setData(Uri.parse("tel:" + Global.senderMobileNumber));
                startActivity(dial);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        ((TextInputLayout) findViewById(R.id.ept_t)).setHint(Global.languageSetting.optString("Dd_ETP"));
        ((TextInputLayout) findViewById(R.id.edt_t)).setHint(Global.languageSetting.optString("Dd_ETA"));
        ((TextInputLayout) findViewById(R.id.pickup_loc_t)).setHint(Global.languageSetting.optString("Dd_Pickup_Location"));
        ((TextInputLayout) findViewById(R.id.drop_loc_t)).setHint(Global.languageSetting.optString("Dd_Drop_Location"));
        ((TextInputLayout) findViewById(R.id.booking_id_t)).setHint(Global.languageSetting.optString("Dd_Booking_Id"));
        ((TextInputLayout) findViewById(R.id.price_t)).setHint(Global.languageSetting.optString("Dd_Price"));

        // Every order field is display-only: disabled and filled straight from the extras. A
        // missing extras bundle makes these reads fail with a null reference.
        aQuery.id(R.id.pickup_loc).enabled(false).text(getIntent().getExtras().getString("pickup_loc"));

        aQuery.id(R.id.drop_loc).enabled(false).text(getIntent().getExtras().getString("drop_loc"));

        aQuery.id(R.id.booking_id).enabled(false).text(getIntent().getExtras().getString("booking_id"));

        aQuery.id(R.id.price).enabled(false).text(getIntent().getExtras().getString("price"));

        // The server sends "0" when no pickup or delivery time estimate is set, so a fixed text
        // replaces it.
        if (getIntent().getExtras().getString("ept").equals("0")) {
            aQuery.id(R.id.ept).enabled(false).text("not available");
        } else {
            aQuery.id(R.id.ept).enabled(false).text(getIntent().getExtras().getString("ept"));
        }

        if (getIntent().getExtras().getString("edt").equals("0")) {
            aQuery.id(R.id.edt).enabled(false).text("not available");
        } else {
            aQuery.id(R.id.edt).enabled(false).text(getIntent().getExtras().getString("edt"));
        }

        // Collapses a doubled separator in the product text, for example "Pizza: : 2" becomes
        // "Pizza : 2".
        aQuery.id(R.id.doc_name).enabled(false).
                text(getIntent().getExtras().getString("product_name").toString().replace(": :", " :"));
        aQuery.id(R.id.booking_date).text(getIntent().getExtras().getString("booking_date"));
        aQuery.id(R.id.pay_type).text(getIntent().getExtras().getString("pay_type"));
        aQuery.id(R.id.pay_sta).text(getIntent().getExtras().getString("pay_sta"));
        aQuery.id(R.id.items).text(getIntent().getExtras().getString("items"));

        // The amount is assumed to end in a number after a space; a value ending in " 0" means no
        // discount and hides the whole row. For example "$ 0" hides it, while "$ 10" ends in "10"
        // and shows "- $ 10".
        String discount = getIntent().getExtras().getString("discount");

        try {
            String dis_sub = discount.substring(discount.length() - 2, discount.length());

            if (dis_sub.equals(" 0")) {
                aQuery.id(R.id.discount_rl).getView().setVisibility(View.GONE);
            } else {
                aQuery.id(R.id.discount).text("- " + getIntent().getExtras().getString("discount"));
            }

        } catch (Exception e) {
            // A value shorter than two characters makes substring throw, so a single last
            // character is checked instead, and "0" also hides the row.
            e.printStackTrace();
            String dis_sub = discount.substring(discount.length() - 1, discount.length());
            if (dis_sub.equals("0")) {
                aQuery.id(R.id.discount_rl).getView().setVisibility(View.GONE);
            } else {
                aQuery.id(R.id.discount).text("- " + getIntent().getExtras().getString("discount"));
            }
        }

        // Same zero check as the discount, applied to the coupon row.
        String coupon = getIntent().getExtras().getString("coupon");

        try {
            String discount_sub = coupon.substring(coupon.length() - 2, coupon.length());

            if (discount_sub.equals(" 0")) {
                aQuery.id(R.id.coupon_rl).getView().setVisibility(View.GONE);
            } else {
                aQuery.id(R.id.coupon).text("- " + getIntent().getExtras().getString("coupon"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            String discount_sub = coupon.substring(coupon.length() - 1, coupon.length());
            if (discount_sub.equals("0")) {
                aQuery.id(R.id.coupon_rl).getView().setVisibility(View.GONE);
            } else {
                aQuery.id(R.id.coupon).text("- " + getIntent().getExtras().getString("coupon"));
            }
        }

        aQuery.id(R.id.amount).text(getIntent().getExtras().getString("sub_tot"));
        aQuery.id(R.id.gt).text(getIntent().getExtras().getString("gt"));

        // The underline makes the label look tappable; its click handler is set near the end of
        // onCreate.
        tx = Global.languageSetting.optString("taxes_charges");
        TextView alert = (TextView) findViewById(R.id.showalert);
        SpannableString content = new SpannableString(tx);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        alert.setText(content);

        // names holds one display string per charge; mp maps the index, as a string, to its price,
        // so identical prices are all kept and summed.
        final ArrayList<String> names = new ArrayList<String>();
        final Map<String, Double> mp = new HashMap<>();
        JSONArray ar = null;
        try {
            // If the extra is not valid JSON, parsing stops at the bad entry; charges read before
            // it stay in both collections and the rest are dropped.
            ar = new JSONArray(getIntent().getExtras().getString("charges"));

            for (int i = 0; i < ar.length(); i++) {
                JSONObject userJson = ar.getJSONObject(i);

                String label = userJson.optString("label");

                // Format is label, "#", currency symbol, a space and the price as sent, for
                // example "Delivery#$ 2.50".
                String py = label + "#" + getIntent().getExtras().getString("currencySymbol") + " " +
                        userJson.optString("price");

                names.add(py);

                // A missing or non-numeric price counts as 0 toward the total.
                double db = userJson.optDouble("price", 0);
                mp.put("" + i, db);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches compute the same sum; the stream version is taken only on API 24 or newer,
        // where java.util.stream exists on Android. Example: prices 1.5 and 2.25 give val 3.75,
        // shown as the symbol followed by "3.75".
        if (Build.VERSION.SDK_INT >= 24) {
            // Without a currency symbol on API 24 and newer, the sum is never computed, val stays
            // 0 and the dialog later shows "0.00".
            if (getIntent().getExtras().containsKey("currencySymbol")) {
                try {
                    val = mp.values().stream().mapToDouble(a -> a).sum();
                    aQuery.id(R.id.asd).text(getIntent().getExtras().getString("currencySymbol") + " "
                            + String.format("%.2f", val));

                    // A zero total hides the tax row; the label that opens the dialog stays
                    // clickable.
                    if (val == 0.00) {
                        aQuery.id(R.id.tax_rl).getView().setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // Older devices add the prices with a plain loop.
            for (double b : mp.values()) {
                val += b;
            }

            if (val == 0.00){
                aQuery.id(R.id.tax_rl).getView().setVisibility(View.GONE);
            }

            try {
                aQuery.id(R.id.asd).text(getIntent().getExtras().getString("currencySymbol") + " "
                        + String.format("%.2f", val));
            } catch (Exception e) {

            }
        }

        // Builds a new dialog on every tap from the strings and total computed above, so nothing
        // is parsed again.
        aQuery.id(R.id.showalert).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog = new AlertDialog.Builder(OrderDetail.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialoglayout = inflater.inflate(R.layout.alert_box, null);
                alertDialog.setView(dialoglayout);
                ((TextView) dialoglayout.findViewById(R.id.tv_alert)).setText(tx);

                ((TextView) dialoglayout.findViewById(R.id.total)).setText(Global.languageSetting.optString("Dd_Total_Charges"));
                TextView close = (TextView) dialoglayout.findViewById(R.id.close);

                close.setText(Global.languageSetting.optString("DD_CLOSE"));
                TextView des = (TextView) dialoglayout.findViewById(R.id.title_des);

                try {
                    des.setText(getIntent().getExtras().getString("currencySymbol") +
                            " " + String.format("%.2f", val));
                } catch (Exception e) {
                }
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show holds the dialog returned by the most recent alertDialog.show(),
                        // which this button closes.
                        show.dismiss();
                    }
                });
                ListView lv = (ListView) dialoglayout.findViewById(R.id.lv);
                lv.setAdapter(new AlertAdapter(OrderDetail.this, R.layout._alert_item, names));

                // With no charges the list is hidden, and the dialog shows only the heading, total
                // and close button.
                if (names.size() == 0) {
                    lv.setVisibility(View.GONE);
                }

                try {
                    show = alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }
}
