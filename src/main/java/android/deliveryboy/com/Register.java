/*
 * Collects a new driver's names, email, phone and password, checks the email and password, and
 * posts them to Global.DURL through Global.makeHTTPRequest along with device, push-token, position
 * and language fields. onCreate styles the screen from Global's colours and texts and binds the
 * button by name. Register() validates the form, shows a loader and sends the request. The
 * callback dismisses the loader and shows the server's msg; the reply's status decides the alert's
 * icon and whether OK closes the screen.
 */
package android.deliveryboy.com;

import android.app.ProgressDialog;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sign-up screen opened from Login's "create a new account" link. It sends "registerDeliveryBoy"
 * without a deliveryBoyId, which makes a new account, and closes back to Login once the driver
 * has read the server's confirmation.
 */
public class Register extends AppCompatActivity {

    /**
     * Built in onCreate; Register() reads every field through it.
     */
    AQuery aQuery;
    Toolbar toolbar;
    /**
     * Shown while the request runs; both callbacks dismiss it.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // setStatusBarColor exists from API 21, so older devices keep the theme's bar. The bar
        // colour is the toolbar colour with each channel at 70%.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Global.darker(Global.ToolbarBGColor, 0.7f));
        }
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.register_foodcourt);
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        toolbar.setBackgroundColor(Global.ToolbarBGColor);
        ImageView back = (ImageView) toolbar.findViewById(R.id.actionBarImage);
        back.setVisibility(View.VISIBLE);
        // Glide loads Global.ToolbarBackNavIcon as the arrow's image; tapping the arrow only
        // closes this screen and sends nothing.
        Glide.with(this).load(Global.ToolbarBackNavIcon).into(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Field hints come from languageSetting, and a missing key gives an empty hint.
        aQuery = new AQuery(this);
        ((TextInputLayout) findViewById(R.id.first_name_t)).setHint(Global.languageSetting.optString("Dd_First_Name"));
        ((TextInputLayout) findViewById(R.id.last_name_t)).setHint(Global.languageSetting.optString("Dd_Last_Name"));
        ((TextInputLayout) findViewById(R.id.email_r_t)).setHint(Global.languageSetting.optString("Dd_Email"));
        ((TextInputLayout) findViewById(R.id.phone_r_t)).setHint(Global.languageSetting.optString("Dd_Phone_Number"));
        ((TextInputLayout) findViewById(R.id.password_r_t)).setHint(Global.languageSetting.optString("DD_Password"));

        // The button uses Global's first-button colour pair.
        aQuery.id(R.id.register).getButton().setBackgroundColor(Global.firstBtnBgColor);
        aQuery.id(R.id.register).getButton().setTextColor(Global.firstBtnBgColorTextcolor);
        // AQuery binds the handler by name, so Register must stay public and take no arguments.
        aQuery.id(R.id.register).text(Global.register_foodcourt).clicked(this, "Register");
    }

    /**
     * Login's checks, in Login's order: email given, password given, email holds "@".
     */
    public void Register() {
        // The email is trimmed only for the emptiness test and is sent untrimmed. The first check
        // that fails shows its toast, and nothing is sent.
        String email = aQuery.id(R.id.email_r).getText().toString();
        if (email.trim().length() < 1) {
            Toast.makeText(this, Global.languageSetting.optString("DD_Please_Enter_Email_Id"), Toast.LENGTH_SHORT).show();
        } else if (aQuery.id(R.id.password_r).getText().toString().trim().length() < 1) {
            Toast.makeText(this, Global.languageSetting.optString("DD_Please_Enter_Pass"), Toast.LENGTH_SHORT).show();
        } else if (!email.contains("@")) {
            Toast.makeText(this, Global.languageSetting.optString("Dd_INVALID_EMAIL_PASS_VALID"), Toast.LENGTH_SHORT).show();
        } else if (!InternetConnection.isInternetOn(this)) {
            Global.showAlertDialogNoInternet(this);
        } else {
            // Hides the keyboard through the content view's window token before the loader
            // appears.
            Global.hideKeyBoard(findViewById(android.R.id.content), this);
            dialog.show();
            Map<String, String> map = new HashMap<String, String>();
            // No deliveryBoyId key is sent. First name, last name and phone go as typed, even when
            // empty.
            map.put("method", "registerDeliveryBoy");
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            map.put("firstName", aQuery.id(R.id.first_name).getText().toString());
            map.put("lastName", aQuery.id(R.id.last_name).getText().toString());
            map.put("email", email);
            map.put("phone", aQuery.id(R.id.phone_r).getText().toString());
            map.put("password", aQuery.id(R.id.password_r).getText().toString());
            map.put("deviceType", "android");
            map.put("deviceToken", Global.deviceToken);
            // ANDROID_ID identifies the device. lat and long are GPSTracker's latest strings,
            // which are "" before any fix.
            map.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            map.put("lat", Global.user_latitude);
            map.put("long", Global.user_longitude);
            map.put("lang", Global.lang);
            Global.makeHTTPRequest(Global.DURL, map, this, new AppypieCallback<String>() {
                @Override
                public void success(String response) {
                    // The loader is dismissed first on both paths, before any alert opens.
                    dialog.dismiss();
                    try {
                        // A status of "1" gives an alert without the fail icon, and its OK
                        // finishes Register. Any other status, including a missing one, shows the
                        // fail icon and keeps the form for another try. A body that is not a JSON
                        // object lands in the catch.
                        JSONObject json = new JSONObject(response);
                        // OK on the confirmation closes this screen, back to Login.
                        Global.showAlertDialogInfo(Register.this, Global.app_name, json.optString("msg"),
                                json.optString("status").equals("1"), json.optString("status").equals("1"));
                    } catch (Exception e) {
                        // For an unreadable reply, shows the generic no-response text; OK leaves
                        // the form open.
                        Global.customDialog(Register.this, Global.server_notres);
                    }
                }

                @Override
                public void failure(String error) {
                    dialog.dismiss();
                    // Network errors and non-2xx replies arrive here. error is OkHttp's message or
                    // "code message", appended straight after server_notres.
                    Global.customDialog(Register.this, Global.server_notres + error);
                }
            });
        }
    }
}
