/*
 * Every test drives the app through one Device. The constructor fills DeviceGeocoder with the
 * order addresses from the server data and sets a start position. open turns started intents into
 * Robolectric activities, and step is the unit of time that runUntil and run repeat. Each step
 * advances the main looper by 20 ms, answers a new permission request, opens the next started
 * activity and logs a newly shown dialog. current reads the top of activities, so finishing an
 * activity changes what later steps act on.
 */
package android.deliveryboy.com;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric, doing the host's part and no more: it opens the
 * activities the app starts, answers the location permission request as a user who allows it,
 * gives the device a position and the geocoder its answers, and runs the main looper so that the
 * app's timers and callbacks fire while its network calls work in the background. With a log it
 * prints each screen the app reaches and each dialog it shows.
 */
public class Device {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity opened in this run, oldest first. Finished ones stay in the list, and current
     * skips them.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * What the app started that is not one of its own activities: the dialer, the settings.
     */
    final List<Intent> outside = new ArrayList<>();
    private final PrintStream log;
    /**
     * The last permission request already answered. getLastRequestedPermission keeps returning it,
     * so without this it would be answered on every step.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The last dialog logged, so each dialog is printed once.
     */
    private Dialog shownDialog;

    Device(PrintStream log) throws Exception {
        this.log = log;
        // PLACES is static and outlives a test, so it is emptied before this Device fills it.
        DeviceGeocoder.PLACES.clear();
        JSONArray orders = serverData().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            // Both ends of every order become known places, so the geocoder can resolve any order
            // address in either direction.
            for (String end : new String[]{"pickupFromDetail", "dropToDetail"}) {
                JSONObject place = orders.getJSONObject(i).getJSONObject(end);
                DeviceGeocoder.add(place.getString("address"), place.getDouble("latitude"), place.getDouble("longitude"));
            }
        }
        // The starting fix is the first route point expected for an order still on its way to
        // pickup.
        setPosition(41.8864, -87.6290);
    }

    /**
     * The server stand-in's data file: its accounts, orders and settings as each start loads them.
     */
    static JSONObject serverData() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server-data.json")), "UTF-8"));
    }

    /**
     * The port of the server that assets/www/manifest.json points the app at.
     */
    static int serverPort() throws Exception {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/www/manifest.json")), "UTF-8"));
        // Only the port of webserviceUrl is used; Uri.getPort gives -1 when the URL has none.
        return Uri.parse(manifest.getJSONObject("appData").getString("webserviceUrl")).getPort();
    }

    void setPosition(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Current wall-clock and elapsed-realtime stamps make the fix recent to any code that
        // compares them with now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * Taps the app's icon.
     */
    Splash launch() {
        return (Splash) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Opens the activity an intent names, as the system would: a singleTask activity that is open
     * gets the intent through onNewIntent.
     */
    Activity open(Intent intent) {
        // Intents without a component, or for another package, are recorded in outside and nothing
        // opens; the caller gets null.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return null;
        }
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            for (ActivityController<? extends Activity> controller : activities) {
                Activity open = controller.get();
                // Only a singleTask activity that is still open is reused. Every other launch
                // builds a new instance, even of an activity already in the list.
                if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && open.getClass().getName().equals(info.name)
                        && !open.isFinishing()) {
                    // Activities above it are finished, as the system clears a task, but they stay
                    // in the list.
                    for (ActivityController<? extends Activity> above : activities.subList(activities.indexOf(controller) + 1, activities.size())) {
                        above.get().finish();
                    }
                    controller.newIntent(intent);
                    show(open);
                    return open;
                }
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            activities.add(controller);
            show(controller.get());
            return controller.get();
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // An intent naming an activity that cannot be found fails the test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * The topmost activity that is not finishing.
     */
    Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i).get();
            }
        }
        // Returns null when nothing is open or every activity is finishing.
        return null;
    }

    /**
     * Runs the phone until the condition holds; fails after about twenty seconds.
     */
    void runUntil(BooleanSupplier done) {
        // Each of the 4000 steps moves the looper 20 ms and sleeps 5 ms. That gives 80 s of app
        // time and at least 20 s of real time. The condition is checked before each step, so one
        // that already holds costs nothing.
        for (int i = 0; i < 4000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            step();
        }
        throw new AssertionError("the app did not get there; now on " + current());
    }

    /**
     * Runs the phone for a while of the app's time, letting its network calls answer.
     */
    void run(long millis) {
        // Rounds up to whole 20 ms steps: run(100) makes 5 steps and run(1) makes one.
        for (long t = 0; t < millis; t += 20) {
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Activity top = current();
        // Only the topmost open activity's request is answered.
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // The system's answer ends the activity's pending request, as its dispatch would.
            ReflectionHelpers.setField(Activity.class, top, "mHasCurrentPermissionsRequest", false);
            // A new int array is all zeros, which is PERMISSION_GRANTED, so every requested
            // permission is reported as allowed.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Opens at most one started activity per step; activities started together open on the
        // following steps.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            open(next);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a new, showing dialog is logged; the same dialog hidden and shown again is not
        // logged twice.
        if (log != null && dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            log.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        try {
            // The real pause gives the background network threads time to deliver before the next
            // looper tick.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void show(Activity activity) {
        if (log != null) {
            log.println(activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
        }
    }

    /**
     * The texts a view shows: its visible text views' texts and its text fields' hints.
     */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView covers buttons and text fields, which give their text. A TextInputLayout gives
        // its hint. Other views add nothing, but their children are still walked.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof TextInputLayout ? ((TextInputLayout) view).getHint() : null;
        if (text != null && text.length() > 0) {
            // Newlines become spaces, so each texts result stays on one log line, with parts
            // joined by " | ".
            texts.append(texts.length() > 0 ? " | " : "").append(text.toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
