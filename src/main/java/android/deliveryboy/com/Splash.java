/*
 * Runs the launch screen: after a fixed delay it checks connectivity and the location permission,
 * then loads the app manifest, fetches page settings and either signs the saved delivery account
 * in again or opens the login screen. Control moves through a chain of asynchronous steps,
 * sendParam to UpdateJSON to makeHTTPReq to an optional login request, and each step is started
 * from the success callback of the one before. Almost every result is written into static fields
 * of Global, which later steps and other screens read, so the order matters: makeHTTPReq reads
 * Global.jsonObject and Global.pageIdentifire, which UpdateJSON sets. The progress dialog shown in
 * onCreate stays up until one of the end paths dismisses it. sendParam can be reached from
 * onStart, from the timer or from the permission result, and the sent field lets only the first
 * call through.
 */
package android.deliveryboy.com;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.GPSTracker;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.deliveryboy.com.utils.OkHttpRequestClient;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * that carry any other code are not acted on.
     */
    static int PERMISSIONS_MAIN_ACCESS = 4548;
    ImageView splash;
    ProgressDialog dialog;
    /**
     * Delay in milliseconds before the connectivity and permission check runs, so 4000 keeps the
     * splash image on screen for four seconds.
     */
    private int SPLASH_TIME_OUT = 4000;
    Context context;
    Uri.Builder builder;
    Random rand;
    Typeface type;
    /**
     * Set only by startInstalledAppDetailsActivity; while it is true, onStart asks for the
     * location permission again instead of going on to sendParam.
     */
    public Boolean flag = false;
    /**
     * Static, so the last login intent stays referenced by the class after this activity finishes.
     */
    private static Intent loginIntent;
    /**
     * Request parameters for the getPages call; makeHTTPReq writes the same three keys each time,
     * so a repeat call overwrites them rather than adding new ones.
     */
    Map<String, String> object = new HashMap<String, String>();
    String response = "";
    /**
     * Guard for sendParam: false until the first call, then true for the life of this activity
     * instance.
     */
    private boolean sent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_lay);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        context = this;
        splash = (ImageView) findViewById(R.id.splash);

        splash.setBackgroundResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A failure to show the dialog is swallowed, so the timer below is still posted.
        try {
            dialog = new ProgressDialog(Splash.this);
            dialog.setCancelable(false);
            dialog.setMessage(Global.loader_msg);
            dialog.show();
        } catch (Exception e) {
        }
        // Handler() binds to the looper of the calling thread, which in onCreate is the UI thread,
        // so the check below runs on the main thread after SPLASH_TIME_OUT.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // With the permission granted before, onStart has gone on already and may have
                // left this screen.
                if (isFinishing()) {
                    return;
                }

                // With no connection the user only gets a message, and its OK button closes the
                // screen, so the launch chain never starts.
                if (!InternetConnection.isInternetOn(Splash.this)) {

                    //Show Message
                    AlertDialog.Builder alert_d = new AlertDialog.Builder(
                            Splash.this);
                    alert_d.setTitle(Global.app_name);
                    alert_d.setMessage(Global.server_notres);
                    alert_d.setPositiveButton(Global.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            });

                    alert_d.show();

                } else

                {
                    // Runtime permissions exist from API 23; on 22 and below the permission is
                    // granted at install, so sendParam is called directly.
                    if (Build.VERSION.SDK_INT > 22) {
                        if (ActivityCompat.checkSelfPermission(Splash.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Fine and coarse location are requested together, and the answer
                            // comes back in onRequestPermissionsResult under
                            // PERMISSIONS_MAIN_ACCESS.
                            ActivityCompat.requestPermissions(Splash.this, new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSIONS_MAIN_ACCESS);
                        } else {
                            sendParam();
                        }
                    } else {
                        sendParam();
                    }
                }

            }
        }, SPLASH_TIME_OUT);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // On a full grant the chain starts; otherwise the user is pointed toward the settings
        // screen.
        if (requestCode == PERMISSIONS_MAIN_ACCESS) {
            if (hasAllPermissionsGranted(grantResults)) {
                sendParam();
            } else {

                // If fine location is still missing, askPermission explains this and links to the
                // app settings. Coming back from that page triggers onStart, which calls sendParam
                // once the permission is present.
                if (Build.VERSION.SDK_INT > 22) {
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        try {
                            askPermission();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("inner else");
                    }
                } else {
                    System.out.println("else");
                }
            }
        } else {
            if (Build.VERSION.SDK_INT > 22) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    /**
     * Shows a dialog whose message comes from languageSetting.permission_required_msg in the
     * bundled manifest asset; if that lookup fails, the dialog has a title but no message. Its OK
     * button opens this app's system details page, where the permission can be turned on, and the
     * splash stays open behind it.
     */
    public void askPermission() {
        try {
            AlertDialog alert = new AlertDialog.Builder(Splash.this).create();

            alert.setTitle("Need permission !");

            try {
                JSONObject languageSetting = new JSONObject(Global.getJSONFromAsset(Splash.this, "www/manifest.json")).getJSONObject("languageSetting");
                alert.setMessage(languageSetting.getString("permission_required_msg"));

            } catch (Exception e) {

            }
            try {
                alert.setIcon(R.drawable.fail);
            } catch (Exception e) {

            }

            alert.setButton(Global.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                }
            });

            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's system details page with the new-task and clear-top flags, but only when
     * some activity resolves the intent. flag is set to true even when nothing was started, so
     * onStart then asks for the permission again.
     */
    public void startInstalledAppDetailsActivity(final Activity context) {
        if (context == null) {
            return;
        }

        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (i.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(i);
        }
        flag = true;
    }


    /**
     * Returns false as soon as one entry is PERMISSION_DENIED and true otherwise, which includes
     * an empty array. Example: {GRANTED, DENIED} gives false, and {} gives true.
     */
    public boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends getPages to the reseller service. On a normal reply it fills Global with language
     * strings, colours and settings, then chooses between auto-login and the login screen.
     */
    public void makeHTTPReq() {
        try {
            // appId and pageIdentifire must already have been set by UpdateJSON; otherwise the
            // request goes out with their earlier values.
            object.put("method", "getPages");
            object.put("appId", Global.appId);
            object.put("pageIdentifire", Global.pageIdentifire);
        } catch (Exception e) {
            Log.e("UpdateJSON ", e.toString());
        }

        AppypieCallback appypieCallback = new AppypieCallback<String>() {

            @Override
            public void success(String object) {
                try {
                    JSONObject profileInfo = new JSONObject(object);
                    // The reply carries a status key only when the server reports a problem. A
                    // failure status shows its msg, any other status shows the raw body, and
                    // either way the launch stops here with the dialog closed.
                    if (profileInfo.has("status")) {
                        dialog.dismiss();
                        if (profileInfo.get("status").equals("failure")) {
                            Global.customDialog(context, profileInfo.getString("msg"));
                        } else {
                            System.out.println();
                            Global.customDialog(context, "uneven server response else \n" + object);
                        }
                    } else {

                        try {

                            // Each top-level value is stored as a string in Global.splash_map, so
                            // nested objects such as languageSetting and styleAndNavigation are
                            // parsed again from that text just below.
                            JSONObject obj = new JSONObject(object);
                            Iterator<?> keys = obj.keys();

                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = obj.optString(key);
                                Global.splash_map.put(key, value);
                            }
                            System.out.println("splash_map.toString() : " + Global.splash_map.toString());
                            Global.languageSetting = new JSONObject(Global.splash_map.get("languageSetting"));

                            Global.styleAndNavigation = new JSONObject(Global.splash_map.get("styleAndNavigation"));

                            // Global.jsonObject is the manifest that UpdateJSON loaded, so this
                            // code depends on UpdateJSON having run first, and appData must exist
                            // or getJSONObject throws.
                            Global.app_name = Global.jsonObject.getJSONObject("appData").optString("appName");
                            Global.lang = Global.jsonObject.getJSONObject("appData").optString("lang");
                            Global.server_notres = Global.languageSetting.optString("Internet_Connectivity_Is_Not_Available");
                            Global.OK = Global.languageSetting.optString("ok_mcom");
                            Global.register_foodcourt = Global.languageSetting.optString("register_foodcourt");
                            Global.f_pass = Global.languageSetting.optString("forgot_password_food");
                            Global.Dd_Order_Detail = Global.languageSetting.optString("Dd_Order_Detail");
                            Global.loader_msg = Global.languageSetting.optString("loader");
                            // getString throws JSONException when googlePlacesApiKey is absent,
                            // which lands in the catch below and stops the launch with the server
                            // message. The optString with a fallback on the next line instead
                            // keeps the existing directionsUrl.
                            Global.mapkey = Global.jsonObject.getString("googlePlacesApiKey");
                            Global.directionsUrl = Global.jsonObject.optString("directionsUrl", Global.directionsUrl);

                            // A bad header background colour is only printed, and ToolbarBGColor
                            // keeps its earlier value.
                            try {
                                Global.ToolbarBGColor = Global.getObjColor(
                                        new JSONObject(Global.jsonObject.optString("appData")).
                                                optString("headerBarBackgroundColor"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {

                                // The distance unit is lowercased, so KM becomes km; any failure
                                // keeps the previous value of Global.units.
                                Global.units = new JSONObject(Global.splash_map.get("generalSetting")).getString("distanceunit").toLowerCase();
                            } catch (Exception e) {
                            }

                            // Color.parseColor throws IllegalArgumentException for an empty or
                            // malformed string. That is not a JSONException, so it skips the inner
                            // catch and reaches the outer one, which shows the same server
                            // message.
                            Global.ToolbartextColor =
                                    Color.parseColor((new JSONObject(Global.jsonObject.optString("appData")).optString("headerBarTextColor")));


                            Global.ToolbarIconcolor =
                                    Color.parseColor((new JSONObject(Global.jsonObject.optString("appData")).optString("headerBarIconColor")));

                            Global.ToolbartextColor =
                                    Color.parseColor((new JSONObject(Global.jsonObject.optString("appData")).optString("headerBarTextColor")));

                            Global.ToolbarBackNavIcon =
                                    new JSONObject(Global.jsonObject.optString("appData")).optString("headerBackNav");

                            // The button array holds colour strings by position: index 2 is the
                            // background and index 3 the text colour. In secondaryButton, index 0
                            // is the background and index 1 the text colour. An array too short
                            // gives an empty string, and parseColor then throws.
                            Global.firstBtnBgColorTextcolor = Color.parseColor((new JSONArray(new JSONObject(Global.splash_map.get("styleAndNavigation")).optString("button")).optString(3)));
                            Global.firstBtnBgColor = Color.parseColor((new JSONArray(new JSONObject(Global.splash_map.get("styleAndNavigation")).optString("button")).optString(2)));

                            Global.secondBtnBgColor = Color.parseColor((new JSONArray(new JSONObject(Global.splash_map.get("styleAndNavigation")).optString("secondaryButton")).optString(0)));
                            Global.secondBtnBgColorTextcolor = Color.parseColor((new JSONArray(new JSONObject(Global.splash_map.get("styleAndNavigation")).optString("secondaryButton")).optString(1)));

                            SharedPreferences prefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);

                            // A non-empty saved email means an earlier sign-in, so a fresh login
                            // call is made; otherwise the login screen opens.
                            if (!prefs.getString("email", "").equals("")) {


                                final String email = prefs.getString("email", "");
                                final String pass = prefs.getString("pass", "");
                                Map<String, String> map = new HashMap<String, String>();
                                // The login request goes to Global.DURL, which sendParam derived
                                // from the bundled manifest, and carries the coordinates currently
                                // held in Global.
                                map.put("method", "deliveryBoyLogin");
                                map.put("appId", Global.appId);
                                map.put("pageId", Global.pageIdentifire);
                                map.put("lat", Global.user_latitude);
                                map.put("long", Global.user_longitude);
                                map.put("email", email);
                                map.put("password", pass);
                                map.put("deviceType", "android");
                                map.put("deviceToken", Global.getRegistrationId(Splash.this));
                                map.put("deviceName", Global.getDeviceName());
                                map.put("deviceId", Settings.Secure.getString(Splash.this.getContentResolver(),
                                        Settings.Secure.ANDROID_ID));
                                map.put("lang", Global.lang);
                                map.put("checkLogin", "1");
                                AppypieCallback appypieCallback = new AppypieCallback<String>() {

                                    @Override
                                    public void success(String object) {
                                        JSONObject topJsonObj;
                                        String isloginCheck;
                                        try {
                                            // If the body cannot be parsed, the dialog is closed
                                            // and the server message is shown, with no navigation.
                                            topJsonObj = new JSONObject(object);
                                            isloginCheck = topJsonObj.optString("status");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            dialog.dismiss();
                                            Global.customDialog(context, Global.server_notres + " ");
                                            return;
                                        }
                                        try {
                                            // Status 1 is the only success value. The data fields
                                            // are copied as strings into Global.map, the same
                                            // credentials are stored again, and the home screen
                                            // opens with fromNotification set to 0.
                                            if (isloginCheck.equals("1")) {
                                                JSONObject jsonObject = topJsonObj.getJSONObject("data");

                                                Iterator<?> keys = jsonObject.keys();

                                                while (keys.hasNext()) {
                                                    String key = (String) keys.next();
                                                    String value = jsonObject.optString(key);
                                                    Global.map.put(key, value);
                                                }
                                                SharedPreferences prefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("email", email);
                                                editor.putString("pass", pass);
                                                editor.apply();
                                                dialog.dismiss();
                                                System.out.println(
                                                        "MAP" + Global.map);


                                                // Read from the map filled just above; it is null if
                                                // data had no deliveryBoyId key.
                                                Global.deliveryBoyId = Global.map.get("deliveryBoyId");


                                                Intent intent = new Intent(Splash.this, HomeActivity.class);
                                                intent.putExtra("fromNotification", "0");
                                                startActivity(intent);
                                                finish();

                                            } else {

                                                 // Any other status wipes both preference stores and
                                                 // Global's state before sending the user to login,
                                                 // so the saved email will not trigger this
                                                 // auto-login on the next launch. apply writes in the
                                                 // background, while commit waits for the write.
                                                 getSharedPreferences("MY_PREFS_NAME", Activity.MODE_PRIVATE).edit().clear().apply();
                                                 PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
                                                 Global.clearAll();
                                                dialog.dismiss();
                                                startActivity(new Intent(Splash.this, Login.class));
                                                finish();
                                            }
                                        } catch (Exception e) {
                                            try {
                                                e.printStackTrace();
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }

                                    }

                                    @Override
                                    public void failure(String object) {
                                        // A network-level failure of the login call closes the
                                        // dialog and shows the no-internet alert.
                                        dialog.dismiss();
                                        Global.showAlertDialogNoInternet(context);
                                    }
                                };
                                Global.makeHTTPRequest(Global.DURL, map, Splash.this, appypieCallback);

                            } else {
                                // With no saved account the user goes straight to login. The cast
                                // holds because onCreate set context to this activity.
                                dialog.dismiss();
                                loginIntent = new Intent(context, Login.class);
                                context.startActivity(loginIntent);
                                ((Activity) context).finish();
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                            dialog.dismiss();
                            Global.customDialog(context, Global.server_notres + " ");
                        }

                    }
                } catch (Exception e) {
                    dialog.dismiss();
                    Global.customDialog(context, Global.server_notres + " ");
                }

            }

            @Override
            public void failure(String object) {
                // Failure of getPages: the body is kept in response, the dialog is closed and the
                // no-internet alert is shown.
                response = object;
                dialog.dismiss();
                Global.showAlertDialogNoInternet(context);

            }

        };

        try {
            JSONObject jsonObject = new JSONObject(Global.getJSONFromAsset(Splash.this, "www/manifest.json"));
            // The getPages endpoint is the reseller field of the bundled asset with
            // /webservices/Page.php appended, not a value from the downloaded manifest. Only
            // JSONException is caught here.
            Global.makeHTTPRequest(jsonObject.getJSONObject("appData").optString("reseller") + "/webservices/Page.php", object, Splash.this, appypieCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void sendParam() {
        // onStart and the timer both come here when the permission was granted before: go on once.
        if (sent) {
            return;
        }
        sent = true;
        // The location permission is granted from here on: follow the device's position.
        if (Global.gps == null) {
            // Created once per process and given the application context rather than this
            // activity.
            Global.gps = new GPSTracker(getApplicationContext());
        }
        try {
            String currentTime = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
            System.out.println("==================Start Time " + currentTime + "==================");

            // The service URLs always come from the manifest bundled in assets, never from the
            // cached copy.
            JSONObject jsonObject = new JSONObject(Global.getJSONFromAsset(Splash.this, "www/manifest.json"));
            Global.URL = jsonObject.getJSONObject("appData").optString("webserviceUrl");
            // Every /v2/ is removed before the delivery script is appended. For example, x/api/v2/
            // becomes x/api and then x/api/Demanddelivery.php.
            Global.DURL = Global.URL.replace("/v2/", "") + "/Demanddelivery.php";

            // Any exception above is printed and the chain does not start.
            UpdateJSON(Global.URL, Splash.this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the manifest on a background thread, from the cached copy or else from assets, then
     * asks the server for a newer one with getApp. The response handler caches the new manifest,
     * picks the page identifier for the delivery page and calls makeHTTPReq.
     */
    public void UpdateJSON(String webserviceUrl, Context context) {

        final String url = webserviceUrl + "Manifast.php";
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                String jsonStr = "";
                try {
                    // The cached manifest is files/files/manifast.json under the app's private
                    // data directory, and the success handler below writes it after a getApp
                    // reply.
                    File fileName = new File("/data/data/" + context.getPackageName() + "/files/files/", "manifast.json");
                    if (!fileName.exists()) {
                        if (!fileName.exists()) {
                            Log.i("HomeActivity", "Reading json from assest");
                            jsonStr = Global.getJSONFromAsset(context, "www/manifest.json");
                        } else {
                            Log.i("HomeActivity", "Reading json from document directory");
                            try {
                                FileInputStream stream = new FileInputStream(fileName);
                                jsonStr = IOUtils.toString(stream, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                                jsonStr = "";
                            }
                        }
                    } else {
                        try {
                            FileInputStream stream = new FileInputStream(fileName);
                            jsonStr = IOUtils.toString(stream, "UTF-8");
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            jsonStr = "";
                        }
                    }

                    // Global.jsonObject is set here before the request, so getApp reports the
                    // appId and version of whichever copy was loaded.
                    Global.jsonObject = new JSONObject(jsonStr);
                    JSONObject appData = Global.jsonObject.getJSONObject("appData");
                    String plan = appData.optString("plan");
                    Global.appId = appData != null && appData.has("appId") && appData.optString("appId") != null ? appData.optString("appId").trim() : "";
                    Global.prevVersion = appData != null && appData.has("version") && appData.optString("version") != null ? appData.optString("version").trim() : "";
                } catch (Exception ex) {
                    try {
                        Log.i("HomeActivity", "Reading json from assest");
                        jsonStr = Global.getJSONFromAsset(context, "www/manifest.json");
                        Global.jsonObject = new JSONObject(jsonStr);
                        JSONObject appData = Global.jsonObject.getJSONObject("appData");
                        String plan = appData.optString("plan");
                        Global.appId = appData != null && appData.has("appId") && appData.optString("appId") != null ? appData.optString("appId").trim() : "";
                        Global.prevVersion = appData != null && appData.has("version") && appData.optString("version") != null ? appData.optString("version").trim() : "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // webserviceUrl is joined directly to the script name, so it must already end
                    // with a separator.
                    String url = webserviceUrl + "Manifast.php";
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("method", "getApp");
                    map.put("appId", Global.jsonObject.getJSONObject("appData").optString("appId"));
                    map.put("prevVersion", Global.jsonObject.getJSONObject("appData").optString("version"));
                    // The callback is a field of this anonymous task, set up when the task is
                    // constructed, so it already exists when doInBackground reaches this call.
                    OkHttpRequestClient.apiHitAsJsonRequest(Splash.this, url, map, appypieCallback);
                } catch (Exception e) {
                    Global.customDialog(Splash.this, Global.server_notres + " " + e.getMessage());
                }
                // The returned value is not read; the result arrives through the callback.
                return "";
            }

            AppypieCallback<String> appypieCallback = new AppypieCallback<String>() {

                @Override
                public void success(String content) {
                    try {
                        Log.i("UpdateJSON ", content);
                        // A body of exactly null followed by a newline means no new manifest came
                        // back. In that case the cached file, or failing that the asset, is parsed
                        // instead.
                        if (!content.equalsIgnoreCase("null" + "\n")) {
                            JSONObject object = new JSONObject(content);
                            // On a failure status the asset text is read into content, but
                            // Global.jsonObject keeps the copy loaded in doInBackground.
                            if (object.optString("status").equals("failure")) {
                                 Log.i("HomeActivity", "Reading json from assest");
                                 content = Global.getJSONFromAsset(context, "www/manifest.json");
                             } else {
                                  // Otherwise the new manifest overwrites the cache file, creating
                                  // parent directories first. A write error is only logged, and
                                  // the new text is still parsed into Global.jsonObject.
                                  File fileName = new File("/data/data/" + context.getPackageName() +
                                        "/files/files/", "manifast.json");
                                try {
                                    if (!fileName.exists()) {
                                        fileName.getParentFile().mkdirs();
                                        fileName.createNewFile();
                                    }
                                    FileWriter fileWriter = new FileWriter(fileName.getAbsoluteFile());
                                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                    bufferedWriter.write(content);
                                    bufferedWriter.close();

                                } catch (IOException e) {
                                    Log.e("error", "file writting error " + e);
                               }
                                Global.jsonObject = new JSONObject(content);
                            }
                        } else {

                            File fileName = new File("/data/data/" + context.getPackageName() +
                                    "/files/files/", "manifast.json");
                            // An existing cached copy is preferred. A read error leaves an empty
                            // string, and parsing that throws into the outer catch.
                            if(fileName.exists()) {
                                try {
                                    FileInputStream stream = new FileInputStream(fileName);
                                     content = IOUtils.toString(stream, "UTF-8");
                                     stream.close();

                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                    content = "";
                                }
                            } else if (!fileName.exists()) {
                                Log.i("HomeActivity", "Reading json from assest");
                                content = Global.getJSONFromAsset(context, "www/manifest.json");
                            } else {
                                Log.i("HomeActivity", "Reading json from document directory");
                                try {
                                    FileInputStream stream = new FileInputStream(fileName);
                                    content = IOUtils.toString(stream, "UTF-8");
                                }
                                catch(Exception e) {

                                    e.printStackTrace();
                                    content = "";
                                }
                            }
                            Global.jsonObject = new JSONObject(content);

                        }


                        // Scans the home entries for a demanddelivery page, at top level or one
                        // level down inside a folder's folderPages, and keeps its
                        // pageIdentifierBecon. Later matches overwrite earlier ones: for home =
                        // [folder holding demanddelivery page X, demanddelivery page Y], the
                        // result is Y.
                        try {
                            JSONObject appData = Global.jsonObject.getJSONObject("appData");
                            Log.e("UpdateJSON ", "New Version :" + appData.optString("appId") + " : " + appData.optString("version"));
                            String plan = appData.optString("plan");
                            Global.appId = appData != null && appData.has("appId") && appData.optString("appId") != null ? appData.optString("appId").trim() : "";
                            Global.prevVersion = appData != null && appData.has("version") && appData.optString("version") != null ? appData.optString("version").trim() : "";
                            JSONArray homeArray = Global.jsonObject.getJSONArray("home");
                            for (int i = 0; i < homeArray.length(); i++) {
                                JSONObject screenObject = homeArray.getJSONObject(i);
                                String pageid = screenObject.optString("pageid");
                                if (pageid.equalsIgnoreCase("demanddelivery")) {
                                    Global.pageIdentifire = screenObject.optString("pageIdentifierBecon");
                                } else if (pageid.equalsIgnoreCase("folder")) {
                                    JSONArray folderPages = screenObject.getJSONArray("folderPages");
                                    for (int j = 0; j < folderPages.length(); j++) {
                                        JSONObject folderObject = folderPages.getJSONObject(j);
                                        if (folderObject.optString("pageid").equalsIgnoreCase("demanddelivery")) {
                                            Global.pageIdentifire = folderObject.optString("pageIdentifierBecon");
                                        }
                                    }
                                } else {
                                    Log.e("last else", "for pageid");
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            JSONObject appData = Global.jsonObject.getJSONObject("appData");
                            String plan = appData.optString("plan");
                            Global.appId = appData != null && appData.has("appId") && appData.optString("appId") != null ? appData.optString("appId").trim() : "";
                            Global.prevVersion = appData != null && appData.has("version") && appData.optString("version") != null ? appData.optString("version").trim() : "";
                            JSONArray homeArray = Global.jsonObject.getJSONArray("home");
                            for (int i = 0; i < homeArray.length(); i++) {
                                JSONObject screenObject = homeArray.getJSONObject(i);
                                String pageid = screenObject.optString("pageid");
                                if (pageid.equalsIgnoreCase("demanddelivery")) {
                                    Global.pageIdentifire = screenObject.optString("pageIdentifierBecon");
                                }

                            }
                        }

                        // makeHTTPReq is the next step of the chain and needs the appId and
                        // pageIdentifire set above.
                        Global.currencyFormat = Global.jsonObject.optString("currencyFormat");
                             makeHTTPReq();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any parse failure in the handler closes the dialog and shows the server
                        // message, and the chain stops.
                        dialog.dismiss();
                        Global.customDialog(context, Global.server_notres + " ");
                    }
                }


                @Override
                public void failure(String error) {
                    // A network failure of getApp closes the dialog and shows the no-internet
                    // alert.
                    dialog.dismiss();
                    Global.showAlertDialogNoInternet(context);
                }
            };


        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // flag is true only after startInstalledAppDetailsActivity ran; the permission is then
        // requested again if it is still missing.
        if (flag) {
            if (Build.VERSION.SDK_INT > 22) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSIONS_MAIN_ACCESS);
                } else {
                    Log.i("sendParam", "");
                }
            } else {
                Log.i("sendParam", "");
            }
        } else {
            // There is no API check here because below API 23 the permission counts as granted at
            // install. On a launch where the permission is already held, this starts the chain
            // before the timer fires, and the sent guard keeps the timer's later call from
            // repeating it. It also runs when the user returns from the settings page opened by
            // askPermission.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("sendParam", "");
                sendParam();
            }
        }


    }
}
