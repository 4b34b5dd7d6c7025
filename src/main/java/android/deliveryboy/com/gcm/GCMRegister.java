/*
 * Fetches the device's GCM registration token on a background thread, reusing the one cached in
 * shared preferences when present. It then saves the token and passes it to the optional Listener
 * on the main thread.
 */
package android.deliveryboy.com.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.deliveryboy.com.R;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GCMRegister extends AsyncTask<String, String, String> {

	public OntaskCompleted Listener = null;
	private Context context;
	private String id = "";

	private SharedPreferences sp;

	public GCMRegister(Context context){
        this.context = context;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs before doInBackground, which needs sp to be set already.
		sp = context.getSharedPreferences("AppypieGCMPRef", Context.MODE_PRIVATE);
	}

	@Override
	protected String doInBackground(String... params){
		id = sp.getString("gcmDeviceAccessToken", "");
		InstanceID instanceID = InstanceID.getInstance(context);
        // An empty cached value means there is no token, so one is requested from InstanceID; on
        // IOException id stays empty and that empty string is what gets saved.
        if ("".equals(id)) {
            try {
				id = instanceID.getToken(context.getString(R.string.gcm_sender_id),"GCM", null);
            } catch(IOException e) {
                e.printStackTrace();

            }
        }

		return id;
	}

	@Override
	protected void onPostExecute(String result){
		SharedPreferences.Editor e = sp.edit();
		e.putString("gcmDeviceAccessToken", result);
		e.commit();

		Log.i("GCMPushReceiverService",result);

		if (this.Listener != null)
			this.Listener.SyntaskResult(result);

	}


}
