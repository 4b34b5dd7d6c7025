/*
 * Makes a blocking GET for the route from start to end, then walks the first route's first leg to
 * build a polyline through the first step's start and every step's end. Network errors surface as
 * IOException, and replies without the expected fields surface as JSONException.
 */
package android.deliveryboy.com.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the route service (Global.directionsUrl) for the route between two points and turns its
 * steps into the line the map draws. Call it off the main thread.
 */
public class GMapV2Direction {

    public PolylineOptions getDocument(LatLng start, LatLng end) throws IOException, JSONException {
        // Coordinates go in as Java's default double text, e.g. origin=12.5,77.25.
        String url = Global.directionsUrl + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude + "&key=" + Global.mapkey;
        JSONArray steps = new JSONObject(Global.makeHTTP_GETRequest(url)).getJSONArray("routes").getJSONObject(0)
                .getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
        PolylineOptions line = new PolylineOptions().add(point(steps.getJSONObject(0).getJSONObject("start_location")));
        // n steps give n + 1 points. An empty steps array throws at index 0 before this loop runs.
        for (int i = 0; i < steps.length(); i++) {
            line.add(point(steps.getJSONObject(i).getJSONObject("end_location")));
        }
        return line;
    }

    private static LatLng point(JSONObject location) throws JSONException {
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }
}
