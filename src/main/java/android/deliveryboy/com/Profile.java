/*
 * Shows the signed-in delivery person's profile, taken from Global.map, with labels from
 * Global.languageSetting. It lets the user pick a new picture from the camera or gallery and sends
 * the edited fields to Global.DURL as a multipart POST. The chosen picture's file path travels
 * between steps through the default SharedPreferences key "my_image": onCreateView clears it,
 * onActivityResult writes it, and Update reads it to decide whether to attach a file. On success
 * the server's "data" object is copied back into Global.map. onCreateView must run first, because
 * it creates the loader dialog, the AQuery helper and the picture view that every later callback
 * uses.
 */
package android.deliveryboy.com;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.deliveryboy.com.utils.CircleImageViewBorder;
import android.deliveryboy.com.utils.Global;
import android.deliveryboy.com.utils.networks.volley.VolleyMultipartRequest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class Profile extends Fragment {

    /**
     * Refilled from the "my_image" preference on each Update call; empty means no new picture is
     * attached.
     */
    private String selectedImagePath = "";
    /**
     * Folder under Global.getStorageDirectory that holds "temp.jpg". selectImage, the camera
     * intent and onActivityResult each rebuild this same path, so all three must keep using this
     * name and file name.
     */
    private final String VIDEO_RECORDER_FOLDER = "VideoRecorder";
    /**
     * Request code passed to every requestPermissions call here; onRequestPermissionsResult
     * matches it to reopen the picture chooser.
     */
    final int PERMISSION_CODE = 637;
    AQuery aQuery;
    View view;
    /**
     * Loader created in onCreateView, shown by Update, and dismissed by the response listeners or
     * by onDestroyView.
     */
    ProgressDialog dialog;
    FileBody imagefile;
    /**
     * Round picture view, filled either by the download in onCreateView or by the image chosen in
     * onActivityResult.
     */
    CircleImageViewBorder rl;
    Uri selectedFileURI;


    /**
     * Builds the view, fills it from Global.map and wires four actions: the submit button, picture
     * picking, and three ways into ChangePassword.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.profile, container, false);

        // The toolbar belongs to the host activity. The try block keeps the screen loading if that
        // toolbar or its text view is absent.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        try {
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setText(Global.languageSetting.optString("dir_profile"));
            ((TextView) toolbar.findViewById(R.id.toolbar_tv)).setTextColor(Global.ToolbartextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the path means Update sends no picture from an earlier visit until the user
        // picks one again on this screen.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("my_image", "").commit();

        dialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss the loader while a request is in flight.
        dialog.setCancelable(false);
        dialog.setMessage(Global.loader_msg);

        aQuery = new AQuery(getActivity(), view);
        // Java string concatenation turns a missing map entry into the text "null", so an absent
        // "firstName" shows as "null Smith".
        aQuery.id(R.id.title_tv).text(Global.map.get("firstName") + " " + Global.map.get("lastName"));
        aQuery.id(R.id.mobile_tv).text("( " + Global.map.get("phone") + " )");
        aQuery.id(R.id.f_name).text(Global.map.get("firstName"));
        aQuery.id(R.id.l_name).text(Global.map.get("lastName"));
        aQuery.id(R.id.email_p).text(Global.map.get("email"));
        aQuery.id(R.id.mobile_p).text(Global.map.get("phone"));

        try {
            // "vehicleInformation" holds JSON text. If it is missing or unparsable, the exception
            // is swallowed and the field keeps its layout text.
            aQuery.id(R.id.vehicle).text(new JSONObject(Global.map.get("vehicleInformation")).optString("name"));
        } catch (Exception e) {

        }

        // Dummy text so the password field looks filled; changing it opens ChangePassword
        aQuery.id(R.id.password_ed).text("ekwfhekjfhsdklfjas");
        aQuery.id(R.id.my_pro).text(Global.languageSetting.optString("My_Profile"));
        aQuery.id(R.id.priv).text(Global.languageSetting.optString("Dd_Privacy_Setting"));
        ((TextInputLayout) view.findViewById(R.id.f_name_t)).setHint(Global.languageSetting.optString("Dd_First_Name"));
        ((TextInputLayout) view.findViewById(R.id.l_name_t)).setHint(Global.languageSetting.optString("Dd_Last_Name"));
        ((TextInputLayout) view.findViewById(R.id.email_p_t)).setHint(Global.languageSetting.optString("Dd_Email"));
        ((TextInputLayout) view.findViewById(R.id.mobile_p_t)).setHint(Global.languageSetting.optString("Dd_Phone_Number"));
        ((TextInputLayout) view.findViewById(R.id.vehicle_t)).setHint(Global.languageSetting.optString("Dd_Select_Vehicle_Type"));
        ((TextInputLayout) view.findViewById(R.id.password_ed_t)).setHint(Global.languageSetting.optString("DD_Password"));

        rl = (CircleImageViewBorder) view.findViewById(R.id.profile_pic);

        aQuery.id(R.id.update).getButton().setBackgroundColor(Global.firstBtnBgColor);
        aQuery.id(R.id.update).getButton().setText(Global.languageSetting.optString("forum_submit"));

        aQuery.id(R.id.update).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Update();
            }
        });


        ProgressBar img_pb = (ProgressBar) view.findViewById(R.id.img_pb);
        // Global.map must hold a "profilePic" entry. An empty string skips the download and only
        // hides the spinner.
        if (!Global.map.get("profilePic").isEmpty()) {
            aQuery.ajax(Global.map.get("profilePic").replace("http:", "https:"), Bitmap.class, 0, new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, Bitmap object, AjaxStatus status) {
                    super.callback(url, object, status);
                    if (object != null) {
                        // Forced to 300 by 300 without keeping the aspect ratio. The spinner is
                        // hidden below whether or not a bitmap arrived.
                        Bitmap bm = Bitmap.createScaledBitmap(object, 300, 300, false);
                        Drawable drawable = new BitmapDrawable(bm);
                        rl.setImageBitmap(bm);
                    }
                    img_pb.setVisibility(View.GONE);
                }
            });
        } else {
            img_pb.setVisibility(View.GONE);
        }

        aQuery.id(R.id.profile_pic).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API 23 and above grant permissions at runtime. If access is missing, the request
                // goes out, and onRequestPermissionsResult opens the chooser once the user grants
                // it. Older versions go straight to selectImage.
                if (Build.VERSION.SDK_INT > 22) {
                    if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE);
                        System.out.println("if of permission");
                    } else {
                        Global.hideKeyBoard(view.findViewById(android.R.id.content), getActivity());
                        System.out.println("else of permission");

                        selectImage();

                    }
                } else {
                    Global.hideKeyBoard(view.findViewById(android.R.id.content), getActivity());
                    System.out.println("else of <22");
                    selectImage();
                }
            }
        });

        // The row, the field's click and the field's touch all start ChangePassword, so the
        // password is never edited on this screen.
        LinearLayout password = view.findViewById(R.id.password);
        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.hideKeyBoard(view.findViewById(android.R.id.content), getActivity());
                Intent intent = new Intent(getActivity(), ChangePassword.class);
                startActivity(intent);
            }
        });

        EditText et = password.findViewById(R.id.password_ed);
        // The field must be enabled to receive the touches that the listener below consumes.
        et.setEnabled(true);

        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChangePassword.class);
                startActivity(intent);
            }
        });


        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The screen opens once per tap, on ACTION_UP. Returning true consumes every
                // touch, so the field never takes focus or shows the keyboard.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    Global.hideKeyBoard(view.findViewById(android.R.id.content), getActivity());
                    Intent intent = new Intent(getActivity(), ChangePassword.class);
                    startActivity(intent);
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Only grantResults[0] is examined, which is the first permission in the request array:
     * WRITE_EXTERNAL_STORAGE for a picture tap, CAMERA for the camera option.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // Code 100 goes on to the storage handling when its first result is granted and
                // fine location is held, returns when location is not held, and shows a toast
                // before going on when it is denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        } else return;

                    }
                } else {
                    Toast.makeText(getActivity(), Global.languageSetting.optString("permission_denied"), Toast.LENGTH_LONG).show();
                }
                // falls through to the storage permission handling
            case PERMISSION_CODE:

                // When permission is granted, the chooser reopens only if storage write is held.
                // Below API 23 the granted branch does nothing. A denial sends the user to this
                // app's system settings page.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            System.out.println("if");
                        } else {
                            System.out.println("else");
                            selectImage();
                        }
                    }

                } else {

                    Toast.makeText(getActivity(), "Allow Permission", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getActivity().getPackageName()));

                    startActivity(intent);
                }
        }
    }

    /**
     * Deletes any old temp.jpg first, so a stale capture cannot be decoded if the camera writes
     * nothing. It then shows a three-item chooser whose choice is matched by label text.
     */
    private void selectImage() {
        final CharSequence[] items = {Global.languageSetting.optString("camera_food"),
                Global.languageSetting.optString("gallary_food"), Global.languageSetting.optString("cancel_social_network")};

        File f = null;

        File directory;

        directory = Global.getStorageDirectory(getActivity());

        File folder = new File(directory, VIDEO_RECORDER_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        f = new File(folder.getPath(), "temp.jpg");
        if (f.exists()) {
            f.delete();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Add Photo!");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // org.json optString returns "" for a missing key. If two labels come out equal,
                // the first matching branch in this chain wins.
                if (items[item].equals(Global.languageSetting.optString("camera_food"))) {

                    // Taking a photo needs CAMERA as well. All three permissions are requested
                    // together, and the result goes through the PERMISSION_CODE case.
                    if (Build.VERSION.SDK_INT > 22 && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE);
                        } else {
                            try {
                                File directory;
                                File f = null;
                                directory = Global.getStorageDirectory(getActivity());

                                File folder = new File(directory, VIDEO_RECORDER_FOLDER);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }

                                f = new File(folder.getPath(), "temp.jpg");

                                Uri outputFileUri = null;
                                try {
                                    // The authority is the package name plus ".provider", which
                                    // must match the FileProvider declared for this app. If the
                                    // lookup throws, the code falls back to a plain file Uri.
                                    outputFileUri = FileProvider.getUriForFile(
                                            getActivity(),
                                            getActivity().getApplicationContext().getPackageName()
                                                    + ".provider", f);
                                } catch (Exception e) {
                                    Log.e("VideoRecorderActivity", "File Provider ERROR : " + e.getMessage());
                                }

                                if (outputFileUri == null)
                                    outputFileUri = Uri.fromFile(f);

                                Intent takePictureIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera app writes the full-size photo into this Uri. Request
                                // code 12345 selects the camera branch in onActivityResult.
                                takePictureIntent
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        outputFileUri);
                                startActivityForResult(takePictureIntent, 12345);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                } else if (items[item].equals(Global.languageSetting.optString("gallary_food"))) {

                    // Gallery results use request code 2, but any code other than 12345 takes the
                    // gallery branch in onActivityResult.
                    Intent intent_l = new Intent(Intent.ACTION_GET_CONTENT);
                    intent_l.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent_l, "Select File"),
                            2);


                } else if (items[item].equals(Global.languageSetting.optString("cancel_social_network"))) {
                    // This dialog is the chooser passed to the listener, which hides the
                    // ProgressDialog field, so only the chooser closes.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Turns a camera or gallery result into a displayed bitmap and a file path saved under
     * "my_image" for Update.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves both the picture and "my_image" as they were.
        if (resultCode == getActivity().RESULT_OK) {
            if (requestCode == 12345) {

                try {

                    File directory = Global.getStorageDirectory(getActivity());

                    File folder = new File(directory, VIDEO_RECORDER_FOLDER);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    // Same path the camera intent wrote to, rebuilt from the same directory and
                    // file name.
                    File f = new File(folder.getPath(), "temp.jpg");
                    String imagepath = f.toString();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes at full resolution. decodeFile returns null for a
                    // missing file, and getWidth then throws into the catch below, so nothing is
                    // shown or saved.
                    options.inSampleSize = 1;
                    Bitmap bitmap = BitmapFactory.decodeFile(f.toString(),
                            options);


                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
                    bitmap = Global.CenterCrop(bitmap);


                    // The comparison is exact and case-sensitive. Only a manufacturer string equal
                    // to "samsung" passes the path to Global.rotateSamsungImage.
                    if (Build.MANUFACTURER.equals("samsung")) {
                        rl.setBackgroundResource(0);
                        rl.setImageBitmap(Global.rotateSamsungImage(imagepath, bitmap));

                    } else {
                        Drawable drawable = new BitmapDrawable(bitmap);
                        rl.setBackgroundResource(0);
                        rl.setImageBitmap(bitmap);
                    }


                    // Saved only after display succeeds, so a failed decode leaves no path for
                    // Update.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("my_image", imagepath).commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                try {

                    // A null result intent makes this throw, and the catch below leaves the
                    // picture unchanged.
                    Uri selectedImage = data.getData();

                    String imagepath = null;

                    imagepath = Global.getPath(selectedImage, getActivity());


                    // For example, a first-column value of "image:1234" leaves the id "1234". That
                    // id is looked up as _ID in the external images table, and its DATA column
                    // gives the path.
                    if (imagepath == null) {
                        // Resolve the document id against the media store to get a file path
                        Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                                null, null, null, null);
                        cursor.moveToFirst();

                        String document_id = cursor.getString(0);
                        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
                        cursor.close();

                        cursor = getActivity().getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                null, MediaStore.Images.Media._ID + " = ? ",
                                new String[]{document_id}, null);
                        cursor.moveToFirst();
                        imagepath = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();
                    }
                    // Saved before decoding. A path that later fails to decode still reaches
                    // Update, which then tries to read that file.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("my_image", imagepath).commit();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagepath,
                            options);

                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();

                    bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth,
                            imageHeight, true);
                    if (Build.MANUFACTURER.equals("samsung")) {
                        rl.setBackgroundResource(0);
                        rl.setImageBitmap(Global.rotateSamsungImage(imagepath, bitmap));
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("my_image", imagepath).commit();
                    } else {
                        Drawable drawable = new BitmapDrawable(bitmap);
                        rl.setBackgroundResource(0);
                        rl.setImageBitmap(bitmap);
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("my_image", imagepath).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {
                selectedFileURI = data.getData();
                Log.d("", "File : " + new File(selectedFileURI.getPath().toString()).getName());
            }
        }
    }


    /**
     * Reads the current text of the form fields when the button is tapped, adds device and app
     * identifiers, and posts everything as method "registerDeliveryBoy".
     */
    public void Update(){
        try{
            dialog.show();
            Map<String, String> smap = new HashMap<>();
            Map<String, VolleyMultipartRequest.DataPart> file = new HashMap<>();

            smap.put("method", "registerDeliveryBoy");
            smap.put("deliveryBoyId",Global.deliveryBoyId);
            smap.put("firstName", aQuery.id(R.id.f_name).getText().toString());
            smap.put("lastName",   aQuery.id(R.id.l_name).getText().toString());
            smap.put("phone",  aQuery.id(R.id.mobile_p).getText().toString());
            smap.put("email",  aQuery.id(R.id.email_p).getText().toString());
            smap.put("appId",  Global.appId);
            smap.put("pageId",  Global.pageIdentifire);
            smap.put("availibityStatus", "1");
            smap.put("deviceId", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            smap.put("deviceType",  "android");
            smap.put("status", "1");
            smap.put("deviceToken",  Global.deviceToken);
            smap.put("loginLogoutStatus",  "0");

            // Coordinates are sent only when latitude is non-null and both strings are non-empty.
            if(Global.user_latitude!=null &&  Global.user_longitude.length()>0 && Global.user_latitude.length()>0){
                smap.put("lat",  Global.user_latitude);
                smap.put("longi", Global.user_longitude);
            }

            // An empty value means no picture was picked since this screen was created, so the
            // request carries no file part.
            selectedImagePath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("my_image", "");
            if (selectedImagePath.equals("")) {
                System.out.println("testing");
            } else {
                imagefile = new FileBody(new File(selectedImagePath));
                // The file's bytes travel as the "profilePic" part, named "my_image.png" and typed
                // image/jpeg whatever the source format.
                file.put("profilePic", new VolleyMultipartRequest.DataPart("my_image.png", Global.fullyReadFileToBytes(selectedImagePath), "image/jpeg"));
            }

            // A new queue is made per call and stopped by whichever listener runs, so each queue
            // serves one request.
            RequestQueue queue = Volley.newRequestQueue(getActivity());

            VolleyMultipartRequest jsonReq = new VolleyMultipartRequest(Request.Method.POST, Global.DURL, response -> {
            queue.stop();
            // The screen went away before the answer (its loader went with it, in
            // onDestroyView): there is nothing left to show it on.
            if (getActivity() == null) {
                return;
            }
            // Decoded with the platform default charset, which is UTF-8 on Android.
            String responseString = new String(response.data);

            try {
                dialog.dismiss();
                JSONObject jsonObject = null;
                JSONObject obj = new JSONObject(responseString);

                // Only a "status" of "1" counts as success; any other value shows the server's
                // "msg" in a dialog.
                if (obj.optString("status").equals("1")) {
                    Toast.makeText(getActivity(), new JSONObject(responseString).optString("msg"), Toast.LENGTH_LONG).show();

                    // Copy the updated profile fields into the shared profile map
                    jsonObject = new JSONObject(responseString).getJSONObject("data");
                    // Each key in "data" overwrites the same key in Global.map as a string. A
                    // nested object becomes JSON text, which suits "vehicleInformation" being
                    // parsed by new JSONObject in onCreateView.
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value  = jsonObject.optString(key);
                        Global.map.put(key,value);
                    }

                } else {
                    Global.customDialog(getActivity(), new JSONObject(responseString).optString("msg"));
                }

            } catch (Exception e) {
                // Bad JSON or a missing "data" object shows the exception message. The loader was
                // already dismissed above.
                Global.customDialog(getActivity(), e.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                queue.stop();
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                Global.customDialog(getActivity(), Global.server_notres);
        }
    }) {

        @Override
        protected Map<String, String> getParams() {
            return smap;
        }

        @Override
        protected Map<String, DataPart> getByteData() {
            return file;
        }
    };


            // 60000 ms timeout, one retry and a backoff multiplier of 1, so at most two attempts
            // of 60 seconds each.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
            queue.add(jsonReq);

        }catch (Exception e){
            // Any failure while building the request, such as reading the picture file, dismisses
            // the loader and shows the message. The inner try keeps that handling itself from
            // throwing.
            try{
                e.printStackTrace();
                dialog.dismiss();
                Global.customDialog(getActivity(), e.getMessage());
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume");
    }

    /**
     * The loader belongs to this view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is created in onCreateView, so it exists whenever a view was built.
        dialog.dismiss();
    }
}
