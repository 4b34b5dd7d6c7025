/*
 * Shared steps for the order tests. openMap signs in and keeps the home map fragment in map, and
 * order reads an order from the stub server's data file. offer builds the push message from that
 * order and hands it to the messaging service, and route waits for the drawn polyline. openMap
 * must come first, because offer, shown and both text methods read map's view. onTheWayWith1008
 * chains offer, accept and the pickup route. Every wait is a runUntil on what the screen shows, so
 * a step returns only once its effects are visible.
 */
package android.deliveryboy.com;

import android.deliveryboy.com.gcm.MyFirebaseMessagingService;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * What the order tests share: the signed-in home map, an offer pushed from an order of the
 * server's data file, the route drawn and the panels' texts.
 */
abstract class OrderSteps extends AppTest {

    /**
     * Set by openMap and null until then; shown and text read its view.
     */
    HomeMapFragment map;

    /**
     * Signs in and waits for the home map to show the driver's position.
     */
    void openMap() {
        home = signIn();
        map = (HomeMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A marker means both the static googleMap and the driver's position are ready.
        device.runUntil(() -> HomeMapFragment.googleMap != null && !HomeMapFragment.googleMap.getMarkers().isEmpty());
    }

    /**
     * An order as stubs/server-data.json holds it.
     */
    static JSONObject order(String orderId) throws Exception {
        JSONArray orders = Device.serverData().getJSONArray("orders");
        // There is no end condition: an id missing from the file ends in a JSONException once the
        // index passes the array's end.
        for (int i = 0; ; i++) {
            if (orders.getJSONObject(i).getString("orderId").equals(orderId)) {
                return orders.getJSONObject(i);
            }
        }
    }

    /**
     * Hands the app the push message that offers the order, as the server sends it, and waits
     * for the offer panel with both expected times.
     */
    void offer(JSONObject order) throws Exception {
        JSONObject pickup = order.getJSONObject("pickupFromDetail"), drop = order.getJSONObject("dropToDetail");
        JSONObject price = order.getJSONObject("priceDetail"), payment = order.getJSONObject("paymentDetail");
        // setupService creates and starts the service, and onMessageReceived is then called
        // directly with data built the way the server pushes it, such as "lat###lng" and "symbol
        // amount".
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("message", "New order").addData("isFromAdmin", "0")
                .addData("orderId", order.getString("orderId")).addData("orderStatus", "2")
                .addData("price", price.getString("currencySymbol") + " " + price.getString("finalAmountToPay"))
                .addData("pickup", pickup.getString("latitude") + "###" + pickup.getString("longitude"))
                .addData("drop", drop.getString("latitude") + "###" + drop.getString("longitude"))
                .addData("distanceToTravel", "1.79 km") // from the driver's start to 1008's pickup
                .addData("senderName", pickup.getString("senderName")).addData("senderMobileNumber", pickup.getString("senderMobileNo"))
                .addData("recieverName", drop.getString("recieverName")).addData("recieverMobileNumber", drop.getString("recieverMobileNo"))
                .addData("paymentLabel", payment.getString("paymentLabel")).addData("paymentMethod", payment.getString("paymentMethod"))
                .build());
        // Waits until the offer panel shows this order's id, both route times are filled and the
        // first distance line is visible, since the route lookup finishes after the panel first
        // appears.
        device.runUntil(() -> shown(R.id.accept_rl) && text(R.id.booking_id).equals(order.optString("orderId"))
                && text(R.id.ept).length() > 0 && text(R.id.edt).length() > 0 && map.first_dis_time.getVisibility() == View.VISIBLE);
    }

    /**
     * Takes the offer of order 1008 and runs to the on-the-way panel with its route to the pickup.
     */
    void onTheWayWith1008() throws Exception {
        offer(order("1008"));
        // alert() consumes the accept message, then route waits for the route to the pickup of
        // order 1008.
        map.accept.performClick();
        alert();
        route(41.8917, -87.6086);
    }

    /**
     * Waits for the map's route to the given end, drawn once the loader is gone, and gives back
     * its points.
     */
    List<LatLng> route(double latitude, double longitude) {
        LatLng end = new LatLng(latitude, longitude);
        // Requires exactly one polyline, the loader closed and the given end among its points, so
        // a route left from the previous step is not taken for this one.
        device.runUntil(() -> HomeMapFragment.googleMap.getPolylines().size() == 1 && !HomeMapFragment.dialog.isShowing()
                && HomeMapFragment.googleMap.getPolylines().get(0).getPoints().contains(end));
        return HomeMapFragment.googleMap.getPolylines().get(0).getPoints();
    }

    /**
     * Checks the panel's own visibility only, not that of its parents.
     */
    boolean shown(int panel) {
        return map.getView().findViewById(panel).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) map.getView().findViewById(id)).getText().toString();
    }

    String text(int panel, int id) {
        return ((TextView) map.getView().findViewById(panel).findViewById(id)).getText().toString();
    }
}
