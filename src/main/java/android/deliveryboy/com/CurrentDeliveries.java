/*
 * Shows the delivery user's current deliveries as a list. Each onCreateView calls getData, which
 * shows a new loader and posts a "getCurrentDeliveries" request with the user's id, vehicle type
 * and language. In the callback, each item of the reply's "data" array is flattened into a string
 * map in list, and the RecyclerView is set up with CurrentDeliveriesAdapter over that list. An
 * empty array, a status other than "1" or an unreadable reply shows a dialog instead.
 * onDestroyView dismisses the loader, and the next onCreateView fetches again.
 */
package android.deliveryboy.com;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentDeliveries extends Fragment {
    ActionBar actionBar;
    ProgressDialog dialog;
    RecyclerView recyclerView;
    /**
     * The list is shared with the adapter and cleared before each refill, so items from an earlier
     * fetch are not repeated.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<>();
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.current_deliveries, container, false);
        Toolbar toolbar_menu = (Toolbar) getActivity().findViewById(R.id.toolbar);
        try {
            ((TextView) toolbar_menu.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("currenct_delivery_foodcourt"));
            ((TextView) toolbar_menu.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getData();
        System.out.println("onCreate Current Deliveries");
        return view;
    }

    public void getData() {
        // Each call makes a fresh loader and stores it in dialog, which onDestroyView and the
        // callbacks dismiss.
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);
        dialog.show();
        Map<String, String> map = new HashMap<>();
        AppypieCallback responseCallBack = new AppypieCallback<String>() {
            public void success(String response) {
                // The screen went away before the answer (its loader went with it, in
                // onDestroyView): there is nothing left to show it on.
                if (getActivity() == null) {
                    return;
                }
                try {
                    System.out.println("getCurrentDeliveries : " + response);
                    // A body that is not JSON throws before the dismiss below, so the outer catch
                    // dismisses the loader itself.
                    JSONObject res = new JSONObject(response);
                    dialog.dismiss();
                    try {
                        if (res.optString("status").equals("1")) {
                            // getJSONArray throws when "data" is absent. The catch below tells the
                            // user, as for any bad reply.
                            JSONArray dataArray = res.getJSONArray("data");
                            list.clear();
                            // An empty array skips the list setup and shows the server's msg
                            // instead.
                            if (dataArray.length() > 0) {
                                for (int i = 0; i < dataArray.length(); i++) {
                                    // Every key is stored as optString text, so numbers and nested
                                    // values become strings. For example,
                                    // {"orderId":12,"items":[1]} becomes orderId "12" and items
                                    // "[1]".
                                    HashMap<String, String> map = new HashMap();
                                    JSONObject temp = dataArray.getJSONObject(i);
                                    Iterator it = temp.keys();
                                    while (it.hasNext()) {
                                        String key = (String) it.next();
                                        map.put(key, temp.optString(key));
                                    }
                                    list.add(map);
                                }
                                System.out.println("map data :" + list);
                                // The view and its adapter are set up only once the data has
                                // arrived.
                                recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                                RecyclerView.Adapter mAdapter = new CurrentDeliveriesAdapter(getActivity(), list);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                                recyclerView.setLayoutManager(mLayoutManager);
                                RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
                                recyclerView.addItemDecoration(dividerItemDecoration);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(mAdapter);
                                return;
                            }
                            Global.customDialog(getActivity(), res.optString("msg"));
                            return;
                        }
                        // Any status other than "1" shows the server's msg, with the list left as
                        // it was.
                        Global.customDialog(getActivity(), res.optString("msg"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The loader is already dismissed here, so a bad item or a missing "data"
                        // only adds the dialog.
                        Global.customDialog(getActivity(), Global.server_notres);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    dialog.dismiss();
                    Global.customDialog(getActivity(), Global.server_notres);
                }
            }

            public void failure(String error) {
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                // The transport error text is appended to the generic no-response message.
                Global.customDialog(getActivity(), Global.server_notres + error);
            }
        };
        map.put("method", "getCurrentDeliveries");
        map.put("appId", Global.appId);
        map.put("pageId", Global.pageIdentifire);
        map.put("deliveryBoyId", Global.deliveryBoyId);
        map.put("lang", Global.lang);
        // If the vehicle type cannot be read, the failure is only logged and the request goes out
        // without vehicleId.
        try {
            map.put("vehicleId", Global.map.get("vehicleTypeId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("getCurrentDeliveries : " + map.toString());
        // The reply arrives later through responseCallBack; getData itself returns at once.
        Global.makeHTTPRequest(Global.DURL, map, getActivity(), responseCallBack);
    }

    public void onResume() {
        super.onResume();
        System.out.println("onResume Current Deliveries");
    }

    public void onPause() {
        super.onPause();
        System.out.println("onPause Current Deliveries");
    }

    /**
     * The loader belongs to this view; onCreateView asks again when the view comes back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This dismisses the loader from the latest getData, so it does not outlive the view.
        dialog.dismiss();
    }
}
