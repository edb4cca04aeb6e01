/*
 * Lets the user pick a place on a square osmdroid map, name it and save it as a geofence. Each
 * scroll of the map recomputes the centre point and a radius, which are kept in fields and shown
 * live in a label. The add button then either posts the place to a web service with the values
 * from the "Session" preferences or, when the launching intent carries the offline extra, saves it
 * in the local database and opens CheckInActivity with it. Buttons are disabled while a post runs
 * and re-enabled on validation failure or error dismissal. An expired session clears stored login
 * data and returns to MainActivity.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import in.bravatia.db.model.PlaceModel;
import in.bravatia.db.model.UserInfoModel;
import in.bravatia.models.Place;
import in.bravatia.models.ServerResponse;
import in.bravatia.ui.KipoSimpleDialog;
import in.bravatia.util.JSONWebTask;
import in.bravatia.util.NetworkTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class AddPlaceActivity extends FragmentActivity {
    //user inputs
    EditText nameEdit;
    //stored values
    private double latitude;
    /**
     * Together with latitude above, this is the map's starting point, read from the launching
     * intent and 0.0 when the extra is absent; the saved place uses mapCenter instead.
     */
    private double longitude;
    private String name;


    /**
     * Label for the radius computed on scroll; geoFenceRadius holds that value as whole metres and
     * stays 0 until the first scroll.
     */
    private TextView radius;

    //geofence related
    private int geoFenceRadius;
    /**
     * Null until the scroll listener first runs; both submit paths refuse to save while it is
     * null.
     */
    private LatLng mapCenter;
    private View mapOverlay;

    //offline related
    private boolean isOffline = false;

    //buttons
    private Button addPlace;
    private ImageView cancel;


    //OSM
            private MapView mapViewDroid;

    @Override
    @SuppressLint({ "NewApi", "SetTextI18n" })
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_place);

        radius = (TextView)findViewById(R.id.addPlace_radius);
        radius.setText(getString(R.string.addPlace_radius_label) + ":");
        mapOverlay = findViewById(R.id.geofence_overlay);

        //Grab location info from previous activity
        latitude = getIntent().getDoubleExtra("LATITUDE",0.0);
        longitude = getIntent().getDoubleExtra("LONGITUDE",0.0);
        // Only the presence of the extra is tested, so an IS_OFFLINE extra holding false still
        // selects the offline path.
        if(getIntent().hasExtra("IS_OFFLINE")){
            isOffline = true;
        }

        //Setup SQUARE proportion map
        RelativeLayout mapLayout = (RelativeLayout)  findViewById(R.id.addPlace_mapContainer);
        // The map container gets the full screen width for both width and height, so the map is
        // square; the cast requires the container's parent to be a LinearLayout.
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) mapLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        rl.width = width;
        rl.height = width;
        mapLayout.setLayoutParams(rl);

        //Setup mapview
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("in.bravatia");
        mapViewDroid = (MapView) findViewById(R.id.map_addPlace);
        mapViewDroid.setTileSource(TileSourceFactory.MAPNIK);

        //Prepare map center marker
        startMap();

        //Prepare name edittext
        nameEdit = (EditText) findViewById(R.id.addPlace_name);

        //When add button pressed
        addPlace = (Button) findViewById(R.id.addPlace_send);
        addPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The offline path skips the server and all session checks and saves the place
                // locally instead.
                if(!isOffline){
                    postPlace();
                }else{
                    startAddCheckIn();
                }
            }
        });

        //When cancel button pressed
        cancel = (ImageView) findViewById(R.id.addPlace_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apart from a finished save, cancelling is the only way out, because onKeyDown
                // swallows the back key.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // prevents the ScrollView from scrolling when we touch the map
        final ScrollView sv = (ScrollView) findViewById(R.id.main_scrollview);
        (findViewById(R.id.transparent_view)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        sv.requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;
                    default:
                        return true;
                }
            }
        });
    }

    private void startMap(){

        //Enable multi touch
        mapViewDroid.setMultiTouchControls(true);
        mapViewDroid.setTilesScaledToDpi(true);

        //Set initial zoom and center
        IMapController mapController = mapViewDroid.getController();
        mapController.setZoom(19);
        GeoPoint startPoint = new GeoPoint(latitude, longitude);
        // Centring and then animating both target the intent position, so the map opens on the
        // point passed in.
        mapController.setCenter(startPoint);

        //...animate to center
        mapViewDroid.getController().animateTo(startPoint);
        mapViewDroid.invalidate();

        //Setup scroll listener
        mapViewDroid.setMapListener(new MapListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public boolean onScroll(ScrollEvent event) {
                MapView currentMapView = event.getSource();
                Projection p = currentMapView.getProjection();
                // The centre pixel is half the view size and (gx, gy) is twice that, roughly the
                // bottom-right corner. For a 1081 x 1081 view these are (540, 540) and (1080,
                // 1080), so the radius is the ground distance from centre to corner, about half
                // the visible diagonal.
                int xpixels = currentMapView.getWidth()/2;
                int ypixels =  currentMapView.getHeight()/2;
                int gx =  xpixels * 2;
                int gy =  ypixels * 2;
                mapCenter = new LatLng(p.fromPixels(xpixels, ypixels).getLatitude(),p.fromPixels(xpixels, ypixels).getLongitude());
                LatLng gm = new LatLng(p.fromPixels(gx, gy).getLatitude(),p.fromPixels(gx, gy).getLongitude() );
                float[] distance = new float[1];
                // distanceBetween writes the distance in metres into distance[0]; the int cast
                // truncates it, so 37.8 m becomes 37.
                Location.distanceBetween( gm.latitude, gm.longitude, mapCenter.latitude, mapCenter.longitude, distance);
                geoFenceRadius = (int) distance[0];
                radius.setText(getString(R.string.addPlace_radius_label) + ": "  +  String.valueOf(geoFenceRadius) + " metros");

                // Returning false leaves the scroll event unconsumed by this listener.
                return false;
            }
            @Override
            public boolean onZoom(ZoomEvent event) {
                return false;
            }
        });
    }

    private void startAddCheckIn(){
        //check data
        this.name = nameEdit.getText().toString();
        // Only an empty name is rejected; a name made only of spaces passes.
        if (name.equals("")) {
            Toast.makeText(getApplicationContext(), "Por favor ingrese un nombre para el lugar", Toast.LENGTH_SHORT).show();
            name = "";
            return;
        }

        if(mapCenter==null){
            Toast.makeText(getApplicationContext(), "Por favor espere una ubicación para añadir el lugar", Toast.LENGTH_SHORT).show();
            return;
        }


        //Create new entry on local
        PlaceModel localPlace = new PlaceModel(name, mapCenter.latitude, mapCenter.longitude, new Date(), geoFenceRadius);
        // Saving gives the row its id, which is read next and passed on; the Integer.parseInt step
        // throws NumberFormatException if that id exceeds the int range.
        localPlace.save();
        long localPlaceId = localPlace.getId();

        //Open check in activity
        Intent myIntent = new Intent(getApplicationContext(), CheckInActivity.class);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The
        // extras carry the chosen centre, name, local id, radius and an offline flag of true.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myIntent.putExtra("LATITUDE", mapCenter.latitude);
        myIntent.putExtra("LONGITUDE", mapCenter.longitude);
        myIntent.putExtra("NAME", name);
        myIntent.putExtra("ID", Integer.parseInt(String.valueOf(localPlaceId)));
        myIntent.putExtra("RADIUS", geoFenceRadius);
        myIntent.putExtra("IS_OFFLINE", true);
        getApplicationContext().startActivity(myIntent);
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        finish();
    }

    /**
     * Shows a timed error dialog. The buttons stay disabled until it is dismissed; they are then
     * re-enabled or, for an expired session, the user is logged out.
     */
    private void showErrorDialog(String label, final boolean isFromSession){
        //error or success Dialog
        KipoSimpleDialog dialog = KipoSimpleDialog.buildDialog(KipoSimpleDialog.ERROR, label, AddPlaceActivity.this, 260, 340);
        dialog.showTimedModal(3000);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //User session expired
                if(!isFromSession){
                    addPlace.setEnabled(true);
                    cancel.setEnabled(true);
                }else{
                    unlogUser();
                }
            }
        });
    }

    private void unlogUser(){
        //Remove UserInfo db entry
        UserInfoModel.deleteAll(UserInfoModel.class);
        //Remove Session preferences entry
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Session", Context.MODE_PRIVATE).edit();
        // Clearing the whole Session file removes the session id, username and device key that
        // postPlace reads, along with every other value stored there.
        editor.clear();
        editor.apply();

    /*--------CLEANUP-----*/
        finish();
        //send to main activity
        Intent myIntent = new Intent(this, MainActivity.class);
        // The new task flag lets MainActivity start even though this activity has already called
        // finish.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    public void postPlace(){
        // Both buttons are disabled first, so a second tap cannot start another post; each early
        // return below that keeps the screen open re-enables them.
        addPlace.setEnabled(false);
        cancel.setEnabled(false);
        //check data
        this.name = nameEdit.getText().toString();
        if (name.equals("")) {
            Toast.makeText(getApplicationContext(), "Por favor ingrese un nombre para el lugar", Toast.LENGTH_SHORT).show();
            name = "";
            addPlace.setEnabled(true);
            cancel.setEnabled(true);
            return;
        }

        if(mapCenter==null){
            Toast.makeText(getApplicationContext(), "Por favor espere una ubicación para añadir el lugar", Toast.LENGTH_SHORT).show();
            addPlace.setEnabled(true);
            cancel.setEnabled(true);
            return;
        }

        //Retrieve shared preferences session values
        SharedPreferences prefs = getSharedPreferences("Session", Context.MODE_PRIVATE);
        String sess_session_id = prefs.getString("Session_id", "");
        String sess_username = prefs.getString("Username", "");
        String sess_key = prefs.getString("Global_device_id", "");

        // Missing any one of the three session values closes the screen outright instead of
        // re-enabling the buttons.
        if(sess_session_id.equals("") || sess_username.equals("") || sess_key.equals("")){
            Log.e("CheckInActivity", "Error on check in, missing session parameters");
            Toast.makeText(getApplicationContext(), "Error al agregar lugar. Reinicie la aplicación.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            //full api endpoint
            String[] parameters = { "https://ws1.api.example/api/json/user/createPlace?sess_username="
                    + URLEncoder.encode(sess_username, "utf-8") + "&sess_key=" + URLEncoder.encode(sess_key, "utf-8")
                    + "&sess_session_id=" + URLEncoder.encode(sess_session_id, "utf-8") };

            //data model
            Place place = new Place(this.name,mapCenter.latitude,mapCenter.longitude,geoFenceRadius);

            // The task runs asynchronously. It receives the Place built above and the endpoint
            // URL, whose three session values are URL-encoded as UTF-8.
            new JSONWebTask(getApplicationContext(),place){
                @Override
                protected void onPreExecute() {
                    Toast.makeText(getApplicationContext(), "Agregando lugar...", Toast.LENGTH_SHORT).show();
                    addPlace.setEnabled(false);
                    cancel.setEnabled(false);
                }

                @Override
                protected void  onPostExecute(ServerResponse response) {
                    // A null or empty body is reported as an unknown error, and the buttons return
                    // when the dialog closes.
                    if(response.getBody()!=null && !response.getBody().equals("")) {
                        //Check for unexpected session expired
                        JSONObject object = NetworkTools.getJSONObject(response.getBody());
                        // Any object with an error key is a failure, and its serialized text is
                        // searched for the session-expired message to choose between logout and a
                        // plain error. A body that yields no JSON object falls through to the
                        // success path.
                        if(object != null && object.has("error")){
                            //We have an error whatever it is
                            if(object.toString().contains("User session expired")){
                                showErrorDialog("La sesión ha expirado. Debes de ingresar de nuevo el token.",true);
                            }else {
                                showErrorDialog(getResources().getString(R.string.dialog_error_add_place),false);
                            }
                            return;
                        }
                        //return success result
                        Intent returnIntent = new Intent();
                        // RESULT_OK is set here, but the activity finishes only when the success
                        // dialog is dismissed.
                        setResult(Activity.RESULT_OK, returnIntent);

                        //give visual feedback
                        KipoApplication.trackEvent(AddPlaceActivity.this, "Add place", name);
                        KipoSimpleDialog dialog = KipoSimpleDialog.buildDialog(KipoSimpleDialog.SUCCESS,getResources().getString(R.string.dialog_success_add_place),AddPlaceActivity.this, 260, 340);
                        dialog.showTimedModal(3000);
                        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                finish();
                            }
                        });
                    }else{
                        //Error unknown
                        showErrorDialog(getResources().getString(R.string.dialog_error_add_place),false);
                    }
                }
            }.execute(parameters);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this branch is not expected to
            // run.
            Log.e("Encoding error", "This should never happen");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Every key except back goes to the default handler; back returns false without acting, so
        // it does nothing on this screen.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        //ignore back button
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the osmdroid map view once the activity is destroyed.
        mapViewDroid.onDetach();
    }
}
