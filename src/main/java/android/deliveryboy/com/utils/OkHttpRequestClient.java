/*
 * Queues requests on one shared OkHttpClient and hands each result to an AppypieCallback through a
 * main-looper Handler. A 2xx status calls success with the body; otherwise failure gets the status
 * or the exception message.
 */
package android.deliveryboy.com.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The app's HTTP client. Requests run off the main thread; their answers come back on it.
 */
public class OkHttpRequestClient {

    /**
     * Shared by every request so connections and threads are reused; Global's blocking GET uses it
     * too.
     */
    static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the map as one JSON object.
     */
    public static void apiHitAsJsonRequest(Activity activity, String url, Map<String, String> params, AppypieCallback<String> callback) {
        // The map becomes one JSON object of string fields, sent with a UTF-8 JSON content type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(params).toString());
        enqueue(new Request.Builder().url(url).post(body).build(), callback);
    }

    static void enqueue(Request request, final AppypieCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A null exception message is passed as the text "null".
                main.post(() -> callback.failure(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final boolean ok = response.isSuccessful();
                // The body is read here, on OkHttp's thread, because reading it blocks; this
                // happens before posting. On a failed status it is read and then discarded.
                final String body = response.body().string();
                main.post(() -> {
                    if (ok) {
                        callback.success(body);
                    } else {
                        callback.failure(response.code() + " " + response.message());
                    }
                });
            }
        });
    }
}
