/*
 * Binds a list of delivery orders to cards and turns a tap on a card into navigation. Each order
 * is a map of strings, and several of its values are JSON object text that is parsed again
 * wherever a field is needed. Binding shows the date, id, status text, addresses, amount and
 * payment label, and picks the click target: HomeActivity for status codes below 6, OrderDetail
 * otherwise. On a click the handler fills the Intent with order details. For codes below 6 it
 * instead copies the order into static fields of Global and HomeMapFragment, swaps a new
 * HomeMapFragment into content_frame, and 100 ms later opens the panel matching the status.
 */
package android.deliveryboy.com.utils.adapters;

import android.app.Activity;
import android.content.Intent;
import android.deliveryboy.com.HomeActivity;
import android.deliveryboy.com.HomeMapFragment;
import android.deliveryboy.com.OrderDetail;
import android.deliveryboy.com.R;
import android.deliveryboy.com.utils.Global;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentDeliveriesAdapter extends RecyclerView.Adapter<CurrentDeliveriesAdapter.MyViewHolder> {

    /**
     * Keys read here include addedon, orderId, orderStatus, paymentStatus and
     * distanceTravelToDeliveryBoy as plain text. pickupFromDetail, dropToDetail, priceDetail,
     * paymentDetail and shippingType hold JSON object text.
     */
    private ArrayList<HashMap<String, String>> list;
    private Activity mContext;

    /**
     * Shared by every bind: it holds the numeric code first and then the display text of the row
     * being bound. The click listener therefore works from its own copy taken during binding.
     */
    String order_status = "";

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView date, order_id, status, pickup, delivery, amount, pay_type;
        public CardView crd;

        public MyViewHolder(View view) {
            super(view);

            date = (TextView) view.findViewById(R.id.date);
            order_id = (TextView) view.findViewById(R.id.order_id);
            status = (TextView) view.findViewById(R.id.status);
            pickup = (TextView) view.findViewById(R.id.pickup);
            delivery = (TextView) view.findViewById(R.id.delivery);
            amount = (TextView) view.findViewById(R.id.amount);
            pay_type = (TextView) view.findViewById(R.id.pay_type);
            crd = (CardView) view.findViewById(R.id.crd);
        }
    }


    public CurrentDeliveriesAdapter(Activity mContext, ArrayList<HashMap<String, String>> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.current_deliveries_items, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // Final so the click listener can capture it; exactly one of the two branches below
        // assigns it.
        final Intent in;

        final HashMap<String, String> map = list.get(position);


        holder.date.setText(map.get("addedon"));
        holder.order_id.setText("Order ID : " + map.get("orderId"));


        order_status = map.get("orderStatus");

        // orderStatus must be a numeric string; a null or non-numeric value makes parseInt throw
        // NumberFormatException, and no catch in this method surrounds this call.
        if (Integer.parseInt(order_status) < 6) {
            in = new Intent(mContext, HomeActivity.class);
            in.putExtra("orderStatus", order_status);
            // Set during binding, for any row whose code is below 6, before the card is ever
            // tapped.
            HomeMapFragment.orderOnProcess = true;

            try {
                // Locations are packed as "latitude###longitude". A malformed pickupFromDetail or
                // dropToDetail is caught here, leaving pickup_loc or drop_loc unset on the Intent.
                in.putExtra("pickup_loc", new JSONObject(map.get("pickupFromDetail")).optString("latitude") + "###" + new JSONObject(map.get("pickupFromDetail")).optString("longitude"));
                in.putExtra("drop_loc", new JSONObject(map.get("dropToDetail")).optString("latitude") + "###" + new JSONObject(map.get("dropToDetail")).optString("longitude"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            in = new Intent(mContext, OrderDetail.class);

            try {
                // For finished or canceled orders the extras carry the address text instead of
                // coordinates.
                in.putExtra("pickup_loc", new JSONObject(map.get("pickupFromDetail")).optString("pickupAddress"));
                in.putExtra("drop_loc", new JSONObject(map.get("dropToDetail")).optString("dropAddress"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Slot 0 only pads the array so that code n reads array_status[n]. For example, "4"
        // becomes "Order is picked up". Once a code is replaced by its text, the later equals
        // checks no longer match. A code outside 1 to 8 is shown as the raw number.
        String array_status[] = {"0", "Order is placed", "Order is accepted by admin",
                "Order is accepted by delivery boy", "Order is picked up",
                "Order is shipped", "Delivered", "Order is canceled by app user",
                "Order is canceled by admin"};

        if (order_status.equals("1")) {
            order_status = array_status[1];
        }
        if (order_status.equals("2")) {
            order_status = array_status[2];
        }
        if (order_status.equals("3")) {
            order_status = array_status[3];
        }
        if (order_status.equals("4")) {
            order_status = array_status[4];
        }
        if (order_status.equals("5")) {
            order_status = array_status[5];
        }
        if (order_status.equals("6")) {
            order_status = array_status[6];
        }
        if (order_status.equals("7")) {
            order_status = array_status[7];
        }
        if (order_status.equals("8")) {
            order_status = array_status[8];
        }


        holder.status.setText("Status : " + order_status);


        // A recycled holder keeps the listener of the row it showed before until this row sets its own.
        holder.crd.setOnClickListener(null);
        // A JSONException anywhere in this block skips the rest, including the listener. Because
        // the listener was cleared above, such a card then does nothing when tapped.
        try {
            // paymentDetail must be non-null. An empty string shows "Pending", and any other value
            // is parsed for paymentLabel.
            if (map.get("paymentDetail").length() > 0) {
                holder.pay_type.setText(new JSONObject(map.get("paymentDetail")).optString("paymentLabel"));
            } else {
                holder.pay_type.setText("Pending");
            }
            holder.pickup.setText(new JSONObject(map.get("pickupFromDetail")).optString("address").trim());
            holder.delivery.setText(new JSONObject(map.get("dropToDetail")).optString("address").trim());
            // Joins symbol and amount with a space; for example, symbol "$" and finalAmountToPay
            // "120" show "$ 120".
            holder.amount.setText(new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("finalAmountToPay"));

            // Snapshot of the display text, because order_status is overwritten by later binds
            // before the card is tapped.
            final String finalOrder_status = order_status;

            holder.crd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Extras are added to the Intent built during binding, so a second tap on
                        // the same card overwrites the same keys.
                        in.putExtra("fromNotification", "0");
                        in.putExtra("booking_id", map.get("orderId"));
                        in.putExtra("price", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("finalAmountToPay"));
                    /*
                     * expected time to pickup and drop
                     */

                        if (new JSONObject(map.get("pickupFromDetail")).optString("timeInSec").equals("0")) {
                            Global.notification_dropLocation = new JSONObject(map.get("dropToDetail")).optString("latitude") + "###" + new JSONObject(map.get("dropToDetail")).optString("longitude");
                            in.putExtra("ept", new JSONObject(map.get("pickupFromDetail")).optString("timeInSec"));
                            in.putExtra("edt", new JSONObject(map.get("dropToDetail")).optString("timeInSec"));
                        } else {
                            in.putExtra("ept", Global.calculateTime(new JSONObject(map.get("pickupFromDetail")).optString("timeInSec")));
                            in.putExtra("edt", Global.calculateTime(new JSONObject(map.get("dropToDetail")).optString("timeInSec")));
                        }

                        // Reads the date the holder shows when tapped, which binding set from
                        // addedon.
                        in.putExtra("booking_date", holder.date.getText().toString());
                        in.putExtra("distanceTravelToDeliveryBoy", map.get("distanceTravelToDeliveryBoy"));
                        in.putExtra("senderName", new JSONObject(map.get("pickupFromDetail")).optString("senderName"));
                        try {
                            // getString throws when recieverName is absent. This inner catch
                            // leaves Global.recieverName as it was and lets the tap continue.
                            Global.recieverName = new JSONObject(map.get("dropToDetail")).getString("recieverName");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (map.get("paymentDetail").length() > 0) {
                            in.putExtra("pay_type", new JSONObject(map.get("paymentDetail")).optString("paymentLabel"));
                        } else {
                            in.putExtra("pay_type", "Pending");
                        }

                        in.putExtra("pay_sta", map.get("paymentStatus"));
                        in.putExtra("items", "1");
                        // priceDetail.details is JSON stored as a string, hence the nested parse.
                        in.putExtra("discount", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(new JSONObject(map.get("priceDetail")).optString("details")).optString("discount"));
                        in.putExtra("coupon", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(new JSONObject(map.get("priceDetail")).optString("details")).optString("coupon"));
                        in.putExtra("sub_tot", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("actualPrice"));
                        in.putExtra("gt", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("finalAmountToPay"));

                        // otherChanges must parse as a JSON array. If it does not, the outer catch
                        // ends the tap before any navigation.
                        in.putExtra("charges", new JSONArray(new JSONObject(new JSONObject(map.get("priceDetail")).optString("details")).optString("otherChanges")).toString());

                        in.putExtra("currencySymbol", new JSONObject(map.get("priceDetail")).optString("currencySymbol"));
                        String product_quality = "";

                        try {
                            // Flattens the content array. For example, ["Glass","Books"] becomes
                            // ": Glass,Books : ". A missing content key or a parse failure leaves
                            // the string empty.
                            product_quality += ": " +
                                    new JSONObject(map.get("shippingType")).getJSONArray("content")
                                            .toString().replace("[", "")
                                            .replace("]", "").replace("\"", "") +
                                    " : ";
                        } catch (Exception e) {
                            product_quality = "";
                        }

                        try {
                            Global.notification_payment_method = new JSONObject(map.get("paymentDetail")).optString("paymentMethod");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Global.recieverMobileNumber = new JSONObject(map.get("dropToDetail")).getString("recieverMobileNo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Global.senderMobileNumber = new JSONObject(map.get("pickupFromDetail")).getString("senderMobileNo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Concatenates type, quality and declared value; for example, "Box", ":
                        // Glass,Books : " and "500" give "Box: Glass,Books : 500".
                        in.putExtra("product_name", new JSONObject(map.get("shippingType")).optString("type")
                                + product_quality
                                + new JSONObject(map.get("shippingType")).optString("declaredValue"));

                        // Reparses the map's code rather than the display text, because
                        // finalOrder_status may no longer be a number.
                        if (Integer.parseInt(map.get("orderStatus")) < 6) {

                            Global.notification_price = new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("finalAmountToPay");
                            Global.notification_pickupLocation = new JSONObject(map.get("pickupFromDetail")).optString("address").trim();
                            Global.notification_dropLocation = new JSONObject(map.get("dropToDetail")).optString("address").trim();
                            Global.notification_orderId = map.get("orderId");
                            Global.distanceToTravel = map.get("distanceTravelToDeliveryBoy");
                            // Stores the display text, such as "Order is picked up", not the
                            // numeric code.
                            Global.orderStatus = finalOrder_status;

                            Global.senderName = new JSONObject(map.get("pickupFromDetail")).optString("senderName");

                            /*
                             * expected time to pickup and drop
                             */

                            if (new JSONObject(map.get("pickupFromDetail")).optString("timeInSec").equals("0")) {
                                // A "0" pickup time clears both expected times. It also replaces
                                // the address strings stored just above with coordinates, so the
                                // order of these assignments decides what the map receives.
                                HomeMapFragment.expectedTimeToPickOrder = "";
                                HomeMapFragment.expectedTimeToShippedOrder = "";
                                Global.notification_dropLocation = new JSONObject(map.get("dropToDetail")).optString("latitude") + "###" + new JSONObject(map.get("dropToDetail")).optString("longitude");
                                Global.notification_pickupLocation = new JSONObject(map.get("pickupFromDetail")).optString("latitude") + "###" + new JSONObject(map.get("pickupFromDetail")).optString("longitude");
                            } else {
                                HomeMapFragment.expectedTimeToPickOrder = Global.calculateTime(new JSONObject(map.get("pickupFromDetail")).optString("timeInSec"));
                                HomeMapFragment.expectedTimeToShippedOrder = Global.calculateTime(new JSONObject(map.get("dropToDetail")).optString("timeInSec"));
                            }

                            if (map.get("paymentDetail").length() > 0) {
                                Global.notification_payment_label = new JSONObject(map.get("paymentDetail")).optString("paymentLabel");
                            } else {
                                Global.notification_payment_label = "Pending";
                            }
                            /*
                             mark the map as opened from the current deliveries list, except for statuses 2 and 5
                              */
                            if (!map.get("orderStatus").equals("5") && !map.get("orderStatus").equals("2")) {
                                Global.isFromCurr = true;
                            }

                            final HomeMapFragment fragment = new HomeMapFragment();

                            // mContext must be a FragmentActivity. Otherwise the cast throws
                            // ClassCastException, the outer catch swallows it, and the tap does
                            // nothing further.
                            final FragmentTransaction fragmentTransaction = ((FragmentActivity) mContext).
                                    getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, fragment, "HomeMapFragment");
                            // commit() only schedules the transaction. The panel calls below are
                            // therefore posted 100 ms later rather than made on the new fragment
                            // at once.
                            fragmentTransaction.commit();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Status 1 or 2 opens the first notification panel, 3 the
                                    // on-the-way panel, 4 the on-the-way-to-drop panel, and 5 the
                                    // payment panel. Any other code below 6 leaves the fragment
                                    // without a panel call.
                                    if (map.get("orderStatus").equals("1") || map.get("orderStatus").equals("2")) {
                                        fragment.firstNotificationData();
                                    } else {
                                        if (map.get("orderStatus").equals("3")) {
                                            fragment.iamonthewayLay();
                                        } else {
                                            if (map.get("orderStatus").equals("4")) {
                                                fragment.iamonthewaytodropLay();
                                            } else {
                                                if (map.get("orderStatus").equals("5")) {
                                                    fragment.paymentLayout();
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 100);

                        /*
                        delivered or canceled orders open the order detail screen
                         */
                        } else {
                            // Codes 6 and above open OrderDetail with the addresses and the price
                            // extras filled above.
                            mContext.startActivity(in);
                        }
                    } catch (Exception e) {
                        // Any failure during the tap ends here. Static fields already written stay
                        // changed, and no screen is opened.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so the visible count follows that list only after the
        // adapter is notified of changes.
        return list.size();
    }
}
