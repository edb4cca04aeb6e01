/*
 * Shows the device's position on an osmdroid map as a marker with an accuracy circle, and reports
 * connectivity, pending check-ins and location state in a status banner. Fixes come from a
 * GoogleApiClient with fused location updates, which the first fix of 500 m or better switches off
 * again, and from broadcasts that the host passes to onLocationChange. The alertRequest flag links
 * the alert popup to both fix paths: while it is set, an accepted fix or the end of the popup's
 * countdown posts a manual alert with the last coordinates. onCreateView builds the views and the
 * popup, onActivityCreated configures the map and builds the client, and onConnected draws the
 * last known location and starts updates.
 */
package in.bravatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import in.bravatia.db.model.CheckInModel;
import in.bravatia.models.ServerResponse;
import in.bravatia.util.EventLog;
import in.bravatia.util.EventTransaction;
import in.bravatia.util.LocalizadorUpdate;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.SessionLocalizador;
import in.bravatia.util.SyncAsyncTask;
import in.bravatia.util.WebTask;
import in.bravatia.util.permission.Permission;
import in.bravatia.util.permission.PermissionUtil;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class MainFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so one inflated layout is shared by every instance; onCreateView detaches it from
     * its previous parent before inflating a replacement.
     */
    private static View view;
    private static int REQUEST_ID_MULTIPLE_PERMISSIONS = 666;
    private MapView mapView;

    // Variables Map
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Written in onConnected from the fused provider's last location; it can be null, and it keeps
     * its old value when that read throws SecurityException.
     */
    public static Location mLastLocation;
    /**
     * Read only in onCreateView: false makes the update prompt visible, and a value changed later
     * takes effect on the next view creation.
     */
    public static boolean isUpdated = true;
    /**
     * Set when the alert countdown starts and cleared by close or by postAlert once it sends;
     * while true, each accepted fix in KipoLocationListener or onLocationChange calls postAlert.
     */
    private boolean alertRequest = false;
    LatLng currentLatLng;
    /**
     * Stays null until setMarkerOnMap first draws; updateCurrentLocationMarker treats null as
     * "rebuild the client" instead of drawing.
     */
    Marker currentLocationMarker;
    private Circle accuracyCircle;

    //Variables Gps
    private KipoLocationListener mLocationListener;
    private boolean locating = false;
    /**
     * Created once on the first startLocationUpdates and reused by every later client.
     */
    private LocationRequest mLocationRequest;
    /**
     * True from startLocationUpdates until stopLocationListeners, which uses it to decide whether
     * updates must be removed from the client.
     */
    private boolean mRequestingLocationUpdates = false;

    private TextView tvUpdateMessage;
    TextView trackingMessage;
    ImageView statusIcon;
    private TextView tvCheckInCount;
    private ImageButton checkInPending;
    private TextView tvCheckInTooltip;

    //Elements main view
    Button locate_now_button;
    /**
     * Built once per onCreateView; its listeners read and write this fragment's alertRequest,
     * alert_button and mainActivity.
     */
    CustomAlertDialog alertDialog;
    Button alert_button;
    MainActivity mainActivity;
    EventLog elog;

    /**
     * Android re-creates fragments through this no-argument constructor, so it must stay public
     * and empty of required arguments.
     */
    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view left from an earlier instance may still sit in an old container; removing it
        // there first keeps that container from holding a stale layout.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // When inflation throws, the trace is printed and view keeps whatever it held before, so
        // the lookups below run against that earlier layout.
        try {
            view = inflater.inflate(R.layout.fragment_main, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }


        tvUpdateMessage = view.findViewById(R.id.tv_main_fragment_update);
        // A tap on the prompt hands off to LocalizadorUpdate.startGooglePlayIntent with the host
        // activity.
        tvUpdateMessage.setVisibility(isUpdated ? View.INVISIBLE : View.VISIBLE);
        tvUpdateMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LocalizadorUpdate localizadorUpdate = new LocalizadorUpdate(getActivity());
                localizadorUpdate.startGooglePlayIntent();
            }
        });


        trackingMessage = view.findViewById(R.id.tracking_message);
        statusIcon = view.findViewById(R.id.image_status_icon);

        tvCheckInCount = view.findViewById(R.id.tv_check_in_cant);
        // The count badge, tooltip and pending button start hidden; checkAndDisplay at the end of
        // this method shows them when there is anything pending.
        tvCheckInCount.setVisibility(View.INVISIBLE);

        tvCheckInTooltip = view.findViewById(R.id.tv_check_in_tooltip);
        tvCheckInTooltip.setVisibility(View.INVISIBLE);
        // Hiding the tooltip lasts only until the next checkAndDisplay, which shows it again while
        // pending rows remain.
        tvCheckInTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvCheckInTooltip.setVisibility(View.INVISIBLE);
            }
        });

        checkInPending = view.findViewById(R.id.btn_check_in_pending);
        checkInPending.setVisibility(View.INVISIBLE);
        checkInPending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeSync();
            }
        });

        // Rebuilds the client and disables this button; it is enabled again by an accepted fix, a
        // successful broadcast, or a touch on the transparent overlay.
        locate_now_button = view.findViewById(R.id.locate_now_button);
        locate_now_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualLocationUpdate();
            }
        });

        // Inflated without a parent because the PopupWindow built below hosts this layout
        // directly.
        LayoutInflater li = (LayoutInflater) requireActivity().getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view_alert = li.inflate(R.layout.alert_dialog, null);

        // Convert the dimensions from dp to pixels
        Resources r = getResources();
        // 380 dp and 300 dp are turned into pixels for the alert popup; at a density of 2.0 that
        // gives 760 px and 600 px. The second value is the popup width.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 380,
                r.getDisplayMetrics());
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                r.getDisplayMetrics());


        // The constructor takes the layout, then width, then height, which is why width is passed
        // before height here.
        alertDialog = new CustomAlertDialog(view_alert,width,height);
        alert_button = view.findViewById(R.id.alert_button);
        alert_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.open();
            }
        });

        // Brighten the display on touch
        View transparentLayout = view.findViewById(R.id.main_transparent_view);
        // Returning false leaves the touch unconsumed so the views underneath, such as the map,
        // still receive it; the touch also undoes the dimming that the popup's open applies.
        transparentLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                locate_now_button.setEnabled(true);
                mainActivity.brightenDisplay();
                return false;
            }
        });

        checkAndDisplay();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //find and create the map
        Configuration.getInstance().setUserAgentValue("in.bravatia");
        // The user agent is set just above, before any tile source is chosen, because osmdroid
        // sends it with its tile requests; the map is looked up here since onCreateView has
        // already filled view.
        mapView = view.findViewById(R.id.map_home);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        createMap();
    }

    private void createMap(){
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        IMapController mapController = mapView.getController();
        // Zoom 19 centred on MainActivity's default coordinates is shown until the first fix moves
        // the camera; buildGoogleApiClient then starts the fix that onConnected draws.
        mapController.setZoom(19);
        GeoPoint startPoint = new GeoPoint(MainActivity.defaultLat, MainActivity.defaultLong);
        mapController.setCenter(startPoint);
        buildGoogleApiClient();
    }

    /**
     * Replaces every map overlay with one accuracy circle and one marker, then animates the camera
     * to the point.
     */
    private void setMarkerOnMap(double latitude, double longitude, double accuracy){

        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
        // A detached fragment has no context, so the call returns without drawing and
        // currentLocationMarker keeps its previous value.
        if (getContext() == null){
            return;
        }
        Marker startMarker = new Marker(mapView,getContext());
        startMarker.setPosition(geoPoint);
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        startMarker.setIcon(getResources().getDrawable(R.drawable.marker));

        //Make circle to represent accuracy
        Polygon circle = new Polygon(mapView);
        // osmdroid takes the radius in metres, so an accuracy of 25.0 gives a circle 25 m wide in
        // radius around the fix.
        List<GeoPoint> circlePoints = Polygon.pointsAsCircle(geoPoint,accuracy);
        circle.setPoints(circlePoints);
        circle.setFillColor(getResources().getColor(R.color.accuracy_circle));
        circle.setStrokeWidth(0f);

        // Clearing first keeps exactly one marker and circle on the map; the circle is added
        // before the marker so the marker is drawn above it.
        if(mapView.getOverlays().size() > 0){
            mapView.getOverlays().clear();
        }
        mapView.getOverlays().add(circle);
        mapView.getOverlays().add(startMarker);
        mapView.getController().animateTo(geoPoint);
        mapView.invalidate();
        currentLocationMarker = startMarker;
    }


    /**
     * On platforms with runtime permissions this returns without a client while location
     * permission is missing. Every call stops and disconnects the previous client, replaces
     * mGoogleApiClient with a new client and connects it, and onConnected then starts a fresh
     * round of updates.
     */
    protected synchronized void buildGoogleApiClient() {

        if (PermissionUtil.hasToCheckPermissions()){
            Permission per = new Permission(mainActivity,getContext());
            if (!per.checkLocationPermission()){
                return;
            }
        }
        // The previous client's updates are removed and it is disconnected before mGoogleApiClient
        // is replaced, so no old listener keeps firing.
        stopLocationListeners();
        mGoogleApiClient = new GoogleApiClient.Builder(requireContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }


    @SuppressLint("SetTextI18n")
    private void executeSync() {
        // The button stays disabled until the task's delayed callback or the already-syncing
        // branch re-enables it, which blocks repeated taps.
        checkInPending.setEnabled(false);
        trackingMessage.setText("Enviando check-ins pendientes...");
        SyncAsyncTask syncTask = new SyncAsyncTask(){
            @Override
            protected void onPostExecute(Boolean bool) {
                trackingMessage.setText("Check-ins enviados!!");
                // Created inside onPostExecute, which runs on the main thread, so after 5000 ms
                // the banner is reset, the badge recounted and SyncAsyncTask.isSync cleared; a new
                // sync can start only after that delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackingMessage.setText("Teléfono en línea.");
                        checkAndDisplay();
                        SyncAsyncTask.isSync = false;
                        checkInPending.setEnabled(true);
                    }
                }, 5000);

                super.onPostExecute(bool);
            }
        };
        // When the static isSync flag is still set, no task is started and the view only refreshes
        // the pending count.
        if (!SyncAsyncTask.isSync ) {
            syncTask.execute(getActivity());
        }
        else {
            trackingMessage.setText("...");
            checkAndDisplay();
            checkInPending.setEnabled(true);
        }


    }

    private void checkAndDisplay(){
        // Counts CheckInModel rows whose CHECK_IN_ID_WEB column is empty.
        long numPendings = CheckInModel.count(CheckInModel.class,
                "CHECK_IN_ID_WEB = ?",new String[]{""});
        if (numPendings > 0) {
            tvCheckInCount.setVisibility(View.VISIBLE);
            tvCheckInTooltip.setVisibility(View.VISIBLE);
            checkInPending.setVisibility(View.VISIBLE);
            // Counts 1 to 8 are shown as digits, so 3 shows "3", while 9 and above show "9+".
            if(numPendings < 9){
                tvCheckInCount.setText(String.valueOf(numPendings));
            }else{
                tvCheckInCount.setText("9+");
            }
        } else {
            tvCheckInCount.setVisibility(View.INVISIBLE);
            tvCheckInTooltip.setVisibility(View.INVISIBLE);
            checkInPending.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every tap starts a new client connection, whose onConnected draws the last location and
     * requests fresh updates.
     */
    private void manualLocationUpdate() {
        buildGoogleApiClient();
        disableLocateNowButton();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Runs on every start, passing this fragment along with the activity to
        // SessionLocalizador.
        SessionLocalizador sessionLocalizador = new SessionLocalizador(getActivity(),this);
        sessionLocalizador.checkSession();
    }


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity; any other activity throws
        // ClassCastException here.
        mainActivity = (MainActivity) activity;
        elog = EventLog.getInstance(mainActivity.getApplicationContext());
    }

    /**
     * Also switches the banner to the locating state, even when the button does not exist yet.
     */
    public void disableLocateNowButton() {
        if (locate_now_button != null) {
            locate_now_button.setEnabled(false);
        }

        showLocating();
    }

    public void enableLocateNowButton() {
        if (locate_now_button != null) {
            locate_now_button.setEnabled(true);
        }
    }


    /**
     * Each show method returns early while statusIcon is null, that is before onCreateView has
     * run.
     */
    public void showDisconnected() {
        if (statusIcon == null){
            return;
        }
        statusIcon.setImageResource(R.drawable.redcr);
        trackingMessage.setText(getString(R.string.tracking_message));
        trackingMessage.setTextColor(Color.WHITE);
        trackingMessage.setVisibility(View.VISIBLE);
    }

    public void showConnected() {
        if (statusIcon == null){
            return;
        }

        // getString needs an attached fragment, so nothing changes when getActivity is null.
        if(getActivity() != null) {
            statusIcon.setImageResource(R.drawable.iebtn);
            trackingMessage.setBackgroundResource(R.color.green);
            trackingMessage.setText(getString(R.string.tracking_message_online));
            trackingMessage.setTextColor(Color.WHITE);
            trackingMessage.setVisibility(View.VISIBLE);
        }
    }

    public void showCompletelyOffline() {
        if (statusIcon == null){
            return;
        }

        statusIcon.setImageResource(R.drawable.redcr);
        trackingMessage.setText(getString(R.string.tracking_message_offline));
        trackingMessage.setTextColor(Color.WHITE);
        trackingMessage.setVisibility(View.VISIBLE);
    }

    public void showNoLocationFound() {
        if (statusIcon == null){
            return;
        }

        statusIcon.setImageResource(R.drawable.redcr);
        trackingMessage.setText(getString(R.string.tracking_message_nolocationfound));
        trackingMessage.setTextColor(Color.WHITE);
        trackingMessage.setVisibility(View.VISIBLE);
    }

    public void showLocating() {
        if (statusIcon == null){
            return;
        }

        statusIcon.setImageResource(R.drawable.iebtn);
        trackingMessage.setBackgroundResource(R.color.green);
        trackingMessage.setText(getString(R.string.tracking_message_locating));
        trackingMessage.setTextColor(Color.WHITE);
        trackingMessage.setVisibility(View.VISIBLE);
    }


    /**
     * Refreshes the marker from the last network-provider fix when one is already on the map, then
     * chooses the banner from internet and provider state.
     */
    public void checkConnectivity() {
        // Check the location providers and the internet connection
        LocationManager locationManager =
                (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // With no marker yet, updateCurrentLocationMarker would rebuild the client instead of
        // drawing, so this step is skipped until a marker exists.
        if (currentLocationMarker != null) {
            // Do something first in-case we are able to retrieve a last known location
            try {
                Location lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastNetwork != null) {
                    updateCurrentLocationMarker(lastNetwork.getLatitude(), lastNetwork.getLongitude(),
                            lastNetwork.getAccuracy());
                }
            } catch (SecurityException e) {
                Log.e("LOCALIZADOR", "El permiso de localización no se autorizó");
            }

        }
        // Internet plus either provider shows connected; internet with both providers off shows no
        // location found; no internet with both off shows completely offline; no internet with one
        // provider on shows disconnected.
        if (NetworkTools.internetConnectionAvailable(getActivity().getApplicationContext())) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.showConnected();
            } else {
                this.showNoLocationFound();
            }

        } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.showCompletelyOffline();
        } else {
            this.showDisconnected();
        }
    }



    /**
     * Asks the user to enable location services when both providers are off
     */
    private void validateLocationServices() {
        // A provider whose state cannot be read counts as disabled, so exceptions can only make
        // the prompt more likely.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The prompt appears only when both GPS and network providers are off; it is raised again
        // on every resume until one is enabled.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setMessage("Para que la aplicación funcione corréctamente debes habilitar los Servicios de Ubicación del teléfono.");

            alertDialogBuilder.setPositiveButton("Habilitar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The settings screen is started with FLAG_ACTIVITY_NEW_TASK.
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(myIntent);

                        }
                    });
            alertDialogBuilder.setNegativeButton("Cancelar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            paramDialogInterface.dismiss();
                        }
                    });
            alertDialogBuilder.show();
        }


    }

    /**
     * Before any marker exists the coordinates are dropped and a new client is built; its
     * onConnected draws from the fused last location instead.
     */
    private void updateCurrentLocationMarker(double latitude, double longitude, double accuracy) {
        if (currentLocationMarker == null) {
            buildGoogleApiClient();
        } else {
            setMarkerOnMap(latitude,longitude,accuracy);
        }
    }

    /**
     * Handles a location change broadcast
     */
    public void onLocationChange(Intent intent) {
        // LOCATION_CHANGE_EXTRA equal to LOCATION_CHANGE_OK means a fix was found. When that extra
        // is present with any other value, the broadcast counts as a failure.
        if (intent.hasExtra("LOCATION_CHANGE_EXTRA")) {
            if (intent.getIntExtra("LOCATION_CHANGE_EXTRA", MainActivity.LOCATION_CHANGE_ERROR) == MainActivity.LOCATION_CHANGE_OK) {

                if (intent.hasExtra("LATITUDE_CHANGE") && intent.hasExtra("LONGITUDE_CHANGE")) {
                    // Both coordinates must be present; without them the map and popup are left
                    // alone, yet the button is still enabled and the banner shows connected.
                    double latitude = intent.getDoubleExtra("LATITUDE_CHANGE", 0.0);
                    double longitude = intent.getDoubleExtra("LONGITUDE_CHANGE", 0.0);
                    double accuracy = intent.getDoubleExtra("ACCURACY_CHANGE", 0.0);
                    // A latitude or longitude of exactly 0.0 is treated as no fix, so such a
                    // broadcast does not move the marker.
                    if (latitude != 0.0 && longitude != 0.0 && mapView != null) {
                        updateCurrentLocationMarker(latitude,longitude,accuracy);
                        // Check if the alert dialog is showing
                        if(alertDialog != null && alertDialog.isShowing() ){
                            // Speed, battery and altitude are read only while the popup is open,
                            // since only postAlert uses them.
                            double speed = intent.getDoubleExtra("SPEED_CHANGE", 0.0);
                            int battery = intent.getIntExtra("BATTERY_CHANGE", 0);
                            double altitude = intent.getDoubleExtra("ALTITUDE_CHANGE",0.0);
                            alertDialog.setLocationValues(latitude,longitude,accuracy,altitude,battery,speed);
                            if(alertRequest){
                                alertDialog.postAlert();
                            }
                        }
                    }
                }

                enableLocateNowButton();
                showConnected();
            } else {
                // On failure a pending alert switches the popup to its error view, which closes
                // itself after 3 seconds.
                if(alertRequest){
                    alertDialog.error();
                }
                showNoLocationFound();
            }
        }
    }


    /*GPS CONFIG*/


    /**
     * Sets up the location request and starts requesting location updates
     * when the client is connected.
     */
    protected void startLocationUpdates() {
        // The flag is set even when the client is not connected and no request is made, so a later
        // stopLocationListeners still runs its removal check.
        mRequestingLocationUpdates = true;
        if (mLocationListener == null) {
            mLocationListener = new KipoLocationListener();
        }

        // Define the location request.
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            // Set the desired interval for active location updates, in milliseconds.
            mLocationRequest.setInterval(5000);
            // Set the fastest rate for active location updates.
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // Updates are requested only on a connected client, which is the case when this is called
        // from onConnected.
        if (mGoogleApiClient.isConnected()) {
            try {
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
            } catch (SecurityException e) {
                Log.e("LOCALIZADOR", "El permiso de localización no se autorizó");
            }
        }
    }

    public void stopLocationListeners() {
        // The client is disconnected too, even while it is still connecting, so the next location
        // request has to build a new one through buildGoogleApiClient.
        if (mRequestingLocationUpdates) {
            // Removal needs a connected client; the disconnect below runs in either case.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            }

            mRequestingLocationUpdates = false;
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public int getBatteryLevel(){
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything.
        Intent batteryIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if(level == -1 || scale == -1){
            return 50;
        }
        // A missing level or scale yields 50; otherwise the level is scaled to percent with
        // integer division, so level 2 of scale 3 gives 200 / 3 = 66.
        return (level * 100) / scale;
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // If the permission check throws, the static mLastLocation keeps its previous value
            // and that older fix is drawn below.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
            Log.e("LOCALIZADOR", "El permiso de localización no se autorizó");
        }
        if (mLastLocation != null) {
            currentLatLng = new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude());
            // The first fix draws directly; updateCurrentLocationMarker would otherwise rebuild
            // the client, and with the marker now set its call below redraws the same point.
            if(currentLocationMarker == null){
                setMarkerOnMap(mLastLocation.getLatitude(),mLastLocation.getLongitude(),mLastLocation.getAccuracy());
            }
            updateCurrentLocationMarker(mLastLocation.getLatitude(), mLastLocation.getLongitude(),mLastLocation.getAccuracy());
            Log.e("LOCALIZADOR", "Lat: " + String.valueOf(mLastLocation.getLatitude()) + " Long: " + String.valueOf(mLastLocation.getLongitude()));

        }
        // Updates are started whether or not a last location was available, so a client with no
        // cached fix still obtains one.
        startLocationUpdates();
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected at once, and onConnected then requests updates
        // again.
        mGoogleApiClient.connect();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears the support Fragment's private mChildFragmentManager field after detaching;
            // if the field is missing or inaccessible, the failure is rethrown as
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check the status of connectivity, provide UI feedback
        this.checkConnectivity();
        // Both checks run on every resume, so returning from the location settings screen
        // refreshes the banner and, while both providers are still off, shows the prompt again.
        this.validateLocationServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes updates and disconnects the client before the map view is detached.
        stopLocationListeners();
        mapView.onDetach();
    }


    /**
     * GPS Method
     */

    private class KipoLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            Log.e("LOCALIZADOR UPDATE", "Lat: " + String.valueOf(location.getLatitude()) + " Long: " + String.valueOf(location.getLongitude()) + " Accuracy: " + location.getAccuracy());
            // Fixes with accuracy worse than 500 m are ignored and updates keep running, so 620 m
            // is skipped while 480 m is accepted.
            if (location.getAccuracy() > 500) {
                return;
            }

            updateCurrentLocationMarker(location.getLatitude(), location.getLongitude(),location.getAccuracy());

            // The first accepted fix ends this round: updates are removed and the client
            // disconnected until the next buildGoogleApiClient.
            stopLocationListeners();
            enableLocateNowButton();
            showConnected();

            // A pending alert is filled with this fix and the current battery level, then
            // postAlert sends it and clears alertRequest.
            if (alertRequest) {
                alertDialog.setLocationValues(location.getLatitude(),location.getLongitude(),location.getAccuracy(),
                        location.getAltitude(), getBatteryLevel(), location.getSpeed());
                alertDialog.postAlert();
            }

        }
    }

    /*Custom Dialog for the alert button*/
    private class CustomAlertDialog extends PopupWindow {
        /**
         * Popup that runs a three-second countdown and then posts a manual alert with the
         * coordinate, accuracy, altitude, speed and battery fields below; open resets those to
         * zero so stale values are never sent.
         */
        TextView second_counter;
        /**
         * Stops the countdown loop when true; postAlert also treats it as a reason to request a
         * new fix instead of sending.
         */
        boolean canceled = false;
        RelativeLayout mainLayout;
        RelativeLayout counterLayout;
        RelativeLayout resultLayout;
        Button mainButton;
        ImageView resultImage;
        TextView resultText;
        ImageView secondsAnimationView;
        AnimationDrawable loadingAnimation;
        Button cancelButton;
        double latitude;
        double longitude;
        double accuracy;
        double altitude;
        double speed;
        int battery;


        public CustomAlertDialog(final View layout, int width, int height) {
            super(layout, width, height);

            //Get views
            mainLayout = layout.findViewById(R.id.alert_main_layout);
            counterLayout = layout.findViewById(R.id.alert_counter_layout);
            resultLayout = layout.findViewById(R.id.alert_result_layout);
            mainButton = layout.findViewById(R.id.main_alert_button);
            resultImage = layout.findViewById(R.id.success_ninja);
            resultText = layout.findViewById(R.id.text_result);
            secondsAnimationView = layout.findViewById(R.id.second_counter_gif);
            // Clearing the image bitmap leaves the background AnimationDrawable visible, and that
            // drawable is taken as the loading animation.
            secondsAnimationView.setImageBitmap(null);
            if(loadingAnimation == null){
                loadingAnimation = (AnimationDrawable) secondsAnimationView.getBackground();
            }

            // Not focusable but outside-touchable with a background drawable, so touches outside
            // reach the interceptor below as ACTION_OUTSIDE.
            setFocusable(false);
            setOutsideTouchable(true);
            setBackgroundDrawable(new BitmapDrawable());
            mainButton.setOnClickListener(new Button.OnClickListener(){
                public void onClick(View view){
                    alertRequest = true;
                    // Restarting the animation is posted to the view so it runs on its message
                    // queue; a running animation is stopped first so it begins from the first
                    // frame.
                    secondsAnimationView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingAnimation.isRunning()) {
                                loadingAnimation.stop();
                            }
                            loadingAnimation.start();
                        }
                    });
                    second_counter = layout.findViewById(R.id.counter_label);
                    // Shows "03" in large text, counts down, then switches to a smaller
                    // "Enviando..." and posts only if alertRequest is still true, so a close
                    // during the countdown sends nothing.
                    AlertSecondCounter async =new AlertSecondCounter() {
                        @Override
                        protected void onPreExecute() {
                            second_counter.setText("03");
                            second_counter.setTextSize(70);
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                            second_counter.setText("Enviando...");
                            second_counter.setTextSize(20);
                            if(loadingAnimation.isRunning()){
                                loadingAnimation.stop();
                            }
                            if(alertRequest){
                                postAlert();
                            }
                        }
                    };
                    async.execute();
                    showCounterLayout();
                }
            });
            cancelButton = layout.findViewById(R.id.alert_cancel_button);
            cancelButton.setOnClickListener(new Button.OnClickListener(){
                public void onClick(View view){
                    close();
                }
            });
            setAnimationStyle(R.style.PopupAnimation);

            // Any touch outside the popup closes it; returning false lets the event continue to
            // normal handling.
            setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                         close();
                    }
                    return false;
                }
            });
        }

        /**
         * Counts down from 3 on a background thread, publishing each value for the label; it
         * returns 1 after reaching zero and 0 when canceled stops the loop.
         */
        private abstract class AlertSecondCounter extends AsyncTask<Void,String,Integer> {
            int counter = 3;
            /**
             * Pads to two digits, so 3 is published as "03".
             */
            DecimalFormat df = new DecimalFormat("00");


            @Override
            protected Integer doInBackground(Void... params) {
                canceled = false;
                while (!canceled) {
                    publishProgress(df.format(counter));
                    try {
                        // Trace: "03", wait 1 s, "02", wait 1 s, "01", wait 1 s, "00", wait 200
                        // ms, then return 1, about 3.2 s in all; an interrupted sleep is printed
                        // and the count continues.
                        if (counter == 0) {
                            Thread.sleep(200);
                            return 1;
                        }
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter -= 1;
                }
                return 0;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                second_counter.setText(values[0]);
            }
        }

        private void setLocationValues(double lat, double lng, double acc, double alt, int bat,double spe){
            latitude = lat;
            longitude = lng;
            accuracy = acc;
            speed = spe;
            battery = bat;
            altitude = alt;
        }

        private void postAlert(){
            // Without coordinates, or after a cancel, no request is sent; a fresh fix is
            // requested. While alertRequest stays true, the next accepted fix posts the alert.
            if(latitude == 0.0 || longitude == 0.0 || canceled){
                manualLocationUpdate();
                return;
            }
            // Clearing the flag here keeps the countdown end, onLocationChange and
            // KipoLocationListener from sending this alert a second time.
            alertRequest = false;
            final EventTransaction trans = new EventTransaction("Manual alert", elog);
            // Session id, username and both device ids come from the "Session" preferences, each
            // defaulting to an empty string when absent.
            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
            String session_id = sharedPreferences.getString("Session_id", "");
            String username = sharedPreferences.getString("Username","");
            String global_device_id = sharedPreferences.getString("Global_device_id","");
            String server_device_id = sharedPreferences.getString("server_device_id","");
            // Runs with NetworkTools.LONG_TIMEOUT; its onPostExecute decides success or error and
            // commits the event transaction either way.
            WebTask task = new WebTask(requireActivity().getApplicationContext(), NetworkTools.LONG_TIMEOUT, true) {
                @Override
                protected void onPostExecute(ServerResponse response) {
                    // Every response, good or bad, sets canceled and zeroes the stored values, so
                    // a later postAlert without open and a new fix asks for a fresh location
                    // instead of resending.
                    canceled = true;
                    latitude = longitude = accuracy = altitude = speed = 0.0;
                    battery= 0;
                    if (response.getBody() != null && !response.getBody().equals("")) {
                        JSONObject json;
                        try {
                            json = new JSONObject(response.getBody());
                        } catch (Exception ex) {
                            trans.traceError(this.getClass().getName(), "postPosition", "Parsing server response", ex.getMessage());
                            trans.commit(false);
                            Log.d(this.getClass().getName(), "Unable to parse response from server.");
                            error();
                            return;
                        }
                        // Evaluate server response
                        if (!json.isNull("datetime_stamp")) {
                            // Success requires a non-null datetime_stamp in the JSON body; then
                            // the success view is shown and the popup closes after 3 seconds.
                            trans.traceDebug(this.getClass().getName(), "postPosition", "Position posted from MainFragment", "");
                            trans.commit(true);
                            showSuccessLayout();
                            closeDelayed();
                        } else {
                            error();
                            trans.traceWarning(this.getClass().getName(), "postPosition", "Unable to post location to server", "");
                            trans.commit(false);

                            Log.d("Kipo Service", "Unable to post location to server.");
                        }
                    } else {
                        trans.traceWarning(this.getClass().getName(), "postPosition", "No response from server", "");
                        trans.commit(false);
                        error();
                    }
                }
            };
            // Parameters go in the query string; only the session id and username are URI-encoded,
            // while numbers are appended with Java's default double formatting, such as 12.5.
            String[] params = {"https://ws1.tracker-api.example/api/json/device/manualAlertEvent?global_device_id=" + global_device_id +
                    "&platform=android&lat=" + latitude + "&lng=" + longitude +
                    "&accuracy=" + accuracy + "&altitude=" + altitude + "&battery=" + battery + "&speed=" + speed + "&sess_session_id=" + Uri.encode(session_id) +
                    "&sess_username=" + Uri.encode(username) + "&sess_key=" + global_device_id + "&device_id=" + server_device_id};
            task.execute(params);
            // Only the endpoint is logged, the query carries session data
            trans.traceDebug(this.getClass().getName(), "postPosition", "Posting manual alert: " + params[0].substring(0, params[0].indexOf('?')), "");

        }

        public void close(){
            // canceled stops the countdown loop; with alertRequest cleared, neither the countdown's
            // end nor a later fix posts the alert.
            canceled = true;
            alertRequest = false;
            showMainLayout();
            mainActivity.brightenDisplay();
            dismiss();
            // Re-enables the alert button that open disabled.
            alert_button.setEnabled(true);
        }

        private  void closeDelayed(){
            // Posts close to the main looper 3000 ms later, so the success or error view stays
            // visible for three seconds.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            }, 3000);
        }


        /**
         * Shows the error view and closes after the same three-second delay as a success.
         */
        public void error(){
            showErrorLayout();
            closeDelayed();
        }

        /**
         * Zeroing the values first makes postAlert request a fresh fix unless a new one arrives
         * after opening.
         */
        public void open(){
            latitude = longitude = accuracy = altitude = speed = 0.0;
            battery= 0;
            alert_button.setEnabled(false);
            showMainLayout();
            mainActivity.dimDisplay();
            // Centred over the first child of the activity's content view; the alert button stays
            // disabled until close.
            showAtLocation(((ViewGroup)requireActivity().findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER,0,0);
        }

        /**
         * Each show method leaves exactly one of the main, counter and result layouts visible.
         */
        private void showMainLayout(){
            mainLayout.setVisibility(View.VISIBLE);
            counterLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
        }
        private void showCounterLayout(){
            mainLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }
        private void showSuccessLayout(){

            mainLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            resultImage.setImageResource(R.drawable.ic_stsa_ok);
            resultText.setText(R.string.alert_success_label, TextView.BufferType.NORMAL);
        }
        private void showErrorLayout(){
            mainLayout.setVisibility(View.GONE);
            counterLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            resultImage.setImageResource(R.drawable.ic_stsa_error);
            resultText.setText(R.string.alert_error_label, TextView.BufferType.NORMAL);
        }
    }
}
