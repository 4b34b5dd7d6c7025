/*
 * Runs a delivery rider's home screen: a Google map under a set of panels that take one order from
 * offer to payment. firstNotificationData opens the offer panel, and each button then posts one
 * step (accept, picked, shipped, delivered or decline) to Global.DURL through
 * Global.makeHTTPRequest. A reply with status "1" opens a confirm dialog whose OK moves to the
 * next panel, while most other replies return the screen to the idle panel. Locations arrive in
 * Global either as "latitude###longitude" or as address text, and that form decides whether times
 * come from the directions lookup and whether routes use coordinates or the geocoder. The static
 * loader, the static map and the "text#seconds" time strings are shared by all the steps. The API
 * client built in onCreateView reports to onConnected, which checks the location settings before
 * the camera is moved to the rider.
 */
package android.deliveryboy.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.GMapV2Direction;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.GoogleSettingsApi;
import android.deliveryboy.com.utils.InternetConnection;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMapFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener,GoogleApiClient.ConnectionCallbacks {

    /**
     * Root of the inflated layout. The step methods look up their panels' children through it, so
     * onCreateView must have run before any of them is called.
     */
    View view;
    private SupportMapFragment mSupportMapFragment;
    /**
     * Static, so the route, camera and reset code all reach the same map. It is set only in
     * onMapReady, after a location permission check, and stays null until then.
     */
    public static GoogleMap googleMap;
    /**
     * Built afresh by createLocationRequest on each connection and passed to the settings check in
     * onConnected.
     */
    public static LocationRequest mLocationRequest;
    private PendingResult<LocationSettingsResult> result;

    /**
     * ept and edt show the expected times to pickup and to drop. Their text is read again for the
     * distance line and for the order detail screen, so they must be filled before those run.
     */
    EditText pickup_loc, drop_loc, booking_id, price,ept,edt;
    CheckBox cb_pay_status;
    LabeledSwitch switch1;
    /**
     * One panel per step: available_rl is idle, accept_rl the offer, iamontheway the way to
     * pickup, iamonthewaytodrop the way to drop, and pay_lay the payment. rl_map_lay holds the
     * map, and its top margin changes when a route is drawn and when the screen is reset.
     */
    RelativeLayout accept_rl, available_rl, pay_lay, iamontheway,iamonthewaytodrop,rl_map_lay;
    /**
     * One loader shared by every step. It is shown when a request or route starts, and the
     * callback or the route step that ends that work dismisses it. It is set not to cancel, so it
     * stays up until one of them does.
     */
    public static ProgressDialog dialog;
    /**
     * Expected times in the form "text#seconds", for example "15 mins#900". getTime fills them
     * from the directions lookup, and an empty string means the lookup found nothing. The _d pair
     * holds the label shown in that case.
     */
    public static String expectedTimeToPickOrder = "",expectedTimeToShippedOrder = "",expectedTimeToPickOrder_d = "",expectedTimeToShippedOrder_d = "";
    TextView first_dis_time;
    /**
     * Localised labels for the availability switch, read once in onCreateView. km holds the
     * shortened distance that the step methods build.
     */
    String ept_dis = "",available = "",unavailable = "",youare_offline_foodcourt = "",km = "";
    AQuery aQuery;
    Toolbar toolbar;
    Button accept, decline;
    /**
     * Set when a call button leaves for the dialer, so that onResume closes the loader on return.
     */
    boolean user_called = false;
    /**
     * True while an order is in hand. firstNotificationData and paymentLayout set it.
     * onCreateView, the decline button and the OK of a successful delivered reply clear it.
     */
    public static Boolean orderOnProcess = false;
    /**
     * Set by drawPolyLine once a route is on the map. From then on startLocationUpdates only
     * recentres instead of adding its own marker. Nothing in this class sets it back to false.
     */
    public static boolean isdrawPolyLine = false;

    Boolean isMaptouched = false;

    /**
     * The fragment is not attached yet when its fields are set up, so this starts null.
     * onCreateView sets it, and firstNotificationData fills it if it is still null.
     */
    Activity activity = getActivity();
    /**
     * Builds the screen in its idle state. Labels, fields and buttons are filled at once from
     * Global.languageSetting and the theme colours. The map and the API client are set up one
     * second later in a posted step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.home_fragment, container, false);
        // A new view starts with no order in hand, whatever the static flag held before.
        orderOnProcess = false;
        activity = getActivity();
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // A missing toolbar or title view skips only the title and does not stop the rest of the
        // setup.
        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This label is shown in ept and edt when a time lookup returns no text.
        try {
            expectedTimeToPickOrder_d = Global.languageSetting.optString("Not_Available");
            expectedTimeToShippedOrder_d = Global.languageSetting.optString("Not_Available");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The loader is static, so each new view replaces the one that earlier callbacks would
        // dismiss.
        dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);
        // Shows the loader a moment later when Global.isFromCurr asks for it. The flag is then
        // cleared, so this happens once for each request.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (Global.isFromCurr){
                    dialog.show();
                    Global.isFromCurr = false;
                }

            }
        }, 100);
        // Labels for the two switch states and for the offline notice. They are read once here and
        // reused by the toggle listener.
        try{
            available = Global.languageSetting.optString("available");
            unavailable = Global.languageSetting.optString("unavailable");
            youare_offline_foodcourt = Global.languageSetting.optString("youare_offline_foodcourt");
        }catch (Exception ex){ex.printStackTrace();}
        // AQuery wraps the root so a view can be found and set by id in one call.
        aQuery = new AQuery(activity, view);

        // The background step does no work of its own. It posts straight back to the UI thread,
        // where the Handler below can be created because that thread has a Looper.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Another screen replaced this one within that second: its map
                                // has no view to go in, and a view made again sets up its own.
                                if (getView() == null) {
                                    return;
                                }
                                // With a connection, the posted step builds the API client, finds
                                // or adds the map fragment, and checks Play services while no map
                                // has been stored. Any exception in that part is swallowed, and
                                // the map is still requested if a fragment was found.
                                if (InternetConnection.isInternetOn(activity)){
                                    try {
                                        new GoogleSettingsApi(activity);
                                        buildGoogleApiClient();
                                        // The lookup uses the child manager. When it finds
                                        // nothing, a new map fragment is put into R.id.mapwhere
                                        // through the activity's manager instead.
                                        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapwhere);
                                        if (mSupportMapFragment == null) {
                                            FragmentManager fm = getActivity().getSupportFragmentManager();
                                            FragmentTransaction ft = fm.beginTransaction();
                                            mSupportMapFragment = SupportMapFragment.newInstance();
                                            ft.replace(R.id.mapwhere, mSupportMapFragment).commit();
                                        }

                                        if (googleMap == null) {
                                            int GooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
                                            if (GooglePlayServicesAvailable != ConnectionResult.SUCCESS) {
                                                // Play services is missing or unusable, so its own
                                                // error dialog is shown with request code 0.
                                                GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesAvailable, activity, 0).show();
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    // The map arrives later on the UI thread, and only then does
                                    // the static field get a value.
                                    if (mSupportMapFragment != null) {
                                        mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
                                            @Override
                                            public void onMapReady(GoogleMap googleMap) {
                                                if (googleMap != null) {
                                                    // When both permissions are missing, the map is not
                                                    // stored and the my-location layer stays off. Either
                                                    // permission on its own is enough to go on.
                                                    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                        return;
                                                    }
                                                    // The parameter hides the static field of the same
                                                    // name, so the class name is needed to reach the
                                                    // field.
                                                    HomeMapFragment.googleMap = googleMap;
                                                    HomeMapFragment.googleMap.setMyLocationEnabled(true);
                                                    HomeMapFragment.googleMap.getUiSettings().setMapToolbarEnabled(true);
                                                    HomeMapFragment.googleMap.getUiSettings().setCompassEnabled(true);
                                                    HomeMapFragment.googleMap.getUiSettings().setScrollGesturesEnabled(true);
                                                    HomeMapFragment.googleMap.setBuildingsEnabled(true);

                                                }
                                            }
                                        });
                                    }
                                }
                                else {
                                    // No connection: the dialog's only button closes the whole
                                    // activity.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setTitle(Global.app_name);
                                    alertDialog.setMessage(Global.server_notres);
                                    alertDialog.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    });

                                    alertDialog.show();
                                }
                            }
                        }, 1000);

                    }

                });
                // Nothing reads the returned value.
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

            }
        }.execute();

        ept = (EditText) view.findViewById(R.id.ept);
        edt = (EditText) view.findViewById(R.id.edt);
        pickup_loc = (EditText) view.findViewById(R.id.pickup_loc);
        drop_loc = (EditText) view.findViewById(R.id.drop_loc);
        booking_id = (EditText) view.findViewById(R.id.booking_id);
        price = (EditText) view.findViewById(R.id.price);
        ((TextInputLayout)view.findViewById(R.id.ept_t)).setHint(Global.languageSetting.optString("Dd_ETP"));
        ((TextInputLayout)view.findViewById(R.id.edt_t)).setHint(Global.languageSetting.optString("Dd_ETA"));
        ((TextInputLayout)view.findViewById(R.id.pickup_loc_t)).setHint(Global.languageSetting.optString("Dd_Pickup_Location"));
        ((TextInputLayout)view.findViewById(R.id.drop_loc_t)).setHint(Global.languageSetting.optString("Dd_Drop_Location"));
        ((TextInputLayout)view.findViewById(R.id.booking_id_t)).setHint(Global.languageSetting.optString("Dd_Booking_Id"));
        ((TextInputLayout)view.findViewById(R.id.price_t)).setHint(Global.languageSetting.optString("Dd_Price"));


        switch1 = (LabeledSwitch)view.findViewById(R.id.switch1);
        aQuery.id(R.id.available).text(available);
        aQuery.id(R.id.offline).visibility(View.GONE);
        switch1.setColorDisabled(Global.secondBtnBgColor);
        switch1.setColorOn( Global.firstBtnBgColor);
        // Global.map holds "availibityStatus" as text. Only "0" is taken as unavailable and shows
        // the offline notice; any other value shows the switch on.
        if (Global.map.get("availibityStatus").equals("0")) {
            switch1.setOn(false);
            aQuery.id(R.id.available).text(unavailable);
            aQuery.id(R.id.offline).text(youare_offline_foodcourt);
            aQuery.id(R.id.offline).visibility(View.VISIBLE);
        } else {
            switch1.setOn(true);
            aQuery.id(R.id.available).text(available);
            aQuery.id(R.id.offline).visibility(View.GONE);

        }
        // Turning the switch changes only the labels on this screen. No request is sent from here.
        switch1.setOnToggledListener((toggleableView, isOn) -> {
            if (isOn) {
                aQuery.id(R.id.available).text(available);
                aQuery.id(R.id.offline).visibility(View.GONE);
            } else {
                aQuery.id(R.id.available).text(unavailable);
                aQuery.id(R.id.offline).text(youare_offline_foodcourt);
                aQuery.id(R.id.offline).visibility(View.VISIBLE);
            }
        });

        // At start only the idle panel shows. The offer, pickup and payment panels stay hidden
        // until an order arrives.
        available_rl = (RelativeLayout) view.findViewById(R.id.available_rl);
        accept_rl = (RelativeLayout) view.findViewById(R.id.accept_rl);
        rl_map_lay = (RelativeLayout) view.findViewById(R.id.rl_map_lay);
        iamontheway = (RelativeLayout) view.findViewById(R.id.iamontheway);
        iamonthewaytodrop = (RelativeLayout) view.findViewById(R.id.iamonthewaytodrop);
        pay_lay = (RelativeLayout) view.findViewById(R.id.pay_lay);
        first_dis_time = (TextView) view.findViewById(R.id.dis_time);
        // The distance line is hidden until firstNotificationData fills it a second after an
        // offer.
        first_dis_time.setVisibility(View.GONE);
        iamontheway.setVisibility(View.GONE);
        available_rl.setVisibility(View.VISIBLE);
        accept_rl.setVisibility(View.GONE);
        pay_lay.setVisibility(View.GONE);

        accept = (Button) view.findViewById(R.id.accept);
        accept.setText(Global.languageSetting.optString("accept_social_network"));
        accept.setBackgroundColor(Global.firstBtnBgColor);
        accept.setTextColor(Global.secondBtnBgColorTextcolor);
        decline = (Button) view.findViewById(R.id.decline);
        decline.setBackgroundColor(Global.secondBtnBgColor);
        decline.setTextColor(Global.secondBtnBgColorTextcolor);
        decline.setText(Global.languageSetting.optString("cancel_social_network"));

        // The pickup and drop panels each have their own order detail link, and both send the same
        // detail request.
        TextView viewdetail = (TextView) iamontheway.findViewById(R.id.view_order_detail);
        viewdetail.setText(Global.languageSetting.optString("Dd_View_Order_Details") + " ");
        viewdetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDetail();
            }
        });

        TextView viewdetail_drop = (TextView) iamonthewaytodrop.findViewById(R.id.view_order_detail);
        viewdetail_drop.setText(Global.languageSetting.optString("Dd_View_Order_Details") + " ");
        viewdetail_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderDetail();
            }
        });

        // A third binding, made through AQuery on the same id, runs the same action.
        aQuery.id(R.id.view_order_detail).getTextView().setText(Global.languageSetting.optString("Dd_View_Order_Details") + " ");
        aQuery.id(R.id.view_order_detail).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                orderDetail();

            }
        });

        return view;
    }

    /**
     * Opens the offer for the order held in Global. It fills the read-only fields, starts both
     * time lookups when the drop location is coordinates, and binds the accept and decline
     * buttons. All of this runs on the UI thread, so the method may be called from any thread.
     */
    public void firstNotificationData() {
        orderOnProcess = true;
        // If this is called before onCreateView has set the field, the activity is taken from the
        // fragment now.
        if (activity == null) {
            activity = getActivity();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The loader stays up until a time lookup's onPostExecute, or the address
                    // branch below, dismisses it.
                    dialog.show();
                    accept_rl.setVisibility(View.VISIBLE);
                    available_rl.setVisibility(View.GONE);
                    Global.hideKeyBoard(view, getActivity());
                    ((ImageView) view.findViewById(R.id.call)).setVisibility(View.GONE);

                    try {
                        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("Order_Received"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The offer fields are for display only and cannot be edited.
                    pickup_loc.setEnabled(false);
                    drop_loc.setEnabled(false);
                    booking_id.setEnabled(false);
                    price.setEnabled(false);

                    // Only the drop location's form is checked. In the coordinate branch the
                    // pickup location is split the same way, so it must be "latitude###longitude"
                    // too. The first lookup times rider to pickup (flag true, fills ept), and the
                    // second times pickup to drop (flag false, fills edt).
                    if (Global.notification_dropLocation.contains("###")) {
                        getTime(Global.user_latitude + "###" + Global.user_longitude, Global.notification_pickupLocation, true);
                        getTime(Global.notification_pickupLocation, Global.notification_dropLocation, false);
                        // When the geocoder finds nothing, getGeoCoder gives the location as it came.
                        pickup_loc.setText(getGeoCoder(Global.notification_pickupLocation.split("###")[0], Global.notification_pickupLocation.split("###")[1]));
                        drop_loc.setText(getGeoCoder(Global.notification_dropLocation.split("###")[0], Global.notification_dropLocation.split("###")[1]));
                    } else {

                        pickup_loc.setText(Global.notification_pickupLocation);
                        drop_loc.setText(Global.notification_dropLocation);
                        // No time lookup runs for address text, so none will dismiss the loader.
                        dialog.dismiss();
                    }

                    try{
                        // Keeps the first four characters of the distance, so "12.345 km" gives
                        // "12.3". A string shorter than four characters makes substring throw, and
                        // then the whole string is kept.
                        km = Global.distanceToTravel.substring(0, 4);
                    }
                    catch (Exception ex){
                        km = Global.distanceToTravel;
                    }

                    // Waits a second so a time lookup has a chance to fill ept first. The unit
                    // words are stripped, so a km of "3 km" becomes "3 ", followed by
                    // Global.units, " / " and the pickup time. Any failure leaves the line hidden.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            try {
                                first_dis_time.setText(km.replace("kms", "").replace("km", "") + Global.units + " / " + ept.getText().toString());
                                first_dis_time.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);

                    booking_id.setText(Global.notification_orderId);
                    price.setText(Global.notification_price);

                    // The buttons are bound only now, after the fields for this order are filled.
                    acceptOrder();

                } catch (Exception ex) {
                    // A failure anywhere above still closes the loader, so the screen does not
                    // stay blocked.
                    ex.printStackTrace();
                    dialog.dismiss();
                }

            }
        });
    }
    /**
     * Wires the two offer buttons to btn_acceptOrder and btn_declineOrder. No request is sent
     * here.
     */
    private void acceptOrder() {
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_acceptOrder();
            }
        });

        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_declineOrder();
            }
        });

        Global.hideKeyBoard(view, getActivity());

    }

    /**
     * Sends the accept step with the rider's position and the two lookup results in seconds. A
     * reply with status "1" shows its message in a dialog that cannot be cancelled. Any other
     * status returns the screen to the idle panel with the map cleared.
     */
    private void btn_acceptOrder() {
        dialog.show();
        Map<String, String> map = new HashMap<>();
        try {
            map.put("method", "deliveryboyAcceptOrder");
            map.put("deviceType", "android");
            map.put("deviceToken", Global.deviceToken);
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            map.put("deliveryBoyId", Global.deliveryBoyId);
            map.put("orderId", Global.notification_orderId);
            map.put("lat", Global.user_latitude);
            map.put("long", Global.user_longitude);
            map.put("lang", Global.lang);
            // The part after "#" is the duration in seconds. If the pick time has no "#" part,
            // this line throws, so neither time key is sent. If only the drop time lacks it, only
            // the pick time is sent. The keys put before the failing line stay in the map.
            map.put("expectedTimeToPickOrder", expectedTimeToPickOrder.split("#")[1]);
            map.put("expectedTimeToShippedOrder", expectedTimeToShippedOrder.split("#")[1]);

        } catch (Exception ex) {
            Log.e("deliveryboyAcceptOrder ", ex.toString());
        }

        AppypieCallback c = new AppypieCallback<String>() {
            @Override
            public void success(final String json) {
                System.out.println("deliveryboyAcceptOrder : " + json);

                // A null reply skips parsing and only shows the server-error text.
                if (json != null) {
                    try {
                        dialog.dismiss();

                        ((RelativeLayout) view.findViewById(R.id.accept_rl)).setVisibility(View.GONE);

                        JSONObject jobj = new JSONObject(json);

                        // Only the exact text "1" counts as success. A missing status reads as an
                        // empty string and takes the other branch.
                        if (jobj.optString("status").equals("1")) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(Global.app_name);
                            alertDialog.setMessage(jobj.optString("msg"));
                            alertDialog.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The OK handler parses the reply again from the text it
                                        // captured.
                                        JSONObject jobj = new JSONObject(json);

                                        // A message containing "required" does not go on to
                                        // pickup. The screen returns to idle, and the route to
                                        // pickup is drawn from a geocoder lookup of the pickup
                                        // text.
                                        if (jobj.optString("msg").contains("required")) {

                                            ((RelativeLayout) view.findViewById(R.id.available_rl)).setVisibility(View.VISIBLE);
                                            ((RelativeLayout) view.findViewById(R.id.iamontheway)).setVisibility(View.GONE);
                                            try {
                                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            try {
                                                drawPolyLine(new LatLng(Double.parseDouble(Global.user_latitude), Double.parseDouble(Global.user_longitude)), getLocationFromAddress(Global.notification_pickupLocation));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else {
                                            // Any other message moves on to the way-to-pickup
                                            // panel.
                                            iamonthewayLay();
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            alertDialog.show();

                        } else {
                            // Rejected: the message is shown, the screen returns to idle, the map
                            // is cleared and the top margin that drawPolyLine adds is removed.
                            Global.customDialog(activity, jobj.optString("msg"));
                            pay_lay.setVisibility(View.GONE);
                            available_rl.setVisibility(View.VISIBLE);
                            iamontheway.setVisibility(View.GONE);
                            googleMap.clear();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            rl_map_lay.setLayoutParams(params);
                            try {
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure shows the server-error text followed by the exception
                        // message.
                        Global.customDialog(activity, Global.server_notres + " " + e.getMessage());
                    }
                } else {
                    Global.customDialog(activity, Global.server_notres);
                }
            }

            @Override
            public void failure(String s) {
                dialog.dismiss();
                Global.customDialog(activity, Global.server_notres + s);
            }
        };

        System.out.println("deliveryboyAcceptOrder : " + map.toString());

        // The reply comes back through c, and until then the loader stays up.
        Global.makeHTTPRequest(Global.DURL, map, getActivity(), c);
    }

    /**
     * Shows the way-to-pickup panel: a route from the rider to pickup, a call button for the
     * sender, the order fields, and the button that reports the pickup. In this class it is
     * reached from the OK of the accept dialog.
     */
    public void iamonthewayLay() {
        ((RelativeLayout) view.findViewById(R.id.available_rl)).setVisibility(View.GONE);
        ((RelativeLayout) view.findViewById(R.id.iamontheway)).setVisibility(View.VISIBLE);
        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("I_Am_On_The_Way"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Shown here and dismissed at the end of drawPolyLine, which the posted step below starts.
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Coordinates are tried first. Address text fails the split or the parse and is
                // geocoded instead.
                try {
                    drawPolyLine(new LatLng(Double.parseDouble(Global.user_latitude), Double.parseDouble(Global.user_longitude)), new LatLng(Double.parseDouble(Global.notification_pickupLocation.split("###")[0]), Double.parseDouble(Global.notification_pickupLocation.split("###")[1])));
                } catch (Exception ex) {
                    drawPolyLine(new LatLng(Double.parseDouble(Global.user_latitude), Double.parseDouble(Global.user_longitude)), getLocationFromAddress(Global.notification_pickupLocation));
                }
            }
        }, 1000);

        ((TextInputLayout)iamontheway.findViewById(R.id.pickup_loc_t)).setHint(Global.languageSetting.optString("Dd_Pickup_Location"));
        ((TextInputLayout)iamontheway.findViewById(R.id.drop_loc_t)).setHint(Global.languageSetting.optString("Dd_Drop_Location"));
        ((TextInputLayout)iamontheway.findViewById(R.id.booking_id_t)).setHint(Global.languageSetting.optString("Dd_Booking_Id"));
        ((TextInputLayout)iamontheway.findViewById(R.id.price_t)).setHint(Global.languageSetting.optString("Dd_Price"));
        ((ImageView) iamontheway.findViewById(R.id.call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Marks the call so onResume closes the loader on return. ACTION_DIAL only
                    // opens the dialer with the number filled in, so no call is placed by this
                    // code.
                    user_called = true;
                    dialog.dismiss();
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:" + Global.senderMobileNumber));
                    startActivity(phoneIntent);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // These fields belong to this panel's own layout. The offer panel's fields with the same
        // ids are held in the class fields.
        EditText pickup_loc1 = (EditText) iamontheway.findViewById(R.id.pickup_loc);
        EditText drop_loc1 = (EditText) iamontheway.findViewById(R.id.drop_loc);
        EditText booking_id1 = (EditText) iamontheway.findViewById(R.id.booking_id);
        EditText price1 = (EditText) iamontheway.findViewById(R.id.price);
        TextView dis_time = (TextView) iamontheway.findViewById(R.id.dis_time);
        dis_time.setVisibility(View.GONE);
        pickup_loc1.setEnabled(false);
        drop_loc1.setEnabled(false);
        booking_id1.setEnabled(false);
        price1.setEnabled(false);

        // Unlike the first step, this checks the form of the pickup location. In the address
        // branch no lookup runs, so the stored time strings are shown without their "#" part.
        if (Global.notification_pickupLocation.contains("###")) {

            getTime(Global.user_latitude + "###" + Global.user_longitude, Global.notification_pickupLocation, true);
            getTime(Global.notification_pickupLocation, Global.notification_dropLocation, false);
            // The sender's name in bold above the street line. Html.fromHtml turns the tags into
            // styled text.
            pickup_loc1.setText(Html.fromHtml("<b>" + Global.senderName + "</b><br><br>" + getGeoCoder(Global.notification_pickupLocation.split("###")[0], Global.notification_pickupLocation.split("###")[1])));
            drop_loc1.setText(getGeoCoder(Global.notification_dropLocation.split("###")[0], Global.notification_dropLocation.split("###")[1]));

        } else {
            // Shows only the text part, so "15 mins#900" shows "15 mins". A string without "#" is
            // shown whole, and an empty one shows nothing.
            ept.setText(expectedTimeToPickOrder.split("#")[0]);
            edt.setText(expectedTimeToShippedOrder.split("#")[0]);
            pickup_loc1.setText(Html.fromHtml("<b>" + Global.senderName + "</b><br><br>" + Global.notification_pickupLocation));
            drop_loc1.setText(Global.notification_dropLocation);
        }

        // Booking id and price come straight from the order held in Global.
        booking_id1.setText(Global.notification_orderId);
        price1.setText(Global.notification_price);

        // The same four-character shortening as in the offer step, stored in the shared field.
        try{
            km = Global.distanceToTravel.substring(0, 4);
        }
        catch (Exception ex){
            km = Global.distanceToTravel;
        }
        // Shows the first six characters of the drop time in lower case, so "25 Mins" gives "25
        // min". A time shorter than six characters makes substring throw, and the line stays
        // hidden.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    dis_time.setText(km.replace("kms", "").replace("km", "") + Global.units + " / " + edt.getText().toString().toLowerCase().substring(0, 6));
                    dis_time.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }, 1000);

        // The pickup button sends the picked step. Nothing on this panel changes until that reply
        // arrives.
        final Button pickup = (Button) iamontheway.findViewById(R.id.iamontheway_pickup);
        pickup.setBackgroundColor(Global.firstBtnBgColor);
        pickup.setTextColor(Global.secondBtnBgColorTextcolor);
        pickup.setText(Global.languageSetting.optString("Order_Is_Picked_Up"));
        pickup.setBackgroundColor(Global.firstBtnBgColor);
        pickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                secondNotificationData();
            }
        });
    }

    /**
     * Sends the picked step with the drop time in seconds. The time is taken from the value stored
     * after "#", or from the digits of the text when that value is "0". For example, "5 mins#0"
     * gives 300 and "40 secs#0" gives 40. When this fails, the fallback after the log line works
     * on the whole string.
     */
    private void secondNotificationData() {

        // Shown before the map is built, and dismissed in the reply callback.
        dialog.show();
        Map<String, String> map = new HashMap<>();
        try {
                map.put("method", "deliveryboyPickedOrder");
                map.put("appId", Global.appId);
                map.put("pageId", Global.pageIdentifire);
                map.put("deliveryBoyId", Global.deliveryBoyId);
                map.put("orderId", Global.notification_orderId);
                map.put("lat", Global.user_latitude);
                map.put("long", Global.user_longitude);
                map.put("lang", Global.lang);

                // A missing "#" part throws here and is caught below, which leaves the key out.
                if (expectedTimeToShippedOrder.split("#")[1].equals("0")) {

                    if (expectedTimeToShippedOrder.split("#")[0].contains("min")) {

                        map.put("expectedTimeToShippedOrder", "" + Integer.parseInt(expectedTimeToShippedOrder.split("#")[0].replaceAll("\\D+", "")) * 60);

                    } else if (expectedTimeToShippedOrder.split("#")[0].contains("sec")) {

                        map.put("expectedTimeToShippedOrder", "" + Integer.parseInt(expectedTimeToShippedOrder.split("#")[0].replaceAll("\\D+", "")));

                    }
                } else {

                    // A non-zero value is passed as it came, so "25 mins#1500" sends "1500".
                    map.put("expectedTimeToShippedOrder", expectedTimeToShippedOrder.split("#")[1]);

                }

        } catch (Exception ex) {
            Log.e("deliveryboyPickedOrder ", ex.toString());
        }

        System.out.println("deliveryboyPickedOrder : " + map.toString());
        // The key is missing when the stored string had no "#" part, or its text named neither
        // unit. In that case the digits of the whole string are used, multiplied by 60 when it
        // says "Min" or "min". For example, "15 Min" gives 900. A string with no digits (the
        // lookup found nothing) leaves the key out, as btn_acceptOrder does.
        if (map.containsKey("expectedTimeToShippedOrder")) {

            secondNotificationAPICall(map);

        } else {

            if (expectedTimeToShippedOrder.contains("Min") || expectedTimeToShippedOrder.contains("min")) {
                map.put("expectedTimeToShippedOrder", "" + Integer.parseInt(expectedTimeToShippedOrder.replaceAll("\\D+", "")) * 60);

            } else if (expectedTimeToShippedOrder.matches(".*\\d.*")) {
                map.put("expectedTimeToShippedOrder", "" + Integer.parseInt(expectedTimeToShippedOrder.replaceAll("\\D+", "")));

            }
            secondNotificationAPICall(map);
        }


    }

    /**
     * Posts the picked step. On status "1" the confirm dialog leads to the way-to-drop panel. On
     * any other status the screen returns to idle, with the map cleared and the margin reset. A
     * reply that does not parse shows only the server-error text.
     */
    private void secondNotificationAPICall(Map<String, String> map) {

        AppypieCallback c = new AppypieCallback<String>() {
            @Override
            public void success(String s) {
                System.out.println("deliveryboyPickedOrder : " + s);
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jobj != null) {
                    try {
                        dialog.dismiss();
                        // Any status other than "1" counts as refused, including an empty or
                        // missing one.
                        if (jobj.optString("status").equals("1")) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(Global.app_name);
                            alertDialog.setMessage(jobj.optString("msg"));
                            alertDialog.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    iamonthewaytodropLay();
                                }
                            });
                            alertDialog.show();

                        } else {
                            try {
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Global.customDialog(activity, jobj.optString("msg"));
                            iamontheway.setVisibility(View.GONE);
                            available_rl.setVisibility(View.VISIBLE);
                            // googleMap is static. If the map was never stored, this throws, and
                            // the catch below only prints the error.
                            googleMap.clear();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            rl_map_lay.setLayoutParams(params);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    dialog.dismiss();
                    Global.customDialog(activity, Global.server_notres);
                }

            }

            @Override
            public void failure(String s) {
                dialog.dismiss();
                Global.customDialog(activity, Global.server_notres + s);
            }
        };

        Global.makeHTTPRequest(Global.DURL, map, getActivity(), c);

    }

    /**
     * Shows the way-to-drop panel. It has the sender and receiver, a call button for each, the
     * drop line, a route from pickup to drop, and the button that reports arrival. The pickup and
     * idle panels are hidden only at the end, after all the fields are filled.
     */
    public void iamonthewaytodropLay() {

        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("On_The_Way_To_Drop"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Left up for drawPolyLine, which the step posted below starts, to dismiss.
        dialog.show();

        ((TextInputLayout)iamonthewaytodrop.findViewById(R.id.drop_loc_t)).setHint(Global.languageSetting.optString("Dd_Drop_Location"));
        ((TextInputLayout)iamonthewaytodrop.findViewById(R.id.iamonthewaytodrop_sender_t)).setHint(Global.languageSetting.optString("Dd_Sender_Name"));
        ((TextInputLayout)iamonthewaytodrop.findViewById(R.id.price_t)).setHint(Global.languageSetting.optString("Dd_Price"));
        ((TextInputLayout)iamonthewaytodrop.findViewById(R.id.booking_id_t)).setHint(Global.languageSetting.optString("Dd_Booking_Id"));

        EditText drop_loc1 = (EditText) iamonthewaytodrop.findViewById(R.id.drop_loc);
        EditText booking_id1 = (EditText) iamonthewaytodrop.findViewById(R.id.booking_id);
        EditText price1 = (EditText) iamonthewaytodrop.findViewById(R.id.price);
        ((ImageView) iamonthewaytodrop.findViewById(R.id.call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The call button dials the receiver and call1 dials the sender. Both mark the
                    // call for onResume.
                    user_called = true;
                    dialog.dismiss();
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:" + Global.recieverMobileNumber));
                    startActivity(phoneIntent);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

        ((ImageView) iamonthewaytodrop.findViewById(R.id.call1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    user_called = true;
                    dialog.dismiss();
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse("tel:" + Global.senderMobileNumber));
                    startActivity(phoneIntent);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
        // This local km hides the field. If the distance is under four characters, it stays empty
        // here, whereas the other steps keep the whole string.
        String km = "";
        final TextView dis_time = (TextView) iamonthewaytodrop.findViewById(R.id.dis_time);
        dis_time.setVisibility(View.GONE);
        EditText pickup_loc = (EditText) iamonthewaytodrop.findViewById(R.id.iamonthewaytodrop_sender);

        // The sender field shows only the stored name.
        pickup_loc.setText(Global.senderName);

        drop_loc1.setEnabled(false);
        booking_id1.setEnabled(false);
        price1.setEnabled(false);

        // Coordinates are turned into a street line. Address text makes the split throw and is
        // then shown as given.
        try {
            drop_loc1.setText(Html.fromHtml("<b>" + Global.recieverName + "</b><br><br>" + getGeoCoder(Global.notification_dropLocation.split("###")[0], Global.notification_dropLocation.split("###")[1])));
        } catch (Exception e) {
            drop_loc1.setText(Html.fromHtml("<b>" + Global.recieverName + "</b><br><br>" + Global.notification_dropLocation));

        }

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // The drop location's form decides for both ends. With coordinates, both strings
                // are parsed. With address text, both are sent through the geocoder.
                if (Global.notification_dropLocation.contains("###")) {
                    drawPolyLine(new LatLng(Double.parseDouble(Global.notification_pickupLocation.split("###")[0]), Double.parseDouble(Global.notification_pickupLocation.split("###")[1])), new LatLng(Double.parseDouble(Global.notification_dropLocation.split("###")[0]), Double.parseDouble(Global.notification_dropLocation.split("###")[1])));
                } else {
                    drawPolyLine(getLocationFromAddress(Global.notification_pickupLocation), getLocationFromAddress(Global.notification_dropLocation));
                }

            }
        }, 1000);

        booking_id1.setText(Global.notification_orderId);
        price1.setText(Global.notification_price);

        try {

            km = Global.distanceToTravel.substring(0, 4);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Uses the stored drop time string itself, so the "#" part can be cut: "25 mins#1500"
            // gives "25 min". Under six characters, the line stays hidden.
            dis_time.setText(km.replace("kms", "").replace("km", "") + Global.units + " / " + expectedTimeToShippedOrder.substring(0, 6).toLowerCase());
            dis_time.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reached button sends the shipped step.
        final Button reached = (Button) iamonthewaytodrop.findViewById(R.id.completed);
        reached.setBackgroundColor( Global.firstBtnBgColor);
        reached.setTextColor(Global.secondBtnBgColorTextcolor);
        reached.setText(Global.languageSetting.optString("DD_I_HAVE_REACHED"));
        reached.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                thirdNotificationData();
            }
        });

        iamontheway.setVisibility(View.GONE);
        available_rl.setVisibility(View.GONE);
        iamonthewaytodrop.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the shipped step with the rider's position. On status "1" the toolbar changes to the
     * payment title, and the confirm dialog opens the payment panel. On any other status the
     * screen returns to idle.
     */
    private void thirdNotificationData() {
        dialog.show();

        Map<String, String> map = new HashMap<>();
        try {
            map.put("method", "deliveryboyShippedOrder");
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            map.put("deliveryBoyId", Global.deliveryBoyId);
            map.put("orderId", Global.notification_orderId);
            map.put("lat", Global.user_latitude);
            map.put("long", Global.user_longitude);
            map.put("lang", Global.lang);
        } catch (Exception ex) {
            Log.e("deliveryboy", ex.toString());
        }

        AppypieCallback c = new AppypieCallback<String>() {
            @Override
            public void success(String s) {
                System.out.println("deliveryboyShippedOrder : " + s);
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jobj != null) {
                    try {
                        dialog.dismiss();
                        // On success the next panel opens only after OK is pressed, because the
                        // dialog cannot be cancelled.
                        if (jobj.optString("status").equals("1")) {

                            try {
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("payment_details_food"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(Global.app_name);
                            alertDialog.setMessage(jobj.optString("msg"));
                            alertDialog.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    paymentLayout();
                                }
                            });

                            alertDialog.show();

                        } else {
                            try {
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Global.customDialog(activity, jobj.optString("msg"));
                            // Clears the route and drops the map's top margin before going back to
                            // idle.
                            googleMap.clear();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            rl_map_lay.setLayoutParams(params);
                            Global.customDialog(activity, jobj.optString("msg"));
                            iamonthewaytodrop.setVisibility(View.GONE);
                            available_rl.setVisibility(View.VISIBLE);
                            try {
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    dialog.dismiss();
                    Global.customDialog(activity, Global.server_notres);
                }

            }

            @Override
            public void failure(String s) {
                dialog.dismiss();
                Global.customDialog(activity, Global.server_notres + s);
            }
        };

        System.out.println("deliveryboyShippedOrder : " + map.toString());
        Global.makeHTTPRequest(Global.DURL, map, getActivity(), c);
    }

    /**
     * Shows the payment panel with the amount and method. For "payAtCounter" the rider must tick
     * the paid box before finishing. For any other method a fixed paid label is shown and
     * finishing is allowed at once. The map is then reset to one marker at the rider's position.
     */
    public void paymentLayout() {

        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("payment_details_food"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        iamonthewaytodrop.setVisibility(View.GONE);
        pay_lay.setVisibility(View.VISIBLE);
        // The order stays in hand until the delivered reply's OK clears this.
        orderOnProcess = true;

        ((TextView) pay_lay.findViewById(R.id.tv_tot_amnt)).setText(Global.languageSetting.optString("Dd_Total_Charges"));
        TextView pay_amount = (TextView) pay_lay.findViewById(R.id.pay_amount);
        ((TextView)pay_lay.findViewById(R.id.tv_pay_method)).setText(Global.languageSetting.optString("confirm_ecompayment_method_mcom"));
        TextView pay_method = (TextView) pay_lay.findViewById(R.id.pay_method);

        // The amount is the order price as it came in the notification.
        pay_amount.setText(Global.notification_price);

        try {
            pay_method.setText(Global.notification_payment_label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button pay_completed = (Button) pay_lay.findViewById(R.id.pay_completed);
        pay_completed.setText(Global.languageSetting.optString("Dd_Finish_Booking"));
        RelativeLayout payment_rl_cb = (RelativeLayout) pay_lay.findViewById(R.id.payment_rl_cb);

        try {
            // Only this exact method string gets the checkbox. A null method throws and is caught,
            // which leaves both rows and the button as the layout set them.
            if (Global.notification_payment_method.equals("payAtCounter")) {
                ((TextView) pay_lay.findViewById(R.id.tv_pay_status)).setText(Global.languageSetting.optString("Dd_Payment_Status"));
                cb_pay_status = (CheckBox) pay_lay.findViewById(R.id.cb_pay_status);
                cb_pay_status.setText(Global.languageSetting.optString("dining_paid"));
                cb_pay_status.setChecked(false);
                payment_rl_cb.setVisibility(View.VISIBLE);
                pay_completed.setVisibility(View.VISIBLE);

                // The listener does nothing. The box is read when the finish button is pressed.
                cb_pay_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    }
                });

            } else {

                payment_rl_cb.setVisibility(View.GONE);
                RelativeLayout payment_rl_normal = (RelativeLayout) pay_lay.findViewById(R.id.payment_rl_normal);

                ((TextView) pay_lay.findViewById(R.id.tv_pay_status1)).setText(Global.languageSetting.optString("Dd_Payment_Status"));
                ((TextView) pay_lay.findViewById(R.id.pay_status)).setText(Global.languageSetting.optString("dining_paid"));
                payment_rl_normal.setVisibility(View.VISIBLE);
                pay_completed.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pay_completed.setBackgroundColor(Global.firstBtnBgColor);
        pay_completed.setTextColor(Global.secondBtnBgColorTextcolor);
        pay_completed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The method is checked again on each click. cb_pay_status was set above only
                    // for pay at counter, which is the only case that reads it.
                    if (Global.notification_payment_method.equals("payAtCounter")) {

                        if (cb_pay_status.isChecked()) {

                            fourthNotificationData();

                        } else {

                            try {
                                // Not ticked: an info dialog asks for the payment first, and no
                                // request is sent.
                                Global.showAlertDialogInfo(getActivity(), Global.app_name,
                                        Global.languageSetting.optString("payment_check"), false, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {

                        fourthNotificationData();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Only the payment panel is left showing.
        iamonthewaytodrop.setVisibility(View.GONE);
        available_rl.setVisibility(View.GONE);
        accept_rl.setVisibility(View.GONE);
        dialog.dismiss();


        LatLng latLng = new LatLng(Double.parseDouble(Global.user_latitude), Double.parseDouble(Global.user_longitude));

        // With no stored map, the panel still shows and the camera step is skipped.
        if (googleMap != null) {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng).title(""));

            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            // Zoom in the Google Map
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).bearing(0).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Sends the delivered step. On status "1" the order ends when OK is pressed: orderOnProcess is
     * cleared and the idle panel returns. On any other status the idle panel returns at once, and
     * orderOnProcess keeps its value.
     */
    private void fourthNotificationData() {
        dialog.show();
        Map<String, String> map = new HashMap<>();

        AppypieCallback c = new AppypieCallback<String>() {
            @Override
            public void success(String s) {
                System.out.println("deliveryboyDeliveredOrder : " + s);
                JSONObject jobj = null;
                try {
                    jobj = new JSONObject(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (jobj != null) {
                    try {
                        dialog.dismiss();
                        if (jobj.optString("status").equals("1")) {
                            try {
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(Global.app_name);
                            alertDialog.setMessage(jobj.optString("msg"));
                            alertDialog.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ends the order. The route margin is dropped so the map fills
                                    // its area again.
                                    orderOnProcess = false;
                                    pay_lay.setVisibility(View.GONE);
                                    available_rl.setVisibility(View.VISIBLE);
                                    accept_rl.setVisibility(View.GONE);
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    rl_map_lay.setLayoutParams(params);
                                }
                            });

                            alertDialog.show();

                        } else {
                            Global.customDialog(activity, jobj.optString("msg"));
                            pay_lay.setVisibility(View.GONE);
                            available_rl.setVisibility(View.VISIBLE);
                            accept_rl.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            rl_map_lay.setLayoutParams(params);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    dialog.dismiss();
                    Global.customDialog(activity, Global.server_notres);
                }
            }

            @Override
            public void failure(String s) {
                dialog.dismiss();
                Global.customDialog(activity, Global.server_notres + s);
            }
        };
        // The map is filled after the callback is made. The order does not matter, because the
        // callback runs only once the request below returns.
        try {
            map.put("method", "deliveryboyDeliveredOrder");
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            map.put("deliveryBoyId", Global.deliveryBoyId);
            map.put("orderId", Global.notification_orderId);
            map.put("lat", Global.user_latitude);
            map.put("long", Global.user_longitude);
            map.put("lang", Global.lang);

        } catch (Exception ex) {
            Log.e("deliveryboy", ex.toString());
        }
        System.out.println("deliveryboyShippedOrder : " + map.toString());
        Global.makeHTTPRequest(Global.DURL, map, getActivity(), c);

    }

    /**
     * Asks the directions service for the route between two "latitude###longitude" points. It
     * returns the first leg's duration as "text#seconds", for example "15 mins#900". Any failure
     * after the URL is built gives an empty string. The GET blocks, and getTime calls this only
     * from doInBackground.
     */
    private String getTimeAsync(String origin, String dest) {
        String expectedTimeToPickOrder = "";
        // Both points must contain "###". Otherwise index [1] throws here, before the try.
        String url = Global.directionsUrl + "?origin=" + origin.split("###")[0] + "," + origin.split("###")[1] + "&destination=" + dest.split("###")[0] + "," + dest.split("###")[1] + "&key=" + Global.mapkey;
        System.out.println("GOOGLE URL : " + url);
        String result;
        try {
            result = Global.makeHTTP_GETRequest(url);
            expectedTimeToPickOrder = "";

            JSONObject jsonobject = new JSONObject(result);
            // Only the first route and its first leg are read. An empty routes array throws and
            // gives the empty result.
            JSONObject jobj_route = jsonobject.getJSONArray("routes").getJSONObject(0);
            JSONArray jarr_legs = jobj_route.getJSONArray("legs");

            JSONObject jobj_leg = jarr_legs.getJSONObject(0);
            JSONObject jobj = jobj_leg.getJSONObject("duration");

            // The readable text and the number of seconds are joined by one "#", which the callers
            // split on.
            expectedTimeToPickOrder = jobj.optString("text") + "#" + jobj.optString("value");


        } catch (JSONException e) {
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return expectedTimeToPickOrder;
    }

    /**
     * Runs one duration lookup in the background and applies the result on the UI thread. flag
     * true stores it as the pickup time and fills ept; false stores the drop time and fills edt.
     * Each call dismisses the shared loader when it ends, so with two lookups the first one back
     * closes it.
     */
    private void getTime(String origin, String dest, Boolean flag) {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(String... strings) {
                return getTimeAsync(origin, dest);

            }

            @Override
            protected void onPostExecute(String exp) {
                super.onPostExecute(exp);

                if (flag) {
                    expectedTimeToPickOrder = exp;
                    ept.setEnabled(false);
                    // An empty result splits to one empty part, so the not-available label is
                    // shown.
                    if (expectedTimeToPickOrder.split("#")[0].length() > 0) {
                        ept.setText(expectedTimeToPickOrder.split("#")[0]);
                    }else {
                        ept.setText(expectedTimeToPickOrder_d);
                    }


                } else {

                    // The stored string is used later by the picked step and the drop panel, so it
                    // is kept whole, with its "#" part.
                    expectedTimeToShippedOrder = exp;
                    if (expectedTimeToShippedOrder.split("#")[0].length() > 0) {
                        edt.setText(expectedTimeToShippedOrder.split("#")[0]);
                    }else{
                        edt.setText(expectedTimeToShippedOrder_d);
                    }
                    edt.setEnabled(false);
                }

                // Dismisses the loader even when the lookup found nothing.
                dialog.dismiss();
                System.out.println("GOGGLE API : " + exp);

            }
        }.execute();
    }

    /**
     * Turns a latitude and longitude, given as text, into the first address line of the nearest
     * match. The lookup runs on the calling thread, and every caller here is on the UI thread.
     */
    private String getGeoCoder(String lat, String lng) {
        List<Address> address = new ArrayList<>();
        // The geocoder uses the locale from Global.localGetDefault, so the address line is worded
        // in that locale.
        Geocoder geocoder = new Geocoder(activity, Global.localGetDefault());
        try {
            // Text that is not a number makes parseDouble throw. The error is caught, and the
            // input is returned below.
            address = geocoder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lng), 1);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If the lookup throws or finds nothing, the location is given back as it came,
        // "latitude###longitude". Only the first address line is returned.
        if (address == null || address.isEmpty()) {
            return lat + "###" + lng;
        }
        String street = address.get(0).getAddressLine(0);
        String city = address.get(0).getLocality();
        String state = address.get(0).getAdminArea();
        String country = address.get(0).getCountryName();
        String postalCode = address.get(0).getPostalCode();
        String knownName = address.get(0).getFeatureName(); // Only if available else return NULL
        return street;
    }

    /**
     * Looks up address text and returns the position of the first match. It returns null when the
     * geocoder throws, returns null or finds nothing, since get(0) on an empty list throws and is
     * caught.
     */
    public LatLng getLocationFromAddress(String strAddress) {

        Geocoder coder = new Geocoder(activity, Global.localGetDefault());
        List<Address> address;
        LatLng p1 = null;

        try {
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            location.getLatitude();
            location.getLongitude();

            // The position is taken from two more single-result lookups of the same text, one for
            // latitude and one for longitude.
            p1 = new LatLng(coder.getFromLocationName(strAddress, 1).get(0).getLatitude(), coder.getFromLocationName(strAddress, 1).get(0).getLongitude());

        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return p1;
    }

    /**
     * Reconnects the shared client at once.
     */
    @Override
    public void onConnectionSuspended(int i) {

        Global.mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Once the client connects, builds a location request and asks whether the device settings
     * meet it. Status codes other than the two handled below do nothing.
     */
    @Override
    public void onConnected(Bundle bundle) {
        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        result = LocationServices.SettingsApi.checkLocationSettings(Global.mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {

                final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                // If the settings are already met, the camera moves now. If they can be resolved,
                // the system dialog is shown, and its answer comes back through onActivityResult.
                switch (status.getStatusCode()) {

                    case LocationSettingsStatusCodes.SUCCESS:
                        startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // The request code must match the case in onActivityResult. The result
                            // goes to the activity, so that case runs only if the activity passes
                            // it on to this fragment.
                            status.startResolutionForResult(activity, GoogleSettingsApi.REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }


    /**
     * Fetches the full record of the current order and, on status "1", opens OrderDetail with its
     * fields as text extras. Any other status shows the server's message in a dialog with an OK
     * that does nothing. A reply that does not parse shows the server-error text.
     */
    private void orderDetail() {

        try {
            dialog.show();
            Map<String, String> Params = new HashMap<>();

            AppypieCallback c = new AppypieCallback<String>() {
                @Override
                public void success(String s) {
                    JSONObject jobject = null;
                    try {
                        jobject = new JSONObject(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jobject != null) {
                        try {

                            Intent orderDetail = new Intent(activity, OrderDetail.class);
                            if (jobject.optString("status").equals("1")) {

                                JSONObject jsonObject = jobject.getJSONObject("data");

                                HashMap<String, String> map = new HashMap<String, String>();

                                // Each top-level field is copied as text. Nested objects and
                                // arrays become their JSON text, which the lines below parse
                                // again.
                                Iterator<String> iter = jsonObject.keys();

                                while (iter.hasNext()) {
                                    String key = iter.next();

                                    String value = jsonObject.optString(key);
                                    map.put(key, value);
                                }

                                try {
                                    int status = 0;
                                    try {
                                        // A missing or non-numeric orderStatus leaves 0.
                                        status = Integer.parseInt(map.get("orderStatus"));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    // Status 3 or more passes the times shown on this screen, and
                                    // a lower status passes "0". An intent keeps one value per
                                    // key, so the ept and edt set further down replace these
                                    // whenever that block gets that far.
                                    if (status >= 3) {
                                        orderDetail.putExtra("edt", edt.getText().toString());
                                        orderDetail.putExtra("ept", ept.getText().toString());
                                    }
                                    else{
                                        orderDetail.putExtra("edt","0");
                                        orderDetail.putExtra("ept","0");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    dialog.dismiss();
                                    // The pickup and drop addresses are read from nested objects
                                    // inside data.
                                    JSONObject jobj = new JSONObject((new JSONObject(s).optString("data")));
                                    jobj = new JSONObject(jobj.optString("pickupFromDetail"));
                                    orderDetail.putExtra("pickup_loc", jobj.optString("pickupAddress"));

                                    jobj = new JSONObject((new JSONObject(s).optString("data")));
                                    jobj = new JSONObject(jobj.optString("dropToDetail"));
                                    orderDetail.putExtra("drop_loc", jobj.optString("dropAddress"));

                                    orderDetail.putExtra("booking_id", Global.notification_orderId);
                                    // The price is the currency symbol, a space and
                                    // finalAmountToPay, for example "$ 120".
                                    orderDetail.putExtra("price", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("finalAmountToPay"));
                                    orderDetail.putExtra("booking_date", map.get("addedon"));


                                    String product_name = "";
                                    try{
                                        // Flattens the content array into a comma list, so
                                        // ["Books","Shoes"] gives Books,Shoes. On failure the name
                                        // stays empty.
                                        product_name = new JSONObject(map.get("shippingType")).getJSONArray("content").toString().replace("[", "").replace("]", "").replace("\"", "");
                                    }
                                    catch (Exception ex){

                                    }

                                    // Joins the type, the names and the declared value with ": ",
                                    // for example "Parcel: Books,Shoes: 2".
                                    orderDetail.putExtra("product_name", new JSONObject(map.get("shippingType")).getString("type") + ": "+product_name+": "+new JSONObject(map.get("shippingType")).optString("declaredValue"));

                                    String paymentlabel = "";

                                    // An empty paymentDetail means nothing has been paid yet, and
                                    // a fixed English label is used.
                                    if (map.get("paymentDetail").length() > 0) {
                                        paymentlabel = new JSONObject(map.get("paymentDetail")).optString("paymentLabel");
                                        orderDetail.putExtra("pay_type", paymentlabel);
                                    }else {
                                        paymentlabel = "Payment Not Done";
                                        orderDetail.putExtra("pay_type", paymentlabel);
                                    }
                                    orderDetail.putExtra("pay_sta", map.get("paymentStatus"));
                                    // The times come from the record's seconds through
                                    // Global.calculateTime and replace the values set above.
                                    orderDetail.putExtra("ept", Global.calculateTime(new JSONObject(map.get("pickupFromDetail")).optString("timeInSec")));
                                    orderDetail.putExtra("edt", Global.calculateTime(new JSONObject(map.get("dropToDetail")).optString("timeInSec")));
                                    orderDetail.putExtra("items", new JSONObject(map.get("shippingType")).optString("declaredValue"));
                                    orderDetail.putExtra("discount", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(new JSONObject(map.get("priceDetail")).optString("details")).optString("discount"));
                                    orderDetail.putExtra("coupon", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(new JSONObject(map.get("priceDetail")).optString("details")).optString("coupon"));
                                    orderDetail.putExtra("gt", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("finalAmountToPay"));
                                    // otherChanges is stored as JSON text. It is parsed as an
                                    // array and passed on as array text.
                                    orderDetail.putExtra("charges", new JSONArray(new JSONObject(new JSONObject(map.get("priceDetail")).optString("details")).optString("otherChanges")).toString());
                                    orderDetail.putExtra("currencySymbol", new JSONObject(map.get("priceDetail")).optString("currencySymbol"));
                                    orderDetail.putExtra("sub_tot", new JSONObject(map.get("priceDetail")).optString("currencySymbol") + " " + new JSONObject(map.get("priceDetail")).optString("actualPrice"));

                                    // Any failure in this block skips the new screen. If it
                                    // happens before the dismiss above, the loader also stays up.
                                    activity.startActivity(orderDetail);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            } else {

                                dialog.dismiss();

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setTitle(Global.app_name);
                                alertDialog.setMessage(jobject.optString("msg"));
                                alertDialog.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                alertDialog.show();

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        dialog.dismiss();
                        Global.customDialog(activity, Global.server_notres);
                    }
                }

                @Override
                public void failure(String s) {
                    dialog.dismiss();
                    Global.customDialog(activity, Global.server_notres + s);
                }
            };

            try {
                Params.put("method", "getParticularOrderDeliveryInDetail");
                Params.put("appId", Global.appId);
                Params.put("pageId", Global.pageIdentifire);
                Params.put("orderId", Global.notification_orderId);
                Params.put("lang", Global.lang);

            } catch (Exception ex) {
                Log.e("getParticular", ex.toString());
            }
            System.out.println("deliveryboyDeliveredOrder : " + Params.toString());
            Global.makeHTTPRequest(Global.DURL, Params, getActivity(), c);
        }

        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Answers the settings dialog started in onConnected. Only RESULT_OK on that request code
     * moves the camera; a refusal leaves it as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GoogleSettingsApi.REQUEST_CHECK_SETTINGS:
                final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startLocationUpdates();
                        break;

                }
                break;
        }
    }

    /**
     * Two seconds after each start, moves the camera if the shared client is already connected,
     * then asks the client to connect. The delay is longer than the one second onCreateView waits
     * before building the client, so on a fresh view the client usually exists by then.
     */
    @Override
    public void onStart() {
        super.onStart();

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (Global.mGoogleApiClient.isConnected()) {
                                        startLocationUpdates();
                                    }
                                    Global.mGoogleApiClient.connect();
                                }
                            }, 2000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
            }
        }.execute();
    }

    /**
     * Builds the client kept in Global, with location services and the Places geo data API, and
     * registers this fragment for its callbacks. connect starts the path to onConnected. Each call
     * replaces the client held in Global.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i("Building", "Building GoogleApiClient");
        Global.mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        Global.mGoogleApiClient.connect();
    }

    /**
     * Asks for updates every 30 seconds, no faster than every 15, at high accuracy. In this class
     * the request is used only for the settings check in onConnected.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(15000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    /**
     * Asks for fine location if it is missing, then reads the current position from Global.gps and
     * moves the camera to it. No stream of updates is registered here. A missing gps object,
     * position or map throws and is caught, which leaves the camera where it was.
     */
    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is used on both paths. The activity path reports to the activity,
            // and the fragment path reports to this fragment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }
        } else {
            System.out.println("location changes");
        }
        if (Global.gps != null) {
            Global.gps.getLocation();
        }
        try {
            LatLng latLng = new LatLng(Global.gps.getLocation().getLatitude(), Global.gps.getLocation().getLongitude());
            // With a route on the map, the camera only recentres, flat, at zoom 12, and keeps the
            // route's markers. Without one, it adds a plain marker and tilts the view to 80
            // degrees at zoom 12.
            if (isdrawPolyLine){
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                        .tilt(0)
                        .zoom(12)
                        .bearing(0)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            else {
                googleMap.addMarker(new MarkerOptions().position(latLng).title(""));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                        .tilt(80)
                        .zoom(12)
                        .bearing(0)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                System.out.println("==================startLocationUpdates HomeMapFragment=============");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the road route between two points in the background, then draws it with start and
     * end markers after raising the map's top margin to 400 px. The markers and line are added one
     * second after the fetch, and the loader is dismissed at that point. The camera fits both
     * points once the map reports that it has loaded.
     */
    private void drawPolyLine(final LatLng start, final LatLng end) {

        new AsyncTask<Void, String, String>() {
            StringBuilder s = new StringBuilder();
            PolylineOptions rectLine;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the fetch starts, so the rider cannot act while
                // the route loads.
                dialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // If this fails, rectLine stays null and the exception text is returned.
                    // onPostExecute still clears the map and draws no line.
                    rectLine = new GMapV2Direction().getDocument(start, end);
                } catch (Exception e) {
                    e.printStackTrace();
                    s.append(e.toString());
                }
                return s.toString();
            }

            @Override
            protected void onPostExecute(String str) {
                super.onPostExecute(str);
                try {
                    // The resets in the step callbacks set this margin back to 0.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                    params.setMargins(0, 400, 0, 0);
                    rl_map_lay.setLayoutParams(params);

                    googleMap.clear();

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    // A null point or a null map throws into the catch below, which only closes
                    // the loader.
                    builder.include(start);
                    builder.include(end);

                    // Leaves 300 px of padding around the two points.
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 300);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            googleMap.addMarker(new MarkerOptions().position(start).title("Start"));
                            googleMap.addMarker(new MarkerOptions().position(end).title("Destination"));
                            if (rectLine != null) {
                                googleMap.addPolyline(rectLine);
                            }
                            System.out.println("GoogleMap PolyLine : " + rectLine);
                            // From now on startLocationUpdates leaves these markers and this view
                            // in place.
                            isdrawPolyLine = true;
                            dialog.dismiss();
                            // newLatLngBounds with padding needs the map to have a size, so the
                            // camera move waits for the map-loaded callback.
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {

                                    try {
                                        googleMap.animateCamera(cu);

                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    }, 1000);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    dialog.dismiss();
                }

            }

        }.execute();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back from the dialer, closes the loader once, since a call button may have left it showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (user_called) {
            dialog.dismiss();
            user_called = false;
        }
    }
    /**
     * Sends the decline step and clears orderOnProcess before the reply comes. Both reply statuses
     * reset the screen to idle in the same way, clearing the map and the route margin. Only status
     * "1" also restores the home title.
     */
    private void btn_declineOrder() {
        orderOnProcess = false;
        dialog.show();
        Map<String, String> map = new HashMap<>();
        AppypieCallback c = new AppypieCallback<String>() {
            @Override
            public void success(String s) {
                if (s != null) {
                    try {
                        JSONObject jobj = new JSONObject(s);
                        dialog.dismiss();
                        if (jobj.optString("status").equals("1")) {

                            Global.customDialog(activity,jobj.optString("msg"));
                            googleMap.clear();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            rl_map_lay.setLayoutParams(params);
                            accept_rl.setVisibility(View.GONE);
                            available_rl.setVisibility(View.GONE);
                            pay_lay.setVisibility(View.GONE);
                            // available_rl is hidden a few lines up and shown again here, so the
                            // idle panel ends up visible.
                            available_rl.setVisibility(View.VISIBLE);
                            iamontheway.setVisibility(View.GONE);
                            googleMap.clear();
                            try{
                                ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dhome"));
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }


                        } else {

                            Global.customDialog(activity,jobj.optString("msg"));
                            googleMap.clear();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_map_lay.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            rl_map_lay.setLayoutParams(params);
                            accept_rl.setVisibility(View.GONE);
                            available_rl.setVisibility(View.GONE);
                            pay_lay.setVisibility(View.GONE);
                            available_rl.setVisibility(View.VISIBLE);
                            iamontheway.setVisibility(View.GONE);
                            googleMap.clear();


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialog.dismiss();
                        Global.customDialog(activity, Global.server_notres +" "+ e.getMessage());
                    }
                } else {
                    Global.customDialog(activity, Global.server_notres);
                }
            }

            @Override
            public void failure(String s) {
                dialog.dismiss();
                Global.customDialog(activity, Global.server_notres +" "+ s);
            }
        };

        try {
            // deviceType and deviceToken are sent here and in the accept step, but not in the
            // later steps.
            map.put("method", "deliveryboyDeclineOrder");
            map.put("deviceType", "android");
            map.put("deviceToken", Global.deviceToken);
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            map.put("deliveryBoyId", Global.deliveryBoyId);
            map.put("orderId",Global.notification_orderId);
            map.put("lat", Global.user_latitude);
            map.put("long", Global.user_longitude);
            map.put("lang", Global.lang);


        } catch (Exception ex) {
            Log.e("deliveryboy", ex.toString());
        }

        System.out.println("deliveryboyDeclineOrder : " + map.toString());
        Global.makeHTTPRequest(Global.DURL, map, getActivity(),c);
    }

}
