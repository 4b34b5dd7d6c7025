/*
 * Walks the home map through an order's life against the stub server, from the driver's marker and
 * camera to the location-settings prompt, the pushed offer, accept or decline, pickup, drop and
 * payment. It also covers the server's refusals and failed lookups or requests. Each test opens
 * the map through OrderSteps, drives panel buttons, and then waits for the alert text, the drawn
 * route or the order status the stub server stored. Global fields such as DURL, directionsUrl and
 * the user's coordinates are static state the app reads, so tests change them to steer it. Intents
 * the app starts outside are recorded in device.outside, which settingsScreens and dialed filter.
 */
package android.deliveryboy.com;

import android.content.Intent;
import android.deliveryboy.com.utils.Global;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home map and an order's way from the offer to the payment.
 */
public class OrderFlowTest extends OrderSteps {

    @Test
    public void mapShowsTheDriverWhereTheDeviceIs() {
        openMap();
        GoogleMap googleMap = HomeMapFragment.googleMap;
        // The first marker is the driver, placed where the device starts.
        assertEquals(new LatLng(41.8864, -87.629), googleMap.getMarkers().get(0).getPosition());
        CameraPosition camera = googleMap.getCameraPosition();
        assertEquals(new LatLng(41.8864, -87.629), camera.target);
        // A delta of 0 means zoom and tilt must be exactly what the map sets.
        assertEquals(12, camera.zoom, 0);
        assertEquals(80, camera.tilt, 0);
        // Location providers are on by default, so no settings screen was started.
        assertEquals(0, settingsScreens());

        // Moving the device updates Global.user_latitude and user_longitude as strings after a
        // short run.
        device.setPosition(41.88, -87.63);
        device.run(100);
        assertEquals("41.88", Global.user_latitude);
        assertEquals("-87.63", Global.user_longitude);
    }

    @Test
    public void locationOffOpensTheLocationSettings() {
        LocationManager location = device.app.getSystemService(LocationManager.class);
        // With both providers off the app has no location source and sends the driver to the
        // location settings.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        signIn();
        // One from the start-up check (GoogleSettingsApi), one from the map's client (onConnected).
        device.runUntil(() -> settingsScreens() == 2);
    }

    @Test
    public void pushedOfferFillsTheOfferPanel() throws Exception {
        openMap();
        offer(order("1008"));
        // An offer changes the toolbar title and hides the available panel.
        assertEquals("Order received", title(home));
        assertFalse(shown(R.id.available_rl));
        // The pushed coordinates are shown as geocoded addresses; the lookup test below shows the
        // raw "lat###lng" text kept when no address is found.
        assertEquals("600 E Grand Ave, Chicago, IL 60611", text(R.id.pickup_loc));
        assertEquals("1425 N Damen Ave, Chicago, IL 60622", text(R.id.drop_loc));
        assertEquals("1008", text(R.id.booking_id));
        assertEquals("$ 16.88", text(R.id.price));
        // The route service's times: driver to pickup, then pickup to drop.
        assertEquals("4 mins", text(R.id.ept));
        assertEquals("12 mins", text(R.id.edt));
        // Joins the push's distanceToTravel with the route service's pickup time; the push's "1.79
        // km" shows up without the space.
        assertEquals("1.79km / 4 mins", map.first_dis_time.getText().toString());

        // An order in hand: the first back only arms a second one, which closes Home.
        home.onBackPressed();
        // With an order in hand the first back press does not finish Home; the second does.
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void acceptDrawsTheRouteToThePickupFromWhereTheDriverIs() throws Exception {
        openMap();
        offer(order("1008"));
        // Moving before accepting makes the route start at the new position instead of the
        // starting one.
        device.setPosition(41.88, -87.63);
        device.run(100);
        map.accept.performClick();
        assertEquals("You have accepted order #1008. Please head to the pickup location.", alert());
        // Waits for the single polyline ending at the pickup; its first point must be the driver's
        // current position.
        List<LatLng> route = route(41.8917, -87.6086);
        assertEquals(new LatLng(41.88, -87.63), route.get(0));
        assertTrue(shown(R.id.iamontheway));
        assertFalse(shown(R.id.accept_rl));
        assertEquals("I am on the way", title(home));
        assertEquals("1008", text(R.id.iamontheway, R.id.booking_id));

        // The stored order shows what accept sent: status 3, driver id 1, and route times in
        // seconds; 215 s is about 3.6 minutes and 718 s about 12, which match the panel's 4 and 12
        // mins.
        JSONObject order = stored("orders", "orderId", "1008");
        assertEquals("3", order.getString("orderStatus"));
        assertEquals("1", order.getString("deliveryBoyId"));
        assertEquals("215", order.getJSONObject("pickupFromDetail").getString("timeInSec"));
        assertEquals("718", order.getJSONObject("dropToDetail").getString("timeInSec"));
        // Accept also sends the driver's position, which is stored on the account as strings.
        JSONObject driver = stored("accounts", "deliveryBoyId", "1");
        assertEquals("41.88", driver.getString("lat"));
        assertEquals("-87.63", driver.getString("long"));
    }

    @Test
    public void declineGoesBackToTheAvailablePanel() throws Exception {
        openMap();
        offer(order("1009"));
        // Declining stores status 2 and takes the map back to the available panel.
        map.decline.performClick();
        assertEquals("You have declined order #1009.", alert());
        assertTrue(shown(R.id.available_rl));
        assertFalse(shown(R.id.accept_rl));
        assertEquals("2", stored("orders", "orderId", "1009").getString("orderStatus"));
    }

    @Test
    public void pickedUpShowsTheRouteToTheDropAndDialsBothSides() throws Exception {
        openMap();
        onTheWayWith1008();
        // The on-the-way panel's call button starts a dial intent and does not place a call.
        map.getView().findViewById(R.id.iamontheway).findViewById(R.id.call).performClick();
        assertEquals("tel:+1 312 555 0172", dialed());

        map.getView().findViewById(R.id.iamontheway_pickup).performClick();
        assertEquals("Order #1008 has been picked up.", alert());
        // The route to the drop has three points: the pickup, a corner from the stub route
        // service, and the drop.
        assertEquals(Arrays.asList(new LatLng(41.8917, -87.6086), new LatLng(41.908, -87.6086), new LatLng(41.908, -87.6775)),
                route(41.908, -87.6775));
        assertTrue(shown(R.id.iamonthewaytodrop));
        assertFalse(shown(R.id.iamontheway));
        assertEquals("On the way to drop", title(home));
        assertEquals("Lucas Meyer\n\n1425 N Damen Ave, Chicago, IL 60622", text(R.id.iamonthewaytodrop, R.id.drop_loc));
        assertEquals("Emma Walsh", text(R.id.iamonthewaytodrop_sender));
        map.getView().findViewById(R.id.iamonthewaytodrop).findViewById(R.id.call).performClick();
        // On the drop panel, call dials a different party and call1 dials the same number as the
        // on-the-way panel's call.
        assertEquals("tel:+1 773 555 0195", dialed());
        map.getView().findViewById(R.id.iamonthewaytodrop).findViewById(R.id.call1).performClick();
        assertEquals("tel:+1 312 555 0172", dialed());
        // Pickup is stored as status 4.
        assertEquals("4", stored("orders", "orderId", "1008").getString("orderStatus"));
    }

    @Test
    public void reachedAndPaidAtTheCounterOnlyOnceTheBoxIsTicked() throws Exception {
        openMap();
        onTheWayWith1008();
        map.getView().findViewById(R.id.iamontheway_pickup).performClick();
        // Consumes the pickup alert and waits for the drop route, so the completed click starts
        // from a settled panel.
        alert();
        route(41.908, -87.6775);
        map.getView().findViewById(R.id.completed).performClick();
        assertEquals("You have reached the drop location of order #1008.", alert());
        assertTrue(shown(R.id.pay_lay));
        assertEquals("Payment details", title(home));
        assertEquals("$ 16.88", text(R.id.pay_amount));
        assertEquals("Pay at counter", text(R.id.pay_method));

        // Without the box ticked, the button only asks for confirmation; after a second the stored
        // status is still the 5 set on reaching the drop.
        map.getView().findViewById(R.id.pay_completed).performClick();
        assertEquals("Please confirm that you have received the payment.", alert());
        device.run(1000);
        assertEquals("5", stored("orders", "orderId", "1008").getString("orderStatus"));

        // Ticking the box lets the same button finish the order: status 6, payment Paid, the
        // available panel back and the title reset to Home.
        map.cb_pay_status.setChecked(true);
        map.getView().findViewById(R.id.pay_completed).performClick();
        assertEquals("Order #1008 has been delivered. Thank you!", alert());
        assertTrue(shown(R.id.available_rl));
        assertFalse(shown(R.id.pay_lay));
        assertEquals("Home", title(home));
        assertEquals("6", stored("orders", "orderId", "1008").getString("orderStatus"));
        assertEquals("Paid", stored("orders", "orderId", "1008").getString("paymentStatus"));
    }

    @Test
    public void refusedStepsShowTheServersMessageAndGoBackToTheAvailablePanel() throws Exception {
        openMap();
        // Copies order 1008 but gives it id 1010, which the server refuses with its own message on
        // accept.
        offer(order("1008").put("orderId", "1010"));
        map.accept.performClick();
        assertEquals("This order does not exist.", alert());
        assertTrue(shown(R.id.available_rl));
        assertFalse(shown(R.id.accept_rl));
        assertEquals("Home", title(home));

        onTheWayWith1008();
        // The admin cancels the order while the driver is on the way.
        stored("orders", "orderId", "1008").put("orderStatus", "8");
        map.getView().findViewById(R.id.iamontheway_pickup).performClick();
        assertEquals("Order #1008 is cancelled by the admin, so this step is not possible.", alert());
        assertTrue(shown(R.id.available_rl));
        assertFalse(shown(R.id.iamontheway));
        // A refused step also removes the drawn route.
        assertTrue(HomeMapFragment.googleMap.getPolylines().isEmpty());
        assertEquals("Home", title(home));
    }

    @Test
    public void lookupsThatFindNothingLeaveTheOrderGoing() throws Exception {
        openMap();
        // A geocoder that knows no address and a route service that finds no route.
        DeviceGeocoder.PLACES.clear();
        Global.directionsUrl += "/none";
        offer(order("1008"));
        // With no address found, the pickup field keeps the pushed "lat###lng" text.
        assertEquals("41.8917###-87.6086", text(R.id.pickup_loc));
        map.accept.performClick();
        alert();
        // The route lookup fails; after 2.5 s the loader must be closed rather than left on
        // screen.
        device.run(2500);
        assertFalse(HomeMapFragment.dialog.isShowing());
        map.getView().findViewById(R.id.iamontheway_pickup).performClick();
        assertEquals("Order #1008 has been picked up.", alert());
        device.run(2500);

        // An offer of address text, handed to the map as the push services do; no route to its pickup.
        Global.notification_orderId = "1009";
        Global.notification_pickupLocation = "2001 N Clark St, Chicago, IL 60614";
        Global.notification_dropLocation = "111 S Michigan Ave, Chicago, IL 60603";
        map.firstNotificationData();
        device.run(1500);
        assertFalse(HomeMapFragment.dialog.isShowing());
        map.accept.performClick();
        alert();
        device.run(2500);
        assertFalse(HomeMapFragment.dialog.isShowing());
        // The order is still accepted and stored even though no route was found.
        assertEquals("3", stored("orders", "orderId", "1009").getString("orderStatus"));
    }

    @Test
    public void failedOrUnreadableStepsLeaveNoLoader() throws Exception {
        openMap();
        offer(order("1009"));
        // A reply that is not JSON, then no server at all.
        Global.DURL = Global.DURL.replace("/services/Demanddelivery.php", "/pictures/driver-1.png");
        map.decline.performClick();
        assertTrue(alert().startsWith(Global.server_notres));
        assertFalse(HomeMapFragment.dialog.isShowing());
        // With the server stopped the next request cannot connect, and it must give the same alert
        // and close the loader.
        server.stop();
        map.accept.performClick();
        assertTrue(alert().startsWith(Global.server_notres));
        assertFalse(HomeMapFragment.dialog.isShowing());
    }

    private long settingsScreens() {
        // Counts the intents the app started outside for the location settings screen.
        return device.outside.stream().filter(i -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction())).count();
    }

    private String dialed() {
        // Gives the dial intent time to start before the last outside intent is read and checked
        // as ACTION_DIAL.
        device.run(100);
        Intent dial = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getData().toString();
    }
}
