/*
 * Runs the delivery staff sign-in screen: onCreate styles the toolbar, fills localized hints and,
 * once a push token exists and credentials were saved by an earlier successful sign-in, fills the
 * fields and signs in automatically. Login validates the two fields and posts a "deliveryBoyLogin"
 * request through Global.makeHTTPRequest. Its callback passes the parsed reply to LoginWebservice,
 * which copies the returned data into Global.map, saves the credentials and opens HomeActivity.
 * When no token is stored yet, registerGCM fetches one on a background thread and saves it with
 * the app version code.
 */
package android.deliveryboy.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.deliveryboy.com.gcm.GCMRegister;
import android.deliveryboy.com.gcm.OntaskCompleted;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    AQuery aQuery;
    LinearLayout ll;
    Context mContext;
    /**
     * Shared progress dialog: Login shows it before the request, and LoginWebservice or the
     * callback's failure branch dismisses it, so every request path must end in one of those two.
     */
    ProgressDialog dialog;
    public static final String TAG = "Login Activity";
    /**
     * Preference key under which storeRegistrationId saves the push token, next to APP_VERSION.
     */
    public static final String REG_ID = "regId";
    private static final String APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mContext = this;

        // Colouring the status bar needs API 21, so older devices keep the theme default; the
        // colour is the toolbar colour darkened by a factor of 0.7.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Global.darker(Global.ToolbarBGColor, 0.7f));
        }

        ll = (LinearLayout) findViewById(R.id.black);
        String login = getResources().getString(R.string.login);

        // The resource string is only a fallback for a failure here, such as a null
        // Global.languageSetting; a loaded language object without the key yields an empty string
        // from optString.
        try {
            login = Global.languageSetting.optString("login_food");
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(login);
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        toolbar.setBackgroundColor(Global.ToolbarBGColor);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Not cancelable, so a tap outside cannot hide it while a sign-in request is still
        // running.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);

        aQuery = new AQuery(this);
        // The early return leaves the hints, sign-up link, forgot-password link and login button
        // without text or click handlers, so the screen only becomes usable by reopening it with a
        // connection.
        if (!InternetConnection.isInternetOn(mContext)) {

            Global.showAlertDialogNoInternet(mContext);

            return;
        }

        try {
            TextInputLayout e = (TextInputLayout) aQuery.id(R.id.input_layout_email).getView();
            e.setHint(Global.languageSetting.optString("Dd_Email"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            TextInputLayout p = (TextInputLayout) aQuery.id(R.id.password).getView();
            p.setHint(Global.languageSetting.optString("DD_Password"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        // The cached token decides the path below: without one, auto sign-in is skipped this time
        // and registration starts instead.
        Global.deviceToken = Global.getRegistrationId(this);

        // registerGCM works asynchronously, so the token logged on the next line is still the
        // empty value read just above.
        if (TextUtils.isEmpty(Global.deviceToken)) {
            registerGCM();
            Log.d("RegisterActivity", "GCM RegId: " + Global.deviceToken);
        } else {
            // These are the credentials LoginWebservice saves after a successful sign-in; a saved
            // non-empty email fills both fields and calls Login at once, without a tap.
            SharedPreferences preferences = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
            if (preferences.getString("email", null) != null) {
                String email = preferences.getString("email", "");
                String password = preferences.getString("pass", "");
                ll.setVisibility(View.VISIBLE);
                if (email.length() > 0) {
                    aQuery.id(R.id.edtEmail).text(email);
                    aQuery.id(R.id.edtPassword).text(password);
                    Login();
                }
            }

        }


        String signup = getResources().getString(R.string.signup);

        try {
            signup = Global.languageSetting.optString("Create_A_New_Account");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Sign-up text falls back to the resource string the same way the login title does.
        aQuery.id(R.id.tviSignup).text(signup).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sign_frm = new Intent(mContext, Register.class);
                startActivity(sign_frm);
            }
        });

        //Forgot password ------------------
        aQuery.id(R.id.tviForgotPassword).text(Global.f_pass).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.hideKeyBoard(findViewById(android.R.id.content), Login.this);
                Intent forgot = new Intent(mContext, ForgotPassword.class);
                startActivity(forgot);
            }
        });

        // Button colours come from Global theme values, like the toolbar.
        aQuery.id(R.id.btnLogin).getButton().setBackgroundColor(Global.firstBtnBgColor);
        aQuery.id(R.id.btnLogin).getButton().setTextColor(Global.firstBtnBgColorTextcolor);
        aQuery.id(R.id.btnLogin).getButton().setText(Global.languageSetting.optString("login_food"));

        // AQuery's clicked(handler, name) looks the handler up by method name, so the public
        // no-argument method must keep the exact name "Login".
        aQuery.id(R.id.btnLogin).text(login).clicked(this, "Login");
    }

    /**
     * Checks run in order and stop at the first failure: empty email, empty password, then an
     * email without "@", each shown as a localized toast. Only after all three pass and a
     * connection exists does it send the request. For example, "abc" with any password fails the
     * "@" check and nothing is sent.
     */
    public void Login() {
        if (aQuery.id(R.id.edtEmail).getText().toString().trim().length() < 1) {
            try {
                Toast.makeText(mContext, Global.languageSetting.optString("DD_Please_Enter_Email_Id"),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (aQuery.id(R.id.edtPassword).getText().toString().trim().length() < 1) {
            try {
                Toast.makeText(mContext, Global.languageSetting.optString("DD_Please_Enter_Pass"),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!aQuery.id(R.id.edtEmail).getText().toString().contains("@")) {
            try {
                Toast.makeText(mContext, Global.languageSetting.optString("Dd_INVALID_EMAIL_PASS_VALID"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Going offline between opening the screen and tapping login shows the
            // server-not-responding message, and OK closes this screen entirely.
            if (!InternetConnection.isInternetOn(mContext)) {
                AlertDialog.Builder dilaog = new AlertDialog.Builder(mContext);
                dilaog.setTitle(Global.app_name);
                dilaog.setMessage(Global.server_notres);
                dilaog.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Login.this.finish();

                            }
                        });

                dilaog.show();

            } else {
                // Request parameters: the credentials are sent as typed, untrimmed, while the
                // checks above used trimmed text.
                Map<String, String> map = new HashMap<String, String>();
                Global.hideKeyBoard(findViewById(android.R.id.content), this);
                // A reply that is not valid JSON goes to LoginWebservice as null, which shows the
                // server-not-responding dialog instead of failing silently.
                AppypieCallback aCallback = new AppypieCallback<String>() {
                    @Override
                    public void success(String s) {
                        try {
                            LoginWebservice(new JSONObject(s));
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoginWebservice(null);
                        }

                    }

                    @Override
                    public void failure(String err) {
                        dialog.dismiss();
                        Global.customDialog(mContext, err);
                    }
                };

                // Shown only after all checks pass, so the validation paths never leave the dialog
                // open.
                dialog.show();

                map.put("method", "deliveryBoyLogin");
                map.put("appId", Global.appId);
                map.put("pageId", Global.pageIdentifire);
                map.put("lat", Global.user_latitude);
                map.put("long", Global.user_longitude);
                map.put("email", aQuery.id(R.id.edtEmail).getText().toString());
                map.put("password", aQuery.id(R.id.edtPassword).getText().toString());
                map.put("deviceType", "android");
                map.put("deviceToken", Global.deviceToken);
                map.put("deviceName", Global.getDeviceName());
                // ANDROID_ID is read from Settings.Secure through the content resolver.
                map.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                map.put("lang", Global.lang);
                map.put("checkLogin", "0");
                // Reply handling is asynchronous; this method returns before the callback runs.
                Global.makeHTTPRequest(Global.DURL, map, this, aCallback);
            }
        }

    }

    /**
     * Ends the request started by Login: it dismisses the progress dialog first on every path,
     * then branches on the reply's "status" string, where only "1" counts as success. A null reply
     * or any other status shows a dialog and keeps the user on this screen.
     */
    public void LoginWebservice(final JSONObject json) {
        dialog.dismiss();

        if (json != null) {
            try {
                if (json.optString("status").equals("1")) {
                    JSONObject rso = json.getJSONObject("data");
                    // Every field under "data" is copied into Global.map as a string, and existing
                    // keys are overwritten, so the rest of the app reads the signed-in profile
                    // from there.
                    Iterator iterator = rso.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next().toString();
                        String value = rso.optString(key);
                        Global.map.put(key, value);
                    }

                    String email = aQuery.id(R.id.edtEmail).getText().toString();
                    String pass = aQuery.id(R.id.edtPassword).getText().toString();

                    // Saving here is what lets the next onCreate sign in automatically; the values
                    // are read back under the same file name and keys.
                    SharedPreferences.Editor editor = getSharedPreferences("MY_PREFS_NAME", mContext.MODE_PRIVATE).edit();
                    editor.putString("email", email);
                    editor.putString("pass", pass);
                    editor.apply();

                    // Must run after the copy loop, because deliveryBoyId is taken from the map it
                    // fills; a reply without that key leaves it null.
                    Global.deliveryBoyId = Global.map.get("deliveryBoyId");

                    Intent menuActivity = new Intent(mContext,
                            HomeActivity.class);
                    // Tells HomeActivity it was opened by a sign-in and not by a notification.
                    menuActivity.putExtra("fromNotification", "0");
                    startActivity(menuActivity);

                    // Clearing the fields before finish means a return to this screen, if it were
                    // still on the back stack, shows no credentials.
                    aQuery.id(R.id.edtEmail).text("");
                    aQuery.id(R.id.edtPassword).text("");
                    finish();

                } else if (!json.optString("status").equals("1")) {
                    // The server's "msg" text is shown as it arrives; an absent key gives an empty
                    // dialog message.
                    Global.customDialog(mContext, json.optString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached when the callback could not parse the reply as JSON.
            Global.customDialog(mContext, Global.server_notres);

        }
    }

    /**
     * Checks the stored token again on a background thread and, if it is still empty, asks
     * Firebase for one with the sender id from resources. getToken blocks on the network, which is
     * why it runs in doInBackground. Any token found, new or already stored, is saved again
     * through storeRegistrationId.
     */
    public String registerGCM() {

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                Global.deviceToken = Global.getRegistrationId(Login.this);

                if (TextUtils.isEmpty(Global.deviceToken)) {

                    try {
                        // On IOException nothing is stored and Global.deviceToken keeps its empty
                        // value, so the next launch takes the registration path again.
                        Global.deviceToken = FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_sender_id), "FCM");
                        Log.d(TAG, "Firebase instance id : " + Global.deviceToken);

                        // Persist the regID
                        storeRegistrationId(Global.deviceToken);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Saving an existing token again updates the stored app version code beside
                    // it.
                    storeRegistrationId(Global.deviceToken);
                }

                return "";
            }

            @Override
            protected void onPostExecute(String value) {
                super.onPostExecute(value);

            }
        }.execute();

        return Global.deviceToken;

    }


    /**
     * Version code of the installed package; not finding our own package is treated as fatal and
     * rethrown unchecked.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("RegisterActivity",
                    "I never expected this! Going down, going down!" + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the token and current version code to the preferences file named after this class's
     * simple name, "Login".
     */
    private void storeRegistrationId(String regId) {

        final SharedPreferences prefs = getSharedPreferences(
                Login.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        // commit writes synchronously, which suits its caller here, the background thread of
        // registerGCM.
        editor.commit();
    }

    private void GetRegGCM() {
        OntaskCompleted listenerGCM = new OntaskCompleted() {

            @Override
            public void SyntaskResult(String newToken) {
                Global.deviceToken = newToken;
                // Persist the regID
                storeRegistrationId(Global.deviceToken);

                if (PreferenceManager.getDefaultSharedPreferences(mContext).contains("email") && PreferenceManager.getDefaultSharedPreferences(mContext).contains("pass")) {
                    aQuery.id(R.id.edtEmail).text(PreferenceManager.getDefaultSharedPreferences(mContext).getString("email", ""));
                    aQuery.id(R.id.edtPassword).text(PreferenceManager.getDefaultSharedPreferences(mContext).getString("pass", ""));

                    Login();
                }

            }
        };

        GCMRegister gcm = new GCMRegister(mContext);
        gcm.Listener = listenerGCM;
        gcm.execute();

    }


}
