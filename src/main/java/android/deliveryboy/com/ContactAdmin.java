/*
 * Lets a delivery user send a subject and comment to the app's admin. onCreateView sets the
 * toolbar title, builds one loader for this view, styles the submit button and binds it by name to
 * Submit. Submit checks the subject, the comment, then the connection, and posts a "contactAdmin"
 * request carrying user details from Global.map. The callback drops replies once the fragment has
 * left its activity. Otherwise it passes the parsed reply, or null, to responseWebservice. On
 * status "1", responseWebservice clears the form and swaps in HomeMapFragment.
 */
package android.deliveryboy.com;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.InternetConnection;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ContactAdmin extends Fragment {
    AQuery aQuery;
    ActionBar actionBar;
    ProgressDialog dialog;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.contact_admin, container, false);
        Toolbar toolbar_menu = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // A failure styling the host activity's toolbar is only logged, so the form still opens.
        try {
            ((TextView) toolbar_menu.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("contact_admin_foodcourt"));
            ((TextView) toolbar_menu.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        aQuery = new AQuery(getActivity(), view);
        // One loader is made per view and reused by every Submit; onDestroyView dismisses it.
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);
        ((TextInputLayout) view.findViewById(R.id.subject_t)).setHint(Global.languageSetting.optString("Please_Enter_Subject"));
        ((TextInputLayout) view.findViewById(R.id.comment_t)).setHint(Global.languageSetting.optString("Please_Enter_Comment_dd"));
        aQuery.id(R.id.submit).getButton().setBackgroundColor(Global.firstBtnBgColor);
        aQuery.id(R.id.submit).getButton().setTextColor(Global.firstBtnBgColorTextcolor);
        aQuery.id(R.id.submit).getButton().setText(Global.languageSetting.optString("forum_submit"));
        // The button calls the public no-argument method named "Submit" by name, so that name and
        // signature must stay.
        aQuery.id(R.id.submit).clicked(this,"Submit");
        return view;
    }

    public void Submit() {
        if (aQuery.id(R.id.subject).getText().toString().length() < 1) {
            Toast.makeText(getActivity(), Global.languageSetting.optString("Please_Enter_Subject"), Toast.LENGTH_SHORT).show();
        } else if (aQuery.id(R.id.comment).getText().toString().length() < 1) {
            Toast.makeText(getActivity(), Global.languageSetting.optString("Please_Enter_Comment_dd"), Toast.LENGTH_SHORT).show();
        } else if (!InternetConnection.isInternetOn(getActivity())) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(Global.app_name);
            alert.setMessage(Global.server_notres);
            alert.setPositiveButton(Global.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getActivity().finish();
                }
            });
            alert.show();
        } else {
            Map<String, String> map = new HashMap<>();
            dialog.show();
            map.put("method", "contactAdmin");
            map.put("appId", Global.appId);
            map.put("pageId", Global.pageIdentifire);
            map.put("appUserId", Global.map.get("appUserId"));
            map.put("appUserEmail", Global.map.get("email"));
            // First and last name are joined with one space, so "first" and "last" give "first
            // last".
            map.put("appUserName", Global.map.get("firstName") + " " + Global.map.get("lastName"));
            map.put("appUserPhone", Global.map.get("phone"));
            map.put("subject", aQuery.id(R.id.subject).getText().toString());
            map.put("comment", aQuery.id(R.id.comment).getText().toString());
            map.put("lang", Global.lang);
            AppypieCallback responseCallBack = new AppypieCallback<String>() {
                @Override
                public void success(String response) {
                    // The screen went away before the answer (its loader went with it, in
                    // onDestroyView): there is nothing left to show it on.
                    if (getActivity() == null) {
                        return;
                    }
                    // responseWebservice dismisses the loader again, which has no further effect.
                    dialog.dismiss();
                    try {
                        // The keyboard is hidden before parsing. A body that is not JSON falls
                        // into the catch and is reported through the null path.
                        Global.hideKeyBoard(view, getActivity());
                        responseWebservice(new JSONObject(response));
                    } catch (Exception e) {
                        e.printStackTrace();
                        responseWebservice(null);
                    }
                }

                @Override
                public void failure(String error) {
                    if (getActivity() == null) {
                        return;
                    }
                    dialog.dismiss();
                    Global.customDialog(getActivity(), Global.server_notres + error);
                }
            };
            Global.makeHTTPRequest(Global.DURL, map, getActivity(), responseCallBack);
        }
    }

    public void responseWebservice(JSONObject response) {
        dialog.dismiss();
        if (response != null) {
            try {
                // Only the string status "1" counts as success; a missing status reads as "".
                if (response.optString("status").equals("1")) {
                    aQuery.id(R.id.subject).text("");
                    aQuery.id(R.id.comment).text("");
                    Global.showAlertDialogInfo(getActivity(), Global.app_name, response.optString("msg"), true, false);
                    // After the message, HomeMapFragment replaces this screen in content_frame.
                    // The transaction goes on the back stack, so Back returns here.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, new HomeMapFragment());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Returning here keeps the refusal message below from also showing.
                    return;
                }
                // On any other status the server's msg is shown and the typed text is kept.
                Global.showAlertDialogInfo(getActivity(), Global.app_name, response.optString("msg"), true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No parsable reply: the generic no-response dialog is shown.
            Global.customDialog(getActivity(), Global.server_notres);
        }
    }

    /**
     * The loader belongs to this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog.dismiss();
    }
}
