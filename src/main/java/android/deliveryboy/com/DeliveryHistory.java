/*
 * Shows a delivery person's order history as a list and lets them narrow it by a from date, a to
 * date and a payment mode before searching again. onCreateView wires the spinner, the two date
 * buttons and the search icon, then loads once. Each load goes through getData, which sends the
 * filters held in fromTimeStamp, toTimeStamp and label to the server and rebuilds the RecyclerView
 * from the reply. Both date buttons share one picker listener. The field date tells that listener
 * which button opened the picker, so it must be set before the dialog is shown.
 */
package android.deliveryboy.com;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.deliveryboy.com.utils.AppypieCallback;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.adapters.CurrentDeliveriesAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryHistory  extends Fragment {
    Spinner s;
    View view;
    AQuery aQuery;
    ProgressDialog dialog;
    RecyclerView recyclerView;
    Button fDate,tDate;
/**
 * Filter bounds as dd-MM-yyyy strings built by the picker listener; an empty string sends no
 * bound, and both are emptied together when a range is rejected.
 */
String fromTimeStamp="",toTimeStamp="";
    ActionBar actionBar;
String cashMode="1";
    /**
     * Rows from the last reply that had data, one string map per order holding every JSON key;
     * each adapter is built over this same list, so clearing it empties the shown rows.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    /**
     * Payment-mode filter set by the spinner: empty for the first item, otherwise the chosen
     * position as text, for example "1" for the cash item.
     */
    String label="";
    /**
     * Which button opened the picker: "1" for from, "2" for to; at its starting "0" a picked date
     * changes nothing.
     */
    String date="0";
    /**
     * Turns a picked date into both the short text shown on a button and the full-year string sent
     * to the server; only a pick of the to date runs the range check.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
                                                                    DatePickerDialog.OnDateSetListener() {

                                                                        @Override
                                                                        public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {

                                                                            // The day is padded to two digits, so 5 becomes
                                                                            // "05", to match the dd part of the dd/MM/yy check
                                                                            // below.
                                                                            String date1=arg3+"";
                                                                            if(arg3<10){
                                                                                date1="0"+ arg3;
                                                                            }
                                                                            System.out.println("asd");
                                                                            // DatePicker months are zero-based, so 2 becomes 3
                                                                            // for March; months below 10 go to the else branch,
                                                                            // which adds the leading zero.
                                                                            int monthPlus=arg2+1;
                                                                            if(monthPlus>=10){
                                                                                if (date.equals("1")) {
                                                                                    // The button drops the year's first two characters
                                                                                    // (2023 becomes "23") so it parses as dd/MM/yy,
                                                                                    // while the timestamp keeps all four digits.
                                                                                    fDate.setText(date1 + "/" + monthPlus + "/" + String.valueOf(arg1).substring(2));
                                                                                    fromTimeStamp = date1 + "-" + monthPlus + "-" + arg1;

                                                                                }
                                                                                else if(date.equals("2")) {
                                                                                    tDate.setText(date1 + "/" + monthPlus + "/" + String.valueOf(arg1).substring(2));
                                                                                    toTimeStamp = date1 + "-" + monthPlus + "-" + arg1;
                                                                                    // Both button texts are read back as dd/MM/yy; a
                                                                                    // from date strictly after the to date resets both
                                                                                    // buttons and bounds and shows an alert, while equal
                                                                                    // dates pass.
                                                                                    try {
                                                                                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                                                                                        Date strDate = sdf.parse(tDate.getText().toString());
                                                                                        // If the from button still holds text that is not a
                                                                                        // date, parse throws and the catch below leaves the
                                                                                        // new to date in place unchecked.
                                                                                        Date strDate1 = sdf.parse(fDate.getText().toString());
                                                                                        if (strDate1.after(strDate)) {
                                                                                            System.out.println("yes");
                                                                                            tDate.setText("DD/MM/YY");
                                                                                            fDate.setText("DD/MM/YY");
                                                                                            toTimeStamp="";
                                                                                            fromTimeStamp="";
                                                                                            Global.showAlertDialogInfo(getActivity(), Global.app_name,Global.languageSetting. optString("Dd_Invalid_date"), false, false);
                                                                                        }
                                                                                        else{
                                                                                            System.out.println("no");

                                                                                        }

                                                                                    }
                                                                                    catch (Exception e){
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }

                                                                            }
                                                                            else {
                                                                            if (date.equals("1")) {
                                                                                // For 5 March 2023 this shows "05/03/23" and stores
                                                                                // "05-03-2023".
                                                                                fDate.setText(date1 + "/0" + monthPlus + "/" + String.valueOf(arg1).substring(2));
                                                                                fromTimeStamp = date1 + "-0" + monthPlus + "-" + arg1;

                                                                            }
                                                                            else if(date.equals("2")) {

                                                                               // Same steps as the branch above, with "0" put in
                                                                               // front of the single-digit month.
                                                                               tDate.setText(date1 + "/0" + monthPlus + "/" + String.valueOf(arg1).substring(2));
                                                                                toTimeStamp = date1 + "-0" + monthPlus + "-" + arg1;
                                                                                try {
                                                                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
                                                                                    Date strDate = sdf.parse(tDate.getText().toString());
                                                                                    Date strDate1 = sdf.parse(fDate.getText().toString());
                                                                                    if (strDate1.after(strDate)) {
                                                                                        System.out.println("yes");
                                                                                        tDate.setText("DD/MM/YY");
                                                                                        fDate.setText("DD/MM/YY");
                                                                                        toTimeStamp="";
                                                                                        fromTimeStamp="";
                                                                                        Global.showAlertDialogInfo(getActivity(), Global.app_name,Global.languageSetting. optString("Dd_Invalid_date"), false, false);
                                                                                    }
                                                                                    else{
                                                                                        System.out.println("no");

                                                                                    }

                                                                                }
                                                                                catch (Exception e){
                                                                                    e.printStackTrace();
                                                                                }

                                                                            }

                                                                        }
                                                                        }
                                                                    };
    /**
     * Builds the screen, wires its controls and starts the first load; nothing is restored from
     * savedInstanceState.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.delivery_history, container, false);
        aQuery = new AQuery(getActivity(), view);
        // The toolbar belongs to the hosting activity, not to this fragment's layout, so it is
        // looked up there.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // A missing title string or toolbar text view is only logged, so the screen still opens.
        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("delivery_history_foodcourt"));
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);

        }
        catch (Exception e){
            e.printStackTrace();
        }
        tDate=(Button)view.findViewById(R.id.toTimeStamp);
        fDate=(Button)view.findViewById(R.id.fromTimeStamp);
        // The spinner's three texts come from the language settings; onItemSelected tells the
        // first apart from the others by comparing against the first item's text.
        String[] items = {Global.languageSetting.optString("confirm_ecompayment_method_mcom"),Global.languageSetting.optString("Dd_Cash"),Global.languageSetting.optString("Dd_Online")};
        s = (Spinner) view.findViewById(R.id.spinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_item, items);
        dataAdapter
                .setDropDownViewResource(R.layout.dropdown_view_resource);
        // attaching data adapter to spinner
        s.setAdapter(dataAdapter);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Position 1 yields label "1" and position 2 yields "2"; the first item, or any
                // item with the same text, clears the filter.
                label = parent.getItemAtPosition(pos).toString();
                if(label.equals(Global.languageSetting.optString("confirm_ecompayment_method_mcom"))){
                    label="";
                }
                else {
                label=pos+"";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
        aQuery.id(R.id.toTimeStamp).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Set before show() so the shared listener writes to the to button.
               date="2";
                createDialogWithoutDateField().show();

            }
        });
        aQuery.id(R.id.fromTimeStamp).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                date="1";
                createDialogWithoutDateField().show();
            }
        });
        // Searching re-reads the current filters and replaces the list with the new reply.
        aQuery.id(R.id.search).getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });
        // The first load runs with no date range and no payment filter.
        getData();

        return view;
    }

    /**
     * Sends one history request with the current filters and fills the list from the reply; each
     * call makes a new blocking progress dialog that only the callback or onDestroyView closes.
     */
    public void getData() {
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);
        dialog.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "deliveryBoyOrderHistory");
        params.put("appId", Global.appId);
        params.put("pageId", Global.pageIdentifire);
        params.put("deliveryBoyId",Global.deliveryBoyId);
        params.put("lang", Global.lang);
        // A button still showing this placeholder text sends an empty bound; any other text sends
        // the stored timestamp string.
        if(aQuery.id(R.id.fromTimeStamp).getButton().getText().equals("DD / MM / YY")){
            params.put("fromTimestamp","");

        }
        else {
            params.put("fromTimestamp", fromTimeStamp);
        }
        if(aQuery.id(R.id.toTimeStamp).getButton().getText().equals("DD / MM / YY")){
            params.put("toTimestamp","");

        }
        else {
            params.put("toTimestamp", toTimeStamp);
        }
        // Both "0" and the empty label (first item) reach the server as an empty cashMode.
        if (label.equals("0")){
            params.put("cashMode","");

        }
        else {
            params.put("cashMode", label);
        }

        AppypieCallback<String> callback = new AppypieCallback<String>() {
            @Override
            public void success(String response) {
                // The screen went away before the answer (its loader went with it, in
                // onDestroyView): there is nothing left to show it on.
                if (getActivity() == null) {
                    return;
                }
                try {
                    JSONObject res = new JSONObject(response);
                    // The dialog is dismissed once the response parses as JSON, or in the catch
                    // below when it does not.
                    dialog.dismiss();
                    try {
                        // Status "1" means success; any other status only shows the server's
                        // message and leaves the current list as it was.
                        if (res.optString("status").equals("1")) {
                            JSONArray JA=res.getJSONArray("data");
                            // A non-empty data array replaces the list; each object is flattened
                            // into key-to-text pairs with optString.
                            if(JA.length()>0) {
                                list.clear();
                                for (int i = 0; i < JA.length(); i++) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    JSONObject e = JA.getJSONObject(i);
                                    Iterator<String> iter = e.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        map.put(key, e.optString(key));
                                    }
                                    list.add(map);
                                }
                                System.out.println("map data :" + list);

                                // A new adapter and layout manager are set on every search; the
                                // divider is added only when none exists, so repeated searches do
                                // not stack dividers.
                                recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                                CurrentDeliveriesAdapter mAdapter = new CurrentDeliveriesAdapter(getActivity(), list);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                                recyclerView.setLayoutManager(layoutManager);
                                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                                        DividerItemDecoration.VERTICAL);
                                if (recyclerView.getItemDecorationCount() == 0) {
                                    recyclerView.addItemDecoration(dividerItemDecoration);
                                }
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(mAdapter);
                            }
                            else{
                                // An empty array shows the server message and sets an adapter over
                                // the cleared list, so rows from an earlier search disappear.
                                Global.customDialog(getActivity(), res.optString("msg"));

                                list.clear();
                                recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                                CurrentDeliveriesAdapter mAdapter = new CurrentDeliveriesAdapter(getActivity(), list);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                                recyclerView.setLayoutManager(layoutManager);
                                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                                        DividerItemDecoration.VERTICAL);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(mAdapter);
                            }
                        } else {
                            Global.customDialog(getActivity(), res.optString("msg"));
                        }

                    } catch (Exception e) {
                        // Reached when "data" is missing or not an array, since getJSONArray
                        // throws there.
                        e.printStackTrace();
                        Global.customDialog(getActivity(), Global.server_notres);
                    }
                }
                    catch (Exception e){
                        // Reached when the reply is not JSON; the dialog is closed here because
                        // the dismiss above was skipped.
                        e.printStackTrace();
                        dialog.dismiss();
                        Global.customDialog(getActivity(), Global.server_notres);
                    }

            }

            @Override
            public void failure(String error) {
                // Same detached-screen guard as in success.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                Global.customDialog(getActivity(), Global.server_notres + error);
            }
        };

        // The request goes to Global.DURL with the parameters above; the callback receives the
        // reply text or an error string.
        Global.makeHTTPRequest(Global.DURL, params, getActivity(), callback);
    }

    /**
     * The loader belongs to this view; onCreateView asks again when the view comes back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getData always runs from onCreateView, so the dialog field is set by the time the view
        // is destroyed.
        dialog.dismiss();
    }
    /**
     * Opens a picker at today's date; with the day spinner hidden, onDateSet still gets the day
     * the picker holds, which starts at today's day of the month.
     */
    private DatePickerDialog createDialogWithoutDateField() {
        Calendar c = Calendar.getInstance();
        int Year = c.get(Calendar.YEAR);
        int Month = c.get(Calendar.MONTH);
        int Day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog(getContext(), myDateListener, Year, Month, Day);
        // Hides the day spinner through reflection so only month and year can be picked
        try {
            // Looks for a dialog field named mDatePicker, then for an mDaySpinner field on that
            // field's type; if either name is absent nothing is hidden, and any reflection error
            // is only logged.
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        // Logs every field name found on the picker under the tag "test".
                        Log.i("test", datePickerField.getName());
                        if ("mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dpd;
    }
}
