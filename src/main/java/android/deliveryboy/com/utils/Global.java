/*
 * Holds process-wide static state that screens read and write directly: server addresses, texts,
 * colours, the driver's fields, the order in hand and the location tracker. The helpers send
 * requests through OkHttpRequestClient, show alerts that may close their activity, convert
 * colours, read assets and preferences, format times and prepare picked images. None of it is
 * synchronized. The fields are plain statics shared by every screen and by callbacks that run on
 * the main thread.
 */
package android.deliveryboy.com.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.deliveryboy.com.Login;
import android.deliveryboy.com.R;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The app's shared state: the manifest and page settings that Splash loads, the signed-in
 * driver's fields, the order in hand, and the helpers every screen uses.
 */
public class Global {

    /**
     * These stay empty until set; Register posts to DURL with appId, pageIdentifire and lang.
     */
    public static String URL = "", DURL = "", appId = "", pageIdentifire = "", prevVersion = "", lang = "";
    /**
     * The route service's address. Splash takes it from the manifest's "directionsUrl".
     */
    public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";
    // Texts shown before the page settings arrive; Splash replaces them with the server's.
    public static String app_name = "Delivery Boy", server_notres = "Internet connectivity is not available",
            OK = "OK", loader_msg = "Loading...";
    /**
     * register_foodcourt titles the sign-up screen and its button. ToolbarBackNavIcon is Glide's
     * source for the back arrow, and mapkey is added to every route request.
     */
    public static String register_foodcourt = "", f_pass = "", Dd_Order_Detail = "", mapkey = "", units = "",
            currencyFormat = "", ToolbarBackNavIcon = "";
    /**
     * GPSTracker writes the two coordinates as decimal text; they stay "" until its first fix.
     */
    public static String deliveryBoyId = "", deviceToken = "", user_latitude = "", user_longitude = "";
    /**
     * Of these fields, clearAll resets only orderStatus and notification_orderId.
     */
    public static String notification_message = "", notification_orderId = "", notification_price = "",
            notification_dropLocation = "", notification_pickupLocation = "", notification_payment_label = "",
            notification_payment_method = "", distanceToTravel = "", orderStatus = "", senderName = "",
            recieverName = "", senderMobileNumber = "", recieverMobileNumber = "";
    /**
     * languageSetting starts empty, so every optString on it gives "" until it is replaced.
     * jsonObject starts null.
     */
    public static JSONObject jsonObject, languageSetting = new JSONObject(), styleAndNavigation = new JSONObject();
    public static Map<String, String> splash_map = new HashMap<>();
    /**
     * The signed-in driver's fields, as the sign-in and profile replies give them.
     */
    public static Map<String, String> map = new HashMap<>();
    /**
     * ARGB colour ints, which are 0 (transparent black) until set.
     */
    public static int ToolbarBGColor, ToolbartextColor, ToolbarIconcolor, firstBtnBgColor, firstBtnBgColorTextcolor,
            secondBtnBgColor, secondBtnBgColorTextcolor;
    public static boolean isFromAdmin = false, isFromCurr = false;
    public static GPSTracker gps;
    public static GoogleApiClient mGoogleApiClient;

    /**
     * Posts the map as a form. The answer comes back on the main thread.
     */
    public static void makeHTTPRequest(String url, Map<String, String> params, Context context, AppypieCallback callback) {
        // Keys with null values are left out of the form. The rest go in the map's iteration
        // order, which a HashMap does not fix.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                form.add(param.getKey(), param.getValue());
            }
        }
        OkHttpRequestClient.enqueue(new Request.Builder().url(url).post(form.build()).build(), callback);
    }

    /**
     * Blocking GET of the body; call it off the main thread.
     */
    public static String makeHTTP_GETRequest(String url) throws IOException {
        // Returns the body whatever the status code; throws IOException when the call itself
        // fails.
        return OkHttpRequestClient.client.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    public static void customDialog(Context context, String msg) {
        // A plain alert: no fail icon, and OK leaves the activity open.
        showAlertDialogInfo(context, app_name, msg, true, false);
    }

    public static void showAlertDialogNoInternet(Context context) {
        // Shows the fail icon, and OK finishes the activity the alert was shown from.
        showAlertDialogInfo(context, app_name, server_notres, false, true);
    }

    /**
     * An alert with an OK button. A false status marks it as a failure with the fail icon; finish
     * closes the activity when OK is pressed.
     */
    public static void showAlertDialogInfo(final Context context, String title, String msg, boolean status, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        if (!status) {
            builder.setIcon(R.drawable.fail);
        }
        builder.setPositiveButton(OK, (dialog, which) -> {
            dialog.dismiss();
            // Only an Activity context can be finished; with any other context, OK just dismisses
            // the alert.
            if (finish && context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
        builder.show();
    }

    public static void hideKeyBoard(View view, Activity activity) {
        // Any view in the window supplies its token. With no view given, the focused one is used,
        // and with neither, nothing happens.
        View focused = view != null ? view : activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * The colour with its red, green and blue scaled by factor (0.7 gives a darker shade).
     */
    public static int darker(int color, float factor) {
        // Alpha is kept and each channel is truncated: 0.7 turns a red of 255 into 178 and 200
        // into 140.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /**
     * The manifest's header colour, written "rgba(r,g,b,a)", "rgb(r,g,b)" or "#RRGGBB".
     */
    public static int getObjColor(String text) {
        String value = text.trim();
        // The test is case-sensitive. "#FF8800" or a colour name goes to Color.parseColor, which
        // throws IllegalArgumentException on text it cannot read.
        if (!value.startsWith("rgb")) {
            return Color.parseColor(value);
        }
        // Takes the text between the brackets: "rgba(255, 128, 0, 0.5)" splits into 255, 128, 0
        // and 0.5.
        String[] parts = value.substring(value.indexOf('(') + 1, value.indexOf(')')).split(",");
        // Alpha is a 0 to 1 fraction scaled to 255 and rounded, so 0.5 gives 128. Without a fourth
        // part the colour is opaque.
        int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
        return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()));
    }

    /**
     * The text of an asset, or null when it cannot be read.
     */
    public static String getJSONFromAsset(Context context, String path) {
        // The stream closes on both paths. A missing asset gives null, so callers must check the
        // result.
        try (InputStream in = context.getAssets().open(path)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The push token that Login keeps, or "" when there is none or it was kept by another version
     * of the app.
     */
    public static String getRegistrationId(Context context) {
        // Reads the preferences file named after Login's simple class name, where the token is
        // kept under REG_ID.
        SharedPreferences prefs = context.getSharedPreferences(Login.class.getSimpleName(), Context.MODE_PRIVATE);
        String regId = prefs.getString(Login.REG_ID, "");
        try {
            int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // A missing "appVersion" reads as Integer.MIN_VALUE. A token stored under another
            // versionCode reads as "", so an app update forgets it.
            return prefs.getInt("appVersion", Integer.MIN_VALUE) == version ? regId : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceName() {
        // Avoids repeating the maker's name: maker "Maker" with model "Maker 5" gives "Maker 5",
        // while model "X5" gives "Maker X5". The test is case-sensitive.
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static Locale localGetDefault() {
        return Locale.getDefault();
    }

    /**
     * Seconds as the expected time the map shows: "45 sec", "1 min", "25 mins"; "0" when there is
     * none. HomeMapFragment turns this text back into seconds.
     */
    public static String calculateTime(String seconds) {
        int secs;
        try {
            // Null or non-numeric text, including "12.5", gives "0"; surrounding spaces are
            // allowed.
            secs = Integer.parseInt(seconds.trim());
        } catch (Exception e) {
            return "0";
        }
        if (secs <= 0) {
            return "0";
        }
        if (secs < 60) {
            return secs + " sec";
        }
        // Minutes are rounded: 89 s gives "1 min", 90 s gives "2 mins" and 1500 s gives "25 mins".
        int minutes = Math.round(secs / 60f);
        return minutes + (minutes == 1 ? " min" : " mins");
    }

    /**
     * Forgets the signed-in driver and the order in hand.
     */
    public static void clearAll() {
        map.clear();
        deliveryBoyId = "";
        orderStatus = "";
        notification_orderId = "";
    }

    public static File getStorageDirectory(Context context) {
        // getExternalFilesDir gives null when shared storage is unavailable, and then the private
        // files directory is used instead.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * The largest centred square of the bitmap.
     */
    public static Bitmap CenterCrop(Bitmap bitmap) {
        // For example, a 400x300 bitmap gives a 300x300 crop starting at x 50, y 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    /**
     * Turns the picture upright by its file's EXIF orientation.
     */
    public static Bitmap rotateSamsungImage(String path, Bitmap bitmap) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the three rotations are handled. Mirrored or missing orientations give 0, and the
        // bitmap is returned unchanged.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The file path of a picked image, or null when the picker's answer names none.
     */
    public static String getPath(Uri uri, Context context) {
        // File URIs carry their path directly; other URIs are looked up in the media store's DATA
        // column.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // try-with-resources allows a null cursor. A null cursor, an empty result or any exception
        // from the query gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] fullyReadFileToBytes(String path) throws IOException {
        // Reads the whole file into memory; the stream closes even when reading fails.
        try (InputStream in = new FileInputStream(path)) {
            return IOUtils.toByteArray(in);
        }
    }
}
