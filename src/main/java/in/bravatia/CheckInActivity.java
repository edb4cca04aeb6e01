/*
 * Runs one check-in screen: it reads a place's name, id, coordinates and radius from the launching
 * intent, shows the point on an osmdroid map, and lets the user add a comment, a camera photo and
 * a filled form before sending. Online, postCheckIn posts the visit, then uses the returned
 * check-in id to chain postImage (which goes on to postForm when a form is attached) or postForm
 * alone. When a chain succeeds, a timed success dialog closes the screen. Offline, or when the
 * server answer is an error other than a session or device problem, addLocalCheckIn stores the
 * visit, image and form locally for later sync. A twenty-minute countdown, the cancel icon and
 * session errors end the screen with RESULT_CANCELED.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Ints;
import com.google.gson.Gson;
import com.greysonparrelli.permiso.Permiso;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import in.bravatia.db.CheckIn;
import in.bravatia.db.CheckinDBKt;
import in.bravatia.db.model.CheckInModel;
import in.bravatia.db.model.FormModel;
import in.bravatia.db.model.ImageModel;
import in.bravatia.db.model.UserInfoModel;
import in.bravatia.models.FillForm;
import in.bravatia.models.ServerResponse;
import in.bravatia.models.Visit;
import in.bravatia.ui.KipoSimpleDialog;
import in.bravatia.util.JSONWebTask;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.permission.Permission;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The check-in state lives in fields shared by the click handlers, activity results and network
 * callbacks. The attachment flags that onActivityResult sets decide later which uploads
 * postCheckIn chains.
 */
public class CheckInActivity extends FragmentActivity
{
    /**
     * Place name from the NAME extra; shown as the title and sent as place_name.
     */
    private String name = "";
    private String comment = "";
    /**
     * Absolute path of the captured photo; empty when none, and only used while sendPhoto is true.
     */
    private String attachmentPath = "";
    /**
     * Place id from the ID extra; 0 means no place id is put on the visit.
     */
    private int id = 0;
    /**
     * Read from an int extra but kept as a double, so a radius of 50 is sent as the string "50.0".
     */
    private double radius = 0;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * True when the launching intent carries IS_OFFLINE, whatever its value; then sending stores
     * locally and the form row is hidden.
     */
    private boolean isOffline = false;
    /**
     * Set by onActivityResult; they decide whether the visit is flagged with an image or form and
     * which uploads follow the check-in.
     */
    private boolean sendPhoto = false;
    private boolean sendForm = false;

    /**
     * Extra key under which the picture request's result intent carries the photo path.
     */
    public static String CHECKIN_PATH_EXTRA = "CHECKIN_PATH_EXTRA";

    /**
     * Request codes that onActivityResult uses to tell the camera result from the form result.
     */
    public static final int CHECKIN_PICTURE = 7;
    public static final int CHECKIN_FORM = 8;

    Button checkIn;
    Button forms;
    TextView timeCounterTextView;
    TextView placeName;
    EditText commentEdit;
    ImageView cancel;
    ImageView takePicture;
    ImageView formAttached;
    LinearLayout llCheckInForm;

    /**
     * Form returned by the form list; only read when sendForm is true, and given the server
     * check-in id before posting.
     */
    FillForm formToSend;

    private MapView mapView;
    /**
     * Kept so onDestroy can cancel it before onFinish runs on a destroyed screen.
     */
    private CountDownTimer counterCheckIn;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_check_in);

        // Missing numeric extras fall back to 0, which centres the map at 0,0 and leaves placeId
        // unset.
        name = getIntent().getStringExtra("NAME");
        id = getIntent().getIntExtra("ID", 0);
        latitude = getIntent().getDoubleExtra("LATITUDE", 0);
        longitude = getIntent().getDoubleExtra("LONGITUDE", 0);
        radius = getIntent().getIntExtra("RADIUS", 0);

        placeName = (TextView)findViewById(R.id.checkIn_placeName);
        placeName.setText(name);

        timeCounterTextView = (TextView)findViewById(R.id.checkIn_timeCounter);
        timeCounterTextView.setText("00:00");

        if(getIntent().hasExtra("IS_OFFLINE")){
            isOffline = true;
        }

        checkIn = (Button)findViewById(R.id.checkIn_send);
        forms = (Button)findViewById(R.id.checkIn_forms);

        // The button is disabled first so a second tap cannot start another post while one runs;
        // the error and retry paths turn it back on.
        checkIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn.setEnabled(false);
                if(!isOffline) {
                    postCheckIn();
                }else{
                    postCheckInOffline();
                }
            }
        });

        // The form list answers under CHECKIN_FORM, handled in onActivityResult.
        forms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FormListActivity.class);
                startActivityForResult(intent, CHECKIN_FORM);
            }
        });

        cancel = (ImageView)findViewById(R.id.checkIn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns RESULT_CANCELED, the same result the countdown gives when it
                // runs out.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        takePicture = (ImageView)findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        formAttached = (ImageView) findViewById(R.id.checkIn_form_attached);
        formAttached.setVisibility(View.INVISIBLE);

        commentEdit = (EditText)findViewById(R.id.checkIn_comment);
        // When the comment is still empty on a focus change, the soft keyboard is forced visible
        // so the required comment can be typed.
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(commentEdit.getText().toString().length() == 0)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        llCheckInForm = (LinearLayout) findViewById(R.id.ll_check_in_form);
        // Forms are only offered online; offline the row is removed from the layout with GONE.
        if(isOffline) {
            llCheckInForm.setVisibility(View.GONE);
        }

        //Map implementation
        Configuration.getInstance().setUserAgentValue("in.bravatia");

        // The osmdroid user agent is set above before the map view loads tiles, which come from
        // the MAPNIK source.
        mapView = (MapView) findViewById(R.id.map_checkIn);
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        startMap();

        // The countdown starts with the screen, so the user has twenty minutes to send before it
        // closes.
        startCounterCheckIn();

        // Focus is requested last; with an empty comment this lets the focus listener above open
        // the keyboard.
        commentEdit.requestFocus();

    }

    /**
     * Centres the map on the place at zoom 19 and adds a marker anchored at its middle. setCenter
     * places the view at once, animateTo moves to the same point, and invalidate redraws with the
     * new overlay.
     */
    private void startMap(){
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        IMapController mapController = mapView.getController();
        mapController.setZoom(19.0);

        GeoPoint startPoint = new GeoPoint(latitude, longitude);
        mapController.setCenter(startPoint);
        Marker startMarker = new Marker(mapView, this);
        startMarker.setPosition(startPoint );
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        startMarker.setIcon(getResources().getDrawable(R.drawable.marker));
        mapView.getOverlays().add(startMarker);
        mapView.getController().animateTo(startPoint);
        mapView.invalidate();
    }

    private void startCamera(){
        // The camera permission is checked first; without it a dialog offers to request it, and
        // the answer arrives in onRequestPermissionsResult.
        Permission permission = new Permission(MainActivity.mainActivityPermission, getApplicationContext());
        boolean cameraPermission = permission.checkCameraPermission();
        if (!cameraPermission){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("El permiso de la cámara es necesario para el uso de la aplicación. Habilita el permiso e intenta de nuevo.")
                    .setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(CheckInActivity.this, Permission.PERMISSIONS_CAMERA, Permission.REQUEST_CAMERA);
                        }
                    })
                    .setNegativeButton("Cancelar", null);

            builder.create().show();
        }
        else
        {
            // Even with permission, a device without a camera feature gets a toast instead of the
            // camera screen.
            if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Intent cameraIntent = new Intent(getApplicationContext(), CheckInCameraActivity.class);
                startActivityForResult(cameraIntent, CHECKIN_PICTURE);
            }else{
                Toast.makeText(getApplicationContext(), "Su dispositivo no tiene cámara para adjuntar una foto", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any requested permission was denied, the app's system settings page opens so it can
        // be granted by hand; the result is passed to Permiso in either case.
        if (Ints.contains(grantResults, PackageManager.PERMISSION_DENIED)){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", this.getPackageName(), null);
            intent.setData(uri);
            this.startActivity(intent);
        }
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the same Visit as postCheckIn from the stored server device id and saves it locally
     * at once. It makes no session or comment check and sets no datetime; the stored time comes
     * from addLocalCheckIn.
     */
    private void postCheckInOffline(){
        //General information
        SharedPreferences Pref = getSharedPreferences("Session", MODE_PRIVATE);
        String deviceID = Pref.getString("server_device_id", "");

        comment = commentEdit.getText().toString();

        Visit v = new Visit();
        v.deviceId = deviceID;
        v.comments = comment;
        v.latitude = String.valueOf(latitude);
        v.longitude = String.valueOf(longitude);
        v.place_name = name;
        // A zero id is the no-place case, so placeId keeps its default.
        if(id != 0){
            v.placeId = String.valueOf(id);
        }
        v.radius = String.valueOf(radius);
        // hasImage is the string "1" when a photo is attached; otherwise it keeps its default.
        if(sendPhoto){
            v.hasImage = "1";
        }

        addLocalCheckIn(v);
    }

    private void startCounterCheckIn(){
        // new CountDownTimer(waitTimeInMillis, intervalTimeInMillis)
        counterCheckIn = new CountDownTimer(1200000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Shows whole minutes and the leftover seconds. At 125,000 ms, minutes is 2 and
                // seconds is 125 minus 120, so the text is "2 min, 5 seg".
                String hms = String.format("%d min, %d seg",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                timeCounterTextView.setText(hms);
            }

            public void onFinish() {
                setResult(RESULT_CANCELED);
                finish();
            }
        }.start();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start reports the screen view to the application's tracking.
        KipoApplication.trackScreenView(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case CHECKIN_PICTURE:
                // A good picture result stores the path, shows the decoded photo on the camera
                // icon and sets sendPhoto. Any other result resets the icon and clears the path,
                // so retaking and then cancelling drops an earlier photo.
                if(RESULT_OK == resultCode && data.hasExtra(CHECKIN_PATH_EXTRA)){
                    attachmentPath = data.getStringExtra(CHECKIN_PATH_EXTRA);
                    Bitmap bitmap = BitmapFactory.decodeFile(attachmentPath);
                    takePicture.setImageBitmap(bitmap);
                    sendPhoto = true;
                }else {
                    takePicture.setImageResource(R.drawable.camera_button);
                    attachmentPath = "";
                    sendPhoto = false;
                }
                break;

            case CHECKIN_FORM:
                // A cancelled or empty form result clears sendForm and hides the attached mark,
                // dropping a form chosen before; formToSend itself is left unchanged.
                if(RESULT_OK == resultCode && data != null && data.hasExtra("EXTRA_FORM_FILL")){
                    formToSend = (FillForm) data.getSerializableExtra("EXTRA_FORM_FILL");
                    sendForm = true;
                    toggleAttachedForm(true);
                }else {
                    sendForm = false;
                    toggleAttachedForm(false);
                }
                break;

        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the mark keeps its space in the layout.
     */
    private void toggleAttachedForm(boolean attached){
        if(attached){
            formAttached.setVisibility(View.VISIBLE);
        }else{
            formAttached.setVisibility(View.INVISIBLE);
        }
    }

    public void postCheckIn(){
        //General information
        comment = commentEdit.getText().toString();

        // A comment is required online; with an empty one the buttons are re-enabled so the user
        // can type and tap again.
        if(comment.equals("")){
            Toast.makeText(getApplicationContext(), "Es necesario que ingreses un comentario para hacer el check-in" , Toast.LENGTH_SHORT).show();
            checkIn.setEnabled(true);
            cancel.setEnabled(true);
            comment = "";
            return;
        }

        SharedPreferences Pref= getSharedPreferences("Session", MODE_PRIVATE);
        String sessionID = Pref.getString("Session_id", "");
        String username = Pref.getString("Username", "");
        String global_deviceID = Pref.getString("Global_device_id", "");
        String serverDeviceID = Pref.getString("server_device_id","");

        // The login values for session, username and global device id are required; without any of
        // them the screen closes as cancelled rather than posting.
        if(sessionID.equals("") || username.equals("") || global_deviceID.equals("")){
            Log.e("CheckInActivity", "Error on check in, missing session parameters");
            Toast.makeText(getApplicationContext(),
                    "Error al registrarse. Reinicie la aplicación.", Toast.LENGTH_SHORT).show();

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Fill URL with params
        try{
            // Session values and device ids travel URL-encoded in the query string with a fixed
            // -06:00 offset; the Visit is handed to JSONWebTask separately.
            String URLparams = "https://ws1.tracker.example/api/json/device/addCheckIn?";
            URLparams = URLparams + "sess_username=" + URLEncoder.encode(username, "utf-8");
            URLparams = URLparams + "&sess_key=" + URLEncoder.encode(global_deviceID, "utf-8");
            URLparams = URLparams + "&sess_session_id=" + URLEncoder.encode(sessionID, "utf-8");
            URLparams = URLparams + "&sess_timezone_offset=" + URLEncoder.encode( "-06:00", "utf-8");
            // The server device id is sent both as id and as device_id.
            URLparams = URLparams + "&id=" + URLEncoder.encode( serverDeviceID, "utf-8");
            URLparams = URLparams + "&device_id=" + URLEncoder.encode(serverDeviceID, "utf-8");
            URLparams = URLparams + "&updated=true";

            final String[] params = {URLparams};

            final Visit v = new Visit();
            v.deviceId = serverDeviceID;
            v.comments = comment;
            v.latitude = String.valueOf(latitude);
            v.longitude = String.valueOf(longitude);
            v.place_name = name;
            if(id != 0){
                v.placeId = String.valueOf(id);
            }
            v.radius = String.valueOf(radius);
            if(sendPhoto){
                v.hasImage = "1";
            }
            // The current time is printed with toGMTString and parsed back with a matching English
            // UTC pattern, which drops the milliseconds. It is then written as wall-clock time in
            // America/Guatemala, so 18:30:00 UTC becomes 12:30:00, six hours behind. utcTime_aux
            // keeps the full time for the local record.
            final Date utcTime_aux = new Date();
            String temp = utcTime_aux.toGMTString();
            SimpleDateFormat dateFormat_aux = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            dateFormat_aux.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date utcCheckin =  dateFormat_aux.parse(temp);

            TimeZone zone = TimeZone.getTimeZone("America/Guatemala");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(zone);

            // The formatted time is URL-encoded before it goes on the visit: the space becomes a
            // plus sign and each colon becomes %3A.
            v.datetime = URLEncoder.encode(dateFormat.format(utcCheckin), "utf-8");

            new JSONWebTask(getApplicationContext(), v){
                @Override
                protected void onPreExecute(){
                    Toast.makeText(getApplicationContext(), "Registrándose..." , Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onPostExecute(ServerResponse result) {
                    try {
                        // Success needs a non-empty body that parses as JSON without an error key.
                        if (result != null && !result.getBody().equals("")) {
                            JSONObject jsonObject = NetworkTools.getJSONObject(result.getBody());
                            if (jsonObject != null && !jsonObject.has("error")) {

                                KipoApplication.trackEvent(CheckInActivity.this, "Checkin", name);
                                // On server success the check-in is also kept in the local
                                // check-in database with its full-millisecond time and the flag
                                // true; addLocalCheckIn passes false instead.
                                CheckIn checkin = new CheckIn(v.placeId, name, latitude, longitude, attachmentPath, comment, utcTime_aux.getTime(),true);
                                CheckinDBKt.getCheckinDB(getApplicationContext()).addCheckIn(checkin);

                                // The server's check-in id links the attachments. A photo goes
                                // first, and postImage then posts the form if there is one; a form
                                // alone is posted directly. With neither, the success dialog,
                                // timed at 4000, closes the screen when dismissed.
                                JSONObject jsonCheckin = jsonObject.getJSONObject("checkin");
                                if(sendPhoto){
                                    postImage(jsonCheckin.getString("id"));
                                }else if(sendForm){
                                    postForm(jsonCheckin.getString("id"));
                                }else{
                                    setResult(RESULT_OK);

                                    String checkIdStr = getResources().getString(R.string.dialog_success_checkin) +
                                            "\n Id: " + jsonCheckin.getString("id");

                                    final KipoSimpleDialog dialog =
                                            KipoSimpleDialog.buildDialog(
                                                    KipoSimpleDialog.SUCCESS, checkIdStr + "\n Fecha: " +
                                                            new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(Calendar.getInstance().getTime()), CheckInActivity.this, 260, 340);
                                    dialog.showTimedModal(4000);
                                    dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            finish();
                                        }
                                    });
                                }
                            }else {
                                // Error answers are sorted by their text. An expired session shows
                                // an error whose dismissal logs the user out. A missing or invalid
                                // device shows the server's error object and only re-enables the
                                // buttons. Anything else, including a body that does not parse, is
                                // saved locally.
                                if (jsonObject != null && jsonObject.toString().contains("User session expired")) {
                                    showErrorDialog("La sesión ha expirado. Debes de ingresar de nuevo el token.", true);
                                }else{
                                    if(jsonObject == null || (!jsonObject.toString().contains("Device does not exists") && !jsonObject.toString().contains("Invalid device id"))){
                                        addLocalCheckIn(v);
                                    }else {
                                        if (jsonObject != null) {
                                            showErrorDialog(jsonObject.getJSONObject("error").toString(), false);
                                        }
                                    }
                                }
                            }
                        } else {
                            // When the body is empty, the visit is saved locally and the buttons
                            // are re-enabled.
                            if (result != null && !result.getBody().contains("Device does not exists")) {
                                addLocalCheckIn(v);
                                checkIn.setEnabled(true);
                                cancel.setEnabled(true);
                            }
                        }
                    }catch (JSONException jsonE){
                        // JSON errors, such as a success answer without a checkin object or id,
                        // end in an error dialog; so do null values met while parsing. On
                        // dismissal the dialog re-enables the buttons.
                        showErrorDialog("Se encontró un problema de conexión. Asegúrate de tener activos los datos, reinicia la aplicación e intenta de nuevo.", false);
                        jsonE.printStackTrace();
                    }catch (NullPointerException nullEx){
                        showErrorDialog("Comunicación nula con el servidor. Asegúrate de tener activas tus redes. \nIntenta de nuevo.", false);
                    }
                }
            }.execute(params);
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (ParseException parE){
            parE.printStackTrace();
        }
    }

    /**
     * Logging out deletes the stored user info, clears every Session preference, closes this
     * screen and starts MainActivity in a new task.
     */
    private void unlogUser(){
        UserInfoModel.deleteAll(UserInfoModel.class);
        SharedPreferences Pref= getApplicationContext().getSharedPreferences("Session", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = Pref.edit();
        prefEditor.clear();
        prefEditor.apply();

        finish();

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    /**
     * Error dialog shared by every post path. It disables the send, cancel and camera controls
     * while shown. On dismissal a session error logs the user out; any other error re-enables send
     * and cancel, but not the camera control.
     */
    private void showErrorDialog(String msg, final boolean isFromSession){
        checkIn.setEnabled(false);
        cancel.setEnabled(false);
        takePicture.setEnabled(false);

        String messageStr = getResources().getString(R.string.dialog_error_checkin) + "\n" + msg;
        final KipoSimpleDialog dialog =
                KipoSimpleDialog.buildDialog(KipoSimpleDialog.ERROR, messageStr, this, 260, 340);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(!isFromSession) {
                    checkIn.setEnabled(true);
                    cancel.setEnabled(true);
                }else{
                    unlogUser();
                }
            }
        });
        dialog.showTimedModal(5000);
        dialog.show();
    }

    /**
     * Posts the filled form for a check-in the server has already accepted, so the form carries
     * the server's check-in id. It reads the same session values as postCheckIn and closes as
     * cancelled if any of the three required ones is missing.
     */
    private void postForm(final String checkInId){

        SharedPreferences Pref= getSharedPreferences("Session", MODE_PRIVATE);
        String sessionID = Pref.getString("Session_id", "");
        String username = Pref.getString("Username", "");
        String global_deviceID = Pref.getString("Global_device_id", "");
        String serverDeviceID = Pref.getString("server_device_id","");

        if(sessionID.equals("") || username.equals("") || global_deviceID.equals("")){
            Log.e("CheckInActivity", "Error on check in, missing session parameters");
            Toast.makeText(getApplicationContext(),
                    "Error al registrarse. Reinicie la aplicación.", Toast.LENGTH_SHORT).show();

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Fill URL with params
        try{
            // Only session parameters go in the query; the form, with its check-in id set, is
            // handed to JSONWebTask.
            String URLparams = "https://ws1.tracker.example/api/json/form/fillForm?";
            URLparams = URLparams + "sess_username=" + URLEncoder.encode(username, "utf-8");
            URLparams = URLparams + "&sess_key=" + URLEncoder.encode(global_deviceID, "utf-8");
            URLparams = URLparams + "&sess_session_id=" + URLEncoder.encode(sessionID, "utf-8");
            URLparams = URLparams + "&sess_timezone_offset=" + URLEncoder.encode( "-06:00", "utf-8");

            final String[] params = {URLparams};
            formToSend.setCheckinId(checkInId);
            new JSONWebTask(getApplicationContext(), formToSend){
                @Override
                protected void onPreExecute(){
                    Toast.makeText(getApplicationContext(), "Enviando formulario..." , Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onPostExecute(ServerResponse result) {

                    // A null result means no answer. The error dialog is shown and the buttons are
                    // re-enabled straight after, so a retry is possible before the dialog goes.
                    if(result == null)
                    {
                        showErrorDialog("No hemos podido enviar el formulario en este momento. Asegúrate que tengas conexión a Internet, espera un par de minutos, e intenta de nuevo.", false);
                        checkIn.setEnabled(true);
                        cancel.setEnabled(true);

                        return;
                    }

                    JSONObject jsonObject = NetworkTools.getJSONObject(result.getBody());
                    // A body that is not JSON or holds an error key is reported as a format
                    // problem, while the check-in itself already exists on the server.
                    if (jsonObject == null || jsonObject.has("error")) {
                        showErrorDialog("Se encontró un problema de formato de respuesta en el envío del Formulario. Intenta de nuevo.", false);
                        return;
                    }

                    KipoApplication.trackEvent(CheckInActivity.this, "Form post", "");
                    // RESULT_OK is set before the dialog, whose dismissal finishes the screen.
                    setResult(RESULT_OK);

                    String checkIdStr = getResources().getString(R.string.dialog_success_checkin) +
                            "\n Id: " + checkInId;

                    final KipoSimpleDialog dialog =
                            KipoSimpleDialog.buildDialog(
                                    KipoSimpleDialog.SUCCESS, checkIdStr + "\n Fecha: " +
                                            new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()).format(Calendar.getInstance().getTime()), CheckInActivity.this, 260, 340);
                    dialog.showTimedModal(4000);
                    dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    });

                }
            }.execute(params);
        } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
        }
    }

    /**
     * Uploads the photo at attachmentPath as a multipart image/jpeg part named image, with the
     * server check-in id in the query string. After that it posts the form if one is attached,
     * otherwise it shows the success dialog.
     */
    private void postImage(final String checkinId){
        //General information
        SharedPreferences Pref = getSharedPreferences("Session", MODE_PRIVATE);
        String sessionID = Pref.getString("Session_id", "");
        String username = Pref.getString("Username", "");
        String global_deviceID = Pref.getString("Global_device_id", "");

        if(sessionID.equals("") || username.equals("") || global_deviceID.equals("")){
            Log.e("CheckInActivity", "Error on check in, missing session parameters");
            Toast.makeText(getApplicationContext(),
                    "Error al enviar imagen. Reinicia la aplicación.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Fill URL with params
        try {
            String URLparams = "https://ws1.tracker.example/api/json/device/addCheckInImage?";
            URLparams = URLparams + "sess_username=" + URLEncoder.encode(username, "utf-8");
            URLparams = URLparams + "&sess_key=" + URLEncoder.encode(global_deviceID, "utf-8");
            URLparams = URLparams + "&sess_session_id=" + URLEncoder.encode(sessionID, "utf-8");
            URLparams = URLparams + "&sess_timezone_offset=" + URLEncoder.encode( "-06:00", "utf-8");
            URLparams = URLparams + "&checkin_id=" + URLEncoder.encode( checkinId, "utf-8");

            String[] params = {URLparams};

            // When the file does not exist, no request is made.
            File photoFile = new File(attachmentPath);

            if (photoFile.exists()) {
                // The timeout is 60*60*1000 = 3,600,000 ms, one hour.
                Ion.with(this)
                        .load("POST", params[0])
                        .setTimeout(60*60*1000)
                        .setMultipartFile("image", "image/jpeg", photoFile)
                        .asString()
                        .setCallback(new FutureCallback<String>(){

                            @Override
                            public void onCompleted(Exception e, String result) {
                                // The callback re-enables the camera control, which
                                // showErrorDialog may have disabled.
                                takePicture.setEnabled(true);
                                try {
                                    // Only a completed request with a non-null result counts as
                                    // sent; a null result shows a message asking to try again.
                                    if (e == null) {
                                        if(result != null) {
                                            if(sendForm){
                                                postForm(checkinId);
                                            }else {
                                                KipoApplication.trackEvent(CheckInActivity.this, "Image post", "");
                                                setResult(RESULT_OK);
                                                String checkIdStr = getResources().getString(R.string.dialog_success_checkin) +
                                                        "\n Id: " + checkinId;

                                                final KipoSimpleDialog dialog =
                                                        KipoSimpleDialog.buildDialog(
                                                                KipoSimpleDialog.SUCCESS, checkIdStr + "\n Fecha: " +
                                                                        new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(Calendar.getInstance().getTime()), CheckInActivity.this, 260, 340);
                                                dialog.showTimedModal(4000);
                                                dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        finish();
                                                    }
                                                });
                                            }
                                        }else{
                                            showErrorDialog("No hemos podido enviar la imagen en este momento. " +
                                                    "Asegúrate que tengas conexión a Internet, espera un par de minutos, e intenta de nuevo.", false);
                                        }
                                    }
                                }catch(Exception ex){
                                    // Any exception thrown while handling the answer is logged and
                                    // reported as a problem storing the photo.
                                    Log.d("Exception", ex.getMessage());
                                    showErrorDialog("No hemos podido almacenar la imagen, "+
                                            "revisa espacio disponible en tu tarjeta SD o "+
                                            "toma nuevamente la fotografía.", false);
                                }
                                // A failed request skips the e == null branch above and is
                                // reported here instead.
                                if (e != null) {
                                    showErrorDialog("No hemos podido enviar la imagen en este momento. " +
                                            "Reinicia la aplicación e intenta de nuevo. ", false);
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Encoding error", "This should never happen");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is not passed to the superclass, so the default back handling started there
        // does not run. The screen is left through the cancel icon, the countdown, or the end of a
        // post.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks whether to retry after a lost connection: No reports the screen as cancelled and closes
     * it, while OK only closes the dialog.
     */
    public void retryImagePost(){
        new AlertDialog.Builder(this)
                .setTitle("Error al enviar imagen")
                .setMessage("La conexión se perdió. ¿Deseas reintentar?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), "Checkin", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();


    }

    /**
     * Offers a choice after a failed store: save the visit locally, or retry postCheckIn with the
     * send button disabled, as the click handler does.
     */
    private void showAlertCheckIn(final Visit v){
        AlertDialog.Builder checkInAlert = new AlertDialog.Builder(this);

        checkInAlert.setTitle("Check-In");
        checkInAlert.setMessage("El check-in no se pudo almacenar, ¿qué deseas hacer?");

        checkInAlert.setNegativeButton("Guardar localmente", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addLocalCheckIn(v);
                dialog.dismiss();
            }
        });
        checkInAlert.setNeutralButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkIn.setEnabled(false);
                postCheckIn();
                dialog.dismiss();
            }
        });
        AlertDialog alert = checkInAlert.create();
        alert.show();
    }

    /**
     * Stores a visit for later sync. The CheckInModel is saved first because its generated id,
     * read after save, links the local CheckIn record, the pending image and the pending form.
     */
    private void addLocalCheckIn(Visit v){
        Date utcTime_aux = new Date();
        CheckInModel checkIn = new CheckInModel(v.deviceId,v.comments,v.latitude,
                v.longitude,v.placeId, v.place_name, v.radius, false, false, utcTime_aux);
        // hasImage and hasForm are set from sendPhoto and sendForm after construction.
        if(sendPhoto){
            checkIn.hasImage = true;
        }

        if(sendForm){
            checkIn.hasForm = true;
        }
        checkIn.save();

        long checkinId = checkIn.getId();

        // The CheckIn record takes the activity's comment field, filled just before by postCheckIn
        // or postCheckInOffline, and the place coordinates from the intent.
        CheckIn checkinOld = new CheckIn(v.placeId, name, latitude, longitude, attachmentPath, comment, utcTime_aux.getTime(),false, checkinId);
        CheckinDBKt.getCheckinDB(getApplicationContext()).addCheckIn(checkinOld);

        // Save the pending image
        if(sendPhoto){
            ImageModel imgModel = new ImageModel(attachmentPath, new Date(), checkinId);
            imgModel.save();
        }

        if(sendForm){
            SharedPreferences Pref= getSharedPreferences("Session", MODE_PRIVATE);
            String serverDeviceID = Pref.getString("server_device_id","");
            // The form fields are stored as JSON text, together with the form id and the server
            // device id, keyed to the local check-in id.
            String jsonFields = new Gson().toJson(formToSend.getFields());

            FormModel formModel = new FormModel(String.valueOf(formToSend.getFormId()), serverDeviceID, checkinId, jsonFields, new Date());
            formModel.save();
        }

        // Local saves also return RESULT_OK, so the caller sees success whether or not the server
        // got the check-in. The dialog, timed at 3000, closes the screen when dismissed.
        setResult(RESULT_OK);

        final KipoSimpleDialog dialog =
                KipoSimpleDialog.buildDialog(
                        KipoSimpleDialog.SUCCESS, "El check-in se guardó localmente exitosamente. Al tener conexión al servidor estos se sincronizarán. ", CheckInActivity.this, 260, 340);
        dialog.showTimedModal(3000);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map is detached and the countdown cancelled, so no tick or onFinish runs after the
        // screen is gone.
        mapView.onDetach();
        if (counterCheckIn != null) {
            counterCheckIn.cancel();
        }

    }
}
