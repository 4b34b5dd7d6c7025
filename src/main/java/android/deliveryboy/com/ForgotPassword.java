/*
 * A screen where a delivery person asks for a password reset by email. onCreate styles the toolbar
 * and reset button from Global settings and binds the button to ForgotPass by name through AQuery.
 * ForgotPass checks the address, shows the shared progress dialog and posts the request.
 * ForgotPasswordWebservice handles the reply: it dismisses the dialog, then on status "1" shows
 * the message and moves to HomeActivity, otherwise it shows the server message.
 */
package android.deliveryboy.com;

import android.app.ProgressDialog;
import android.content.Intent;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.os.Build;
import android.os.Bundle;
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

public class ForgotPassword extends AppCompatActivity {



    AQuery aQuery;
    Toolbar toolbar;
    /**
     * One dialog is created in onCreate and reused for every request; ForgotPasswordWebservice or
     * failure dismisses it.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        // Colouring the status bar needs API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Global.darker(Global.ToolbarBGColor, 0.7f));
        }
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("forgot_password_mcom"));
        }catch (Exception e){
            e.printStackTrace();
        }
        ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        toolbar.setBackgroundColor(Global.ToolbarBGColor);
        ImageView back = (ImageView) toolbar.findViewById(R.id.actionBarImage);
        back.setVisibility(View.VISIBLE);
        Glide.with(ForgotPassword.this).load(Global.ToolbarBackNavIcon).into(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


        // With no connection onCreate returns before the reset button is bound, so the screen
        // shows but cannot submit.
        if (!InternetConnection.isInternetOn(this)) {
            Global.showAlertDialogNoInternet(this);
            return;
        }

        aQuery = new AQuery(this);



        if (!InternetConnection.isInternetOn(this)) {
            Global.showAlertDialogNoInternet(this);
            return;
        }
        aQuery.id(R.id.reset).getButton().setBackgroundColor(Global.firstBtnBgColor);
        aQuery.id(R.id.reset).getButton().setTextColor(Global.firstBtnBgColorTextcolor);
        try {
            aQuery.id(R.id.reset).getButton().setText(Global.languageSetting.optString("forum_submit"));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        try {
            aQuery.id(R.id.email_id).getEditText().setHint(Global.languageSetting.optString("Dd_Email"));

        }
        catch (Exception e){
            e.printStackTrace();
        }

        // AQuery finds ForgotPass by its name, so that method has to keep this name and stay
        // public with no parameters.
        aQuery.id(R.id.reset).clicked(this,"ForgotPass");

    }
    public  void ForgotPass(){
        // Only an empty address or one without "@" is rejected, so "a@" passes; no request is sent
        // on rejection.
        if(aQuery.id(R.id.email_id).getText().toString().length() < 1 ||  !aQuery.id(R.id.email_id).getText().toString().contains("@")) {
            Toast.makeText(this, Global.languageSetting.optString("Dd_INVALID_EMAIL_PASS_VALID"), Toast.LENGTH_SHORT).show();

        }
        else{


            dialog.show();
            AppypieCallback<String> callback = new AppypieCallback<String>() {
                @Override
                public void success(String response) {
                    try {
                        JSONObject data = new JSONObject(response);
                        // ForgotPasswordWebservice dismisses the progress dialog shown above.
                        ForgotPasswordWebservice(data);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A reply that does not parse as JSON is passed as null, which closes the
                        // dialog and shows the generic error.
                        ForgotPasswordWebservice(null);
                    }
                }

                @Override
                public void failure(String error) {
                    dialog.dismiss();
                    Global.customDialog(ForgotPassword.this, Global.server_notres + error);
                }
            };
            Map<String, String> params = new HashMap<String, String>();
            params.put("method", "forgotDeliveryBoyPassword");
            params.put("appId", Global.appId);
            params.put("pageId", Global.pageIdentifire);
            // The address is sent exactly as typed, with no trimming.
            params.put("email", aQuery.id(R.id.email_id).getText().toString());
            params.put("lat", Global.user_latitude);
            params.put("long", Global.user_longitude);
            params.put("lang", Global.lang);

            Global.makeHTTPRequest(Global.DURL, params, this, callback);
        }

    }
    /**
     * Dismisses first, so the dialog closes on every path through the reply.
     */
    public void ForgotPasswordWebservice(JSONObject data){
        dialog.dismiss();

        if (data != null) {
            try {
                if (data.optString("status").equals("1")) {
                    // optJSONObject: a reply without a "data" object still shows the message and
                    // goes on.
                    data.optJSONObject("data");
                   Global.customDialog(ForgotPassword.this, data.optString("msg"));
                    // On success this screen opens HomeActivity with fromNotification set to "0"
                    // and finishes itself, so back does not return here.
                    Intent intent = new Intent(ForgotPassword.this, HomeActivity.class);
                    intent.putExtra("fromNotification","0");
                    startActivity(intent);
                    finish();

                } else {
                    Global.customDialog(ForgotPassword.this, data.optString("msg"));
                }

            } catch (Exception e) {
                // Errors while handling a parsed reply are only logged; the dialog is already
                // closed at this point.
                e.printStackTrace();
            }


        } else {
            // A null reply means the response could not be parsed.
            Global.customDialog(ForgotPassword.this, Global.server_notres);
        }
    }

}
