/*
 * Runs the delivery person's home screen. It colours and titles the toolbar from Global, and sends
 * the user to Splash when Global.map holds no profile data. It then builds a navigation drawer
 * with a profile header and six entries, each of which either swaps a fragment into content_frame
 * or starts logout, and it shows HomeMapFragment first. When an intent carries fromNotification
 * "1", in onCreate or onNewIntent, the map fragment is moved to the layout that matches
 * Global.orderStatus. State is shared through static Global fields, this class's static context
 * and homeFragmentOpened, and HomeMapFragment.orderOnProcess, which decides how the back key
 * behaves.
 */
package android.deliveryboy.com;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.deliveryboy.com.gcm.NotificationHelper;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.CircleImageViewBorder;
import android.deliveryboy.com.utils.Global;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {


    /**
     * Set to this activity in onCreate; the logout dialog builder and onNewIntent's fragment
     * lookup both go through it, so they depend on onCreate having run first.
     */
    public static Context context;

    /**
     * Icon resources in drawer order, matched by index with Items and mCount; all three arrays
     * must keep six entries in the same order, because the click handler acts on the fixed
     * positions 0 to 5.
     */
    int[] mIcons = new int[]{R.drawable.image, R.drawable.image3, R.drawable.image4, R.drawable.image6, R.drawable.profile, R.drawable.image8};
    String[] Items;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private SimpleAdapter mAdapter;
    private List<HashMap<String, String>> mList;
    /**
     * The keys text, image and COUNT name the fields in each drawer row map and are the same keys
     * that SimpleAdapter reads through its from array.
     */
    private final String text = "text";
    private final String image = "image";
    private final String COUNT = "count";
    /**
     * One badge string per drawer row; each is empty, so the count view in every row shows no
     * text.
     */
    String[] mCount = new String[]{"", "", "", "", "", ""};
    private CharSequence mTitle;
    Toolbar toolbar;
    AQuery aQuery;
    /**
     * Static flag set true when drawer entry 0 reloads the map, and false when entries 1 to 4 open
     * another screen; onCreate does not reset it.
     */
    public static Boolean homeFragmentOpened = false;
    /**
     * Armed by the first back press and cleared by a Handler three seconds later, so a second
     * press within that window always leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        initNotificationChannel();
        // setStatusBarColor exists only from Lollipop; the window must also be flagged to draw
        // system bar backgrounds, or the colour is not applied. The status bar gets the toolbar
        // colour darkened by the 0.7 factor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            Window window = getWindow();
            window.setStatusBarColor(Global.darker(Global.ToolbarBGColor, 0.7f));

        }
        context = HomeActivity.this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Both views are looked up inside the toolbar; any failure here, such as a missing
        // language setting, is only logged, so the screen still opens.
        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("Dd_Home_Title"));
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.setBackgroundColor(Global.ToolbarBGColor);
        // The toolbar's navigation icon closes the activity; opening the drawer is done by the
        // toggle installed later.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty Global.map means no logged-in profile data, so control goes to Splash and
        // returns before any drawer or fragment setup; only context and the toolbar have been set
        // by then.
        if (Global.map.size() == 0) {
            Intent i = new Intent(HomeActivity.this, Splash.class);
            startActivity(i);
            finish();
            return;
        }

        mTitle = getTitle();

        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final TextView tv = (TextView) findViewById(R.id.title);
        final TextView mobile = (TextView) findViewById(R.id.mobile);
        if (Global.map.containsKey("firstName")) {
            // The full name is shown only if "first last" is shorter than 15 characters: for
            // example, "Ann Lee" (7) is shown whole, while "Alexander Montgomery" (20) falls back
            // to "Alexander".
            if ((Global.map.get("firstName") + " " + Global.map.get("lastName")).length() < 15) {
                tv.setText(Global.map.get("firstName") + " " + Global.map.get("lastName"));
            } else {
                tv.setText(Global.map.get("firstName"));
            }
        }
        if (Global.map.containsKey("phone"))
            mobile.setText("( " + Global.map.get("phone") + " )");

        aQuery = new AQuery(HomeActivity.this);

        final CircleImageViewBorder rl = (CircleImageViewBorder) findViewById(R.id.profile_pic);
        final ProgressBar img_pb = (ProgressBar) findViewById(R.id.img_pb);
        // The spinner stays visible until a bitmap arrives or the profile has no picture URL.
        img_pb.setVisibility(View.VISIBLE);

        try {
            // If the profilePic key is absent, get returns null and length() throws; the catch
            // below absorbs this and the spinner stays shown.
            if (Global.map.get("profilePic").length() > 0) {
                // The URL's "http:" is rewritten to "https:" before loading; the callback runs
                // with a null bitmap when loading fails, and then leaves the image and spinner
                // unchanged.
                aQuery.ajax(Global.map.get("profilePic").replace("http:", "https:"), Bitmap.class, 0l, new AjaxCallback<Bitmap>() {
                    @Override
                    public void callback(String url, Bitmap object, AjaxStatus status) {
                        super.callback(url, object, status);
                        if (object != null) {
                            // The picture is forced to 300 by 300 pixels without filtering,
                            // whatever its aspect ratio.
                            Bitmap mb = Bitmap.createScaledBitmap(object, 300, 300, false);
                            Drawable dr = new BitmapDrawable(mb);
                            rl.setImageBitmap(mb);
                            img_pb.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                img_pb.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Tapping the header picture closes the drawer and shows Profile. An existing fragment
        // tagged "Profile" is reused rather than recreated, and the change is pushed on the back
        // stack so back returns to the previous screen.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawers();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                Fragment fragment = getSupportFragmentManager().findFragmentByTag("Profile");
                if (fragment == null) {
                    transaction.add(R.id.content_frame, new Profile(), "Profile");
                } else {
                    transaction.replace(R.id.content_frame, fragment, "Profile");
                }
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        try {
            // The six labels come from Global.languageSetting; their order sets both the icon
            // index and the click position handled below, so reordering here changes which screen
            // each row opens.
            Items = new String[]{Global.languageSetting.optString("Dd_Home_Title"), Global.languageSetting.optString("currenct_delivery_foodcourt"), Global.languageSetting.optString("delivery_history_foodcourt"), Global.languageSetting.optString("contact_admin_foodcourt"), Global.languageSetting.optString("dir_profile"), Global.languageSetting.optString("forum_logout")};

            mList = new ArrayList<HashMap<String, String>>();

            // Each row becomes a map of label, badge and icon id; the loop bound is Items.length,
            // which equals the lengths of mIcons and mCount.
            for (int i = 0; i < Items.length; i++) {
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put(text, Items[i]);
                hm.put(COUNT, mCount[i]);
                // The drawable id is stored as a string, which SimpleAdapter turns back into an
                // image resource for an ImageView.
                hm.put(image, Integer.toString(mIcons[i]));
                mList.add(hm);
            }

            String[] from = {image, text, COUNT};
            int[] to = {R.id.image, R.id.text, R.id.count};

            // If anything in this block throws, mAdapter stays null and the drawer list below gets
            // no rows.
            mAdapter = new SimpleAdapter(HomeActivity.this, mList, R.layout.drawers_layout, from, to);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both drawer callbacks invalidate the options menu. On open, the keyboard is hidden and
        // the header picture, name and phone are reloaded from Global.map, so edits made elsewhere
        // show the next time the drawer opens. Errors in that refresh are ignored.
        mDrawerToggle = new ActionBarDrawerToggle(HomeActivity.this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View view) {
                supportInvalidateOptionsMenu();
                Global.hideKeyBoard(findViewById(android.R.id.content), HomeActivity.this);

                try {
                    if (Global.map.get("profilePic").length() > 0) {
                        aQuery.ajax(Global.map.get("profilePic").replace("http:", "https:"), Bitmap.class, 0l, new AjaxCallback<Bitmap>() {
                            @Override
                            public void callback(String url, Bitmap object, AjaxStatus status) {
                                super.callback(url, object, status);
                                if (object != null) {
                                    Bitmap mb = Bitmap.createScaledBitmap(object, 300, 300, false);
                                    Drawable dr = new BitmapDrawable(mb);
                                    rl.setImageBitmap(mb);
                                }
                            }
                        });
                    } else {
                        img_pb.setVisibility(View.GONE);
                    }

                    if (Global.map.containsKey("firstName")) {
                        if ((Global.map.get("firstName") + " " + Global.map.get("lastName")).length() < 15) {
                            tv.setText(Global.map.get("firstName") + " " + Global.map.get("lastName"));
                        } else {
                            tv.setText(Global.map.get("firstName"));
                        }
                    }
                    if (Global.map.containsKey("phone"))
                        mobile.setText("( " + Global.map.get("phone") + " )");
                } catch (Exception e) {

                }
            }
        };

        // The toggle must be registered as a drawer listener for its open and close callbacks to
        // fire; syncState then draws the hamburger icon to match the drawer's current state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.syncState();

        mDrawerList.setAdapter(mAdapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 replaces content_frame with a fresh HomeMapFragment and adds nothing
                // to the back stack. Positions 1 to 4 reuse a fragment found by tag, or add a new
                // one, and push the change on the back stack.
                if (position == 0) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, new HomeMapFragment(), "HomeMapFragment");
                    transaction.commit();
                    homeFragmentOpened = true;
                } else {
                    if (position == 1) {
                        FragmentTransaction transaction5 = getSupportFragmentManager().beginTransaction();
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("CurrentDeliveries");
                        // With no fragment under this tag, add places the new one in
                        // content_frame; otherwise the found instance is passed to replace, so its
                        // state is kept.
                        if (fragment == null) {
                            transaction5.add(R.id.content_frame, new CurrentDeliveries(), "CurrentDeliveries");
                        } else {
                            transaction5.replace(R.id.content_frame, fragment, "CurrentDeliveries");
                        }
                        transaction5.addToBackStack(null);
                        transaction5.commit();
                        homeFragmentOpened = false;
                    }
                    if (position == 2) {
                        FragmentTransaction transaction5 = getSupportFragmentManager().beginTransaction();

                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("DeliveryHistory");
                        if (fragment == null) {
                            transaction5.add(R.id.content_frame, new DeliveryHistory(), "DeliveryHistory");
                        } else {
                            transaction5.replace(R.id.content_frame, fragment, "DeliveryHistory");
                        }
                        transaction5.addToBackStack(null);
                        transaction5.commit();
                        homeFragmentOpened = false;
                    }
                    if (position == 3) {
                        FragmentTransaction transaction5 = getSupportFragmentManager().beginTransaction();
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ContactAdmin");
                        if (fragment == null) {
                            transaction5.add(R.id.content_frame, new ContactAdmin(), "ContactAdmin");
                        } else {
                            transaction5.replace(R.id.content_frame, fragment, "ContactAdmin");
                        }
                        transaction5.addToBackStack(null);
                        transaction5.commit();
                        homeFragmentOpened = false;
                    }
                    if (position == 4) {
                        FragmentTransaction transaction5 = getSupportFragmentManager().beginTransaction();

                        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Profile");
                        if (fragment == null) {
                            transaction5.add(R.id.content_frame, new Profile(), "Profile");
                        } else {
                            transaction5.replace(R.id.content_frame, fragment, "Profile");
                        }
                        transaction5.addToBackStack(null);
                        transaction5.commit();
                        homeFragmentOpened = false;
                    }
                    // Position 5 asks for confirmation in a dialog that cannot be dismissed by
                    // tapping outside or pressing back. Only the positive button sends the logout
                    // request; the negative button just cancels.
                    if (position == 5) {

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setMessage(Global.languageSetting.optString("sure_logout_foodcourt")).setCancelable(false).setPositiveButton(Global.languageSetting.optString("Yes"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    Global.hideKeyBoard(findViewById(android.R.id.content), HomeActivity.this);
                                    AppypieCallback callback = new AppypieCallback<String>() {
                                        @Override
                                        public void success(String response) {

                                            try {
                                                // On a successful logout, the "MY_PREFS_NAME" store
                                                // and the default shared preferences are both
                                                // cleared, and Global is reset. The activity then
                                                // finishes and opens Login, so no cached session
                                                // survives.
                                                SharedPreferences prefs = getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
                                                prefs.edit().clear().apply();
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                                editor.clear().commit();
                                                Global.clearAll();
                                                finish();
                                                Intent ij = new Intent(HomeActivity.this, Login.class);
                                                startActivity(ij);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void failure(String error) {
                                            // A failed request shows Global.server_notres followed
                                            // by the error, and keeps the user logged in.
                                            Global.customDialog(HomeActivity.this, Global.server_notres + error);
                                        }
                                    };

                                    // The request names the deliveryBoyLogout method and sends the
                                    // app, page and delivery person ids, the last known latitude
                                    // and longitude, and the language, all read from Global at the
                                    // moment Yes is pressed.
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("method", "deliveryBoyLogout");
                                    params.put("appId", Global.appId);
                                    params.put("pageId", Global.pageIdentifire);
                                    params.put("deliveryBoyId", Global.deliveryBoyId);
                                    params.put("lat", Global.user_latitude);
                                    params.put("long", Global.user_longitude);
                                    params.put("lang", Global.lang);

                                    Global.makeHTTPRequest(Global.DURL, params, HomeActivity.this, callback);
                                }
                            }).setNegativeButton(Global.languageSetting.optString("Cancel_hyp"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception e) {
                        }
                    }
                }
                // The drawer sits on the right when the default locale is written right to left,
                // so it is closed by that edge there and by START elsewhere.
                if (TextUtilsCompat.getLayoutDirectionFromLocale(Global.localGetDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.closeDrawer(GravityCompat.START);

                }
            }
        });


        // The map is the first screen and is put on the back stack, so every launch starts from
        // HomeMapFragment.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, new HomeMapFragment(), "HomeMapFragment");
        transaction.addToBackStack(null);
        transaction.commit();

        // The launching intent must carry extras holding a fromNotification string, because
        // getExtras() returns null otherwise. With "1", a second fresh HomeMapFragment replaces
        // the first without a back-stack entry.
        if(getIntent().getExtras().getString("fromNotification").equals("1")){
            final HomeMapFragment fragment = new HomeMapFragment();
            FragmentTransaction transaction3 = getSupportFragmentManager().beginTransaction();
            transaction3.replace(R.id.content_frame, fragment, "HomeMapFragment");
            transaction3.commit();

            // commit() runs asynchronously, so the 200 ms delay lets the transaction finish before
            // methods are called on the fragment. Order status "1" or "2" shows the first
            // notification data, "3" and "4" the two on-the-way layouts, and "5" the payment
            // layout; any other value changes nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(Global.orderStatus.equals("1") || Global.orderStatus.equals("2"))
                    {
                        fragment.firstNotificationData();
                    }
                    else if(Global.orderStatus.equals("3"))
                    {
                        fragment.iamonthewayLay();

                    }else if(Global.orderStatus.equals("4"))
                    {
                        fragment.iamonthewaytodropLay();
                    }else if(Global.orderStatus.equals("5"))
                    {
                        fragment.paymentLayout();
                    }
                }
            },200);
        }

    }

    /**
     * Calling the superclass lets FragmentActivity route the result on to the fragment that
     * started the request.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passed to the superclass, which forwards permission results to the fragments that asked for
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(HomeActivity.this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home item opens the drawer from the start edge; every other item gets the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume");
    }

    @Override
    public void onBackPressed() {

        // If the flag is armed, the back key is handled normally and the activity finishes.
        // Otherwise the activity finishes straight away unless HomeMapFragment.orderOnProcess is
        // true. For example, during an order the first press only arms the flag, and a second
        // press within 3000 ms exits.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            finish();
            return;
        }else {
            System.out.println("onBackPressed");
            if(!HomeMapFragment.orderOnProcess) {
                finish();
            }
        }

        this.doubleBackToExitPressedOnce = true;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // orderOnProcess is static, so it is cleared here; otherwise a later instance of this
        // screen would keep blocking the first back press.
        HomeMapFragment.orderOnProcess = false;

    }

    /**
     * The NotificationHelper is built with this activity and not kept, so any effect comes from
     * its constructor, which runs before the rest of onCreate.
     */
    private void initNotificationChannel() {
        NotificationHelper helper = new NotificationHelper(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This is used when the activity already exists and gets a new intent. As in onCreate, the
        // intent must carry extras with a fromNotification string.
        if(intent.getExtras().getString("fromNotification").equals("1")) {
            // This reuses the HomeMapFragment in content_frame, so its state is kept; any other
            // screen there gives way to a new HomeMapFragment, as in onCreate.
            Fragment current = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
            final HomeMapFragment fragment = current instanceof HomeMapFragment ? (HomeMapFragment) current : new HomeMapFragment();

            // Unlike the notification path in onCreate, this replacement is added to the back
            // stack.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment, "HomeMapFragment");
            transaction.addToBackStack(null);
            transaction.commit();

            // The same 200 ms delay and order-status dispatch as in onCreate, applied to the
            // reused or new map fragment once the transaction has run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Global.orderStatus.equals("1") || Global.orderStatus.equals("2")) {
                        fragment.firstNotificationData();
                    } else if (Global.orderStatus.equals("3")) {
                        fragment.iamonthewayLay();

                    } else if (Global.orderStatus.equals("4")) {
                        fragment.iamonthewaytodropLay();
                    } else if (Global.orderStatus.equals("5")) {
                        fragment.paymentLayout();
                    }
                }
            }, 200);
        }else{
            intent.getExtras().containsKey("orderStatus");
            System.out.print("sdfsdf");
        }
    }

}
