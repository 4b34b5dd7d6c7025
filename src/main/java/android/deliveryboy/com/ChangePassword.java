/*
 * Lets a signed-in delivery user change their password. onCreate styles the toolbar and form from
 * Global's colours and language strings. When the device is online, it also binds the submit
 * button to Reset by name. Reset checks the three fields, shows a loader, and posts a
 * "resetDPassword" request through Global.makeHTTPRequest. Its callback hands the parsed reply, or
 * null, to ChangePasswordWebservice. The dialog field is shared across these steps: Reset creates
 * it, and both the failure branch and ChangePasswordWebservice dismiss it.
 */
package android.deliveryboy.com;

import android.app.ProgressDialog;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {
    AQuery aQuery;
    ProgressDialog dialog;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        int currentapiVersion = Build.VERSION.SDK_INT;
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Global.darker(Global.ToolbarBGColor, 0.7f));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("change_password_food"));
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        toolbar.setBackgroundColor(Global.ToolbarBGColor);
        ImageView actionBarLogo = (ImageView) toolbar.findViewById(R.id.actionBarImage);
        actionBarLogo.setVisibility(View.VISIBLE);
        Glide.with(this).load(Global.ToolbarBackNavIcon).into(actionBarLogo);
        // The back icon closes the activity, the same as the home item in onOptionsItemSelected.
        actionBarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        aQuery = new AQuery(this);
        // When offline, only the alert is shown and the submit button is never bound, so Reset
        // cannot run from this instance even if the connection returns later.
        if (!InternetConnection.isInternetOn(this)) {
            Global.showAlertDialogNoInternet(ChangePassword.this);
        } else {
            aQuery.id(R.id.submit_change).getButton().setBackgroundColor(Global.firstBtnBgColor);
            aQuery.id(R.id.submit_change).getButton().setTextColor(Global.secondBtnBgColorTextcolor);
            aQuery.id(R.id.submit_change).getButton().setText(Global.languageSetting.optString("forum_submit"));
            ((TextInputLayout) aQuery.id(R.id.cur_pass_t).getView()).setHint(Global.languageSetting.optString("current_password_mcom"));
            ((TextInputLayout) aQuery.id(R.id.new_pass_t).getView()).setHint(Global.languageSetting.optString("new_password_mcom"));
            ((TextInputLayout) aQuery.id(R.id.conf_pass_t).getView()).setHint(Global.languageSetting.optString("Dd_Confirm_Password"));
            // AQuery finds the handler by the method name "Reset" on this activity, so renaming
            // Reset or changing its public no-argument signature silently unbinds the button.
            aQuery.id(R.id.submit_change).clicked(this,"Reset");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishing does not consume the event: it is still passed to super, whose result is
        // returned.
        if (id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in order, and the first one that fails shows its toast and stops. For
     * example, current "a", new "b" and confirm "" stop at the third check. Only empty text fails
     * the length checks; spaces count as input.
     */
    public void Reset() {
        if (aQuery.id(R.id.cur_pass).getText().toString().length() < 1) {
            Toast.makeText(this, Global.languageSetting.optString("Dd_Please_Enter_Current_Password"), Toast.LENGTH_SHORT).show();
        } else if (aQuery.id(R.id.new_pass).getText().toString().length() < 1) {
            Toast.makeText(this, "Please enter new password", Toast.LENGTH_SHORT).show();
        } else if (aQuery.id(R.id.conf_pass).getText().toString().length() < 1) {
            Toast.makeText(this, Global.languageSetting.optString("DD_Please_Enter_Pass"), Toast.LENGTH_SHORT).show();
        } else if (!aQuery.id(R.id.new_pass).getText().toString().equals(aQuery.id(R.id.conf_pass).getText().toString())) {
            // The comparison is exact and case-sensitive, so "Abc" and "abc" do not match.
            Toast.makeText(this, "Passwords not matching", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog must be assigned before the request, because ChangePasswordWebservice
            // dismisses it.
            dialog = new ProgressDialog(this);
            dialog.setCancelable(false);
            dialog.setMessage(Global.loader_msg);
            dialog.show();
            Global.hideKeyBoard(findViewById(android.R.id.content), ChangePassword.this);
            Map<String, String> map = new HashMap<>();
            // Both paths dismiss the loader: success through ChangePasswordWebservice and failure
            // directly, because failure never reaches that method.
            AppypieCallback ChangePasswordCallBack = new AppypieCallback<String>() {
                @Override
                public void success(String response) {
                    try {
                        // A body that is not JSON is logged and handled as no answer.
                        ChangePasswordWebservice(new JSONObject(response));

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null reply makes ChangePasswordWebservice show the generic no-response
                        // message.
                        ChangePasswordWebservice(null);
                    }
                }

                @Override
                public void failure(String error) {
                    dialog.dismiss();
                    Global.customDialog(ChangePassword.this, Global.server_notres + error);
                }
            };
            map.put("method", "resetDPassword");
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            // The fields are read again when the request is built; they hold the values just
            // validated.
            map.put("currentPassword", aQuery.id(R.id.cur_pass).getText().toString());
            map.put("newPassword", aQuery.id(R.id.new_pass).getText().toString());
            map.put("confirmPassword", aQuery.id(R.id.conf_pass).getText().toString());
            map.put("lat",Global.user_latitude);
            map.put("long", Global.user_longitude);
            map.put("deliveryBoyId",Global.deliveryBoyId);
            map.put("lang", Global.lang);
            Global.makeHTTPRequest(Global.DURL, map, this, ChangePasswordCallBack);
        }
    }

    public void ChangePasswordWebservice(JSONObject response) {
        // The loader goes first, whatever the reply holds.
        dialog.dismiss();
        if (response != null) {
            try {
                // optString yields "" for a missing status, so a reply without one counts as a
                // failure.
                if (response.optString("status").equals("1")) {
                    Global.customDialog(ChangePassword.this, response.optString("msg"));
                    // Fields are cleared only on success; after a refusal the user's input stays
                    // for a retry.
                    aQuery.id(R.id.cur_pass).text("");
                    aQuery.id(R.id.new_pass).text("");
                    aQuery.id(R.id.conf_pass).text("");
                } else {
                    Global.customDialog(ChangePassword.this, response.optString("msg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Global.customDialog(ChangePassword.this, Global.server_notres);
        }
    }
}
