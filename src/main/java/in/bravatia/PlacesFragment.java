/*
 * Shows the user's position on an OpenStreetMap view and lists nearby places fetched from a web
 * service for that position. A Google Play services client delivers location fixes to
 * onLocationChanged, which keeps the best fix according to isBetterLocation. Each accepted fix
 * redraws the map marker and calls retrievePlaces, whose WebTask result either renders the list,
 * shows a placeholder row, or switches to the offline check-in screen. The shared fields latitude,
 * longitude and accuracy carry the last accepted fix into the request URL and into the intents for
 * adding a place. The location client is rebuilt on refresh, pull-to-refresh, resume, suspension
 * and one minute after a precise fix, and is stopped on pause.
 */
package in.bravatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import in.bravatia.models.ListPlace;
import in.bravatia.models.ServerResponse;
import in.bravatia.ui.PlacesListAdapter;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.SessionLocalizador;
import in.bravatia.util.WebTask;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class PlacesFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,com.google.android.gms.location.LocationListener {

    /**
     * Intent extra keys for CheckInActivity; the latitude and longitude keys are also reused for
     * AddPlaceActivity.
     */
    public final static String EXTRA_PLACE_NAME = "NAME";
    public final static String EXTRA_PLACE_ID = "ID";
    public final static String EXTRA_PLACE_LATITUDE = "LATITUDE";
    public final static String EXTRA_PLACE_LONGITUDE = "LONGITUDE";
    public final static String EXTRA_PLACE_RADIUS = "RADIUS";

    /**
     * Session values loaded in onAttach and sent with every place search.
     */
    private String session_id;
    private String user_id;
    private String global_device_id;
    private String username;

    /**
     * ONE_MINUTE is 60000 ms and TWO_MINUTES is 120000 ms; isBetterLocation uses both as time
     * windows, and onLocationChanged uses ONE_MINUTE as the restart delay.
     */
    private final static long ONE_MINUTE = 1000 * 60;
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private View view;
    private MapView mapView;

    /**
     * Request code that lets onActivityResult recognise a return from AddPlaceActivity started by
     * goToAddPlace(false).
     */
    public static int PLACES_FRAGMENT_CODE = 666;

    MainActivity mainActivity;

    PullToRefreshListView placesView;
    ImageView refresh;
    RelativeLayout searchingContainer;
    LinearLayout mapContainer;
    PlacesListAdapter listAdapter;
    WebTask task;

    boolean mapVisible = true;
    ImageView addPlace;

    JSONArray userPlaces;
    JSONArray suggestedPlaces;

    /**
     * Rows given to PlacesListAdapter; rows of type 2 are headers or placeholders that ignore
     * clicks.
     */
    ArrayList<ListPlace> placesList;

    boolean locating = false;

    Intent locateNow;

    /**
     * Last fix that onLocationChanged accepted. It survives client rebuilds, so later fixes are
     * always compared against it.
     */
    private Location currentBestLocation = null;

    /**
     * These stay 0 until the first fix is accepted, so an add-place intent or search sent before
     * then carries 0, 0 and radius 0.
     */
    double accuracy;
    double latitude;
    double longitude;

    LatLng currentLatLng;

    protected GoogleApiClient mGoogleApiClient;

    EditText searchInput;

    LinearLayout llSearchingPlaces;
    RelativeLayout rlSearchListPlaces;
    Button btnCheckInOffline;
    Button btnAddPlace;

    /**
     * Built once by startLocationUpdates and reused by every later client.
     */
    private LocationRequest mLocationRequest;

    /**
     * Bound to the looper of the thread that creates the fragment; it runs startUpdatesAgain after
     * the one-minute delay.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Missing preference keys become empty strings, which retrievePlaces still encodes and sends
     * as empty parameters.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        SharedPreferences settings = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        session_id = settings.getString("Session_id", "");
        user_id = settings.getString("User_id", "");
        global_device_id = settings.getString("Global_device_id", "");
        username = settings.getString("Username", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier pass is detached from its old parent so it never has two
        // parents. If inflation then fails, that old view, or null, is returned.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_places, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // osmdroid sends this value as the HTTP user agent when it downloads tiles, so it is set
        // before the map starts loading.
        Configuration.getInstance().setUserAgentValue("in.bravatia");

        mapView = (MapView) view.findViewById(R.id.map_places);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setTilesScaledToDpi(true);
        createMap();
    }

    /**
     * Starts centred on MainActivity's default coordinates at zoom 19, then builds the location
     * client that will move the map to a real fix.
     */
    private void createMap() {
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        IMapController mapController = mapView.getController();
        mapController.setZoom(19);
        GeoPoint startPoint = new GeoPoint(MainActivity.defaultLat, MainActivity.defaultLong);
        mapController.setCenter(startPoint);

        buildGoogleApiClient();
    }

    /**
     * Every overlay is cleared first, so the map only ever shows the latest fix. The circle is
     * added before the marker so the marker draws on top. pointsAsCircle takes the radius in
     * meters, so an accuracy of 15 draws a 15 m circle.
     */
    private void setMarkerOnMap(double latitude, double longitude, double accuracy) {
        GeoPoint startPoint = new GeoPoint(latitude, longitude);
        Marker startMarker = new Marker(mapView, getContext());
        startMarker.setPosition(startPoint);
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        startMarker.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.marker));

        Polygon circle = new Polygon(mapView);
        circle.setPoints(Polygon.pointsAsCircle(startPoint, accuracy));
        circle.setFillColor(getResources().getColor(R.color.accuracy_circle));
        circle.setStrokeWidth(0);

        if(mapView.getOverlays().size() > 0) {
            mapView.getOverlays().clear();
        }
        mapView.getOverlays().add(circle);
        mapView.getOverlays().add(startMarker);

        mapView.getController().animateTo(startPoint);
        mapView.invalidate();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the hosting activity is MainActivity; it is needed for getAddPlaceView
        // and for goToAddPlace's context.
        mainActivity = ((MainActivity) getActivity());
        currentLatLng = new LatLng(MainActivity.defaultLat, MainActivity.defaultLong);
        locateNow = new Intent("LOCATION_CHANGE_EXTRA");

        refresh = (ImageView) view.findViewById(R.id.places_refresh_button);
        // Refresh empties the list with no placeholder and shows the searching panel; a new client
        // then brings a fresh fix, which triggers a new search.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearching();
                disableUI();
                clearPlacesList(true);
                buildGoogleApiClient();
            }
        });

        mapContainer = (LinearLayout) view.findViewById(R.id.places_map_container);
        searchingContainer = (RelativeLayout) view.findViewById(R.id.places_searchingContainer);

        View.OnClickListener addPlaceListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToAddPlace(false);
            }
        };

        // Set add place button action
        if (addPlace == null && mainActivity != null) {
            // The add-place view belongs to the activity, not to this layout, so it is looked up
            // only once and may be null if the activity has none.
            addPlace = mainActivity.getAddPlaceView();
            if (addPlace != null)
                addPlace.setOnClickListener(addPlaceListener);
        }

        llSearchingPlaces = (LinearLayout) view.findViewById(R.id.ll_searching_places);
        rlSearchListPlaces = (RelativeLayout) view.findViewById(R.id.rl_search_list_places);
        btnCheckInOffline = (Button) view.findViewById(R.id.btn_check_in_offline);
        btnAddPlace = (Button) view.findViewById(R.id.btn_add_place);

        // Both buttons start hidden; retrievePlaces' result handling shows btnCheckInOffline when
        // the server cannot be reached and btnAddPlace when no places are found.
        btnCheckInOffline.setVisibility(View.GONE);
        btnCheckInOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToAddPlace(true);
            }
        });

        btnAddPlace.setVisibility(View.GONE);
        btnAddPlace.setOnClickListener(addPlaceListener);

        placesView = (PullToRefreshListView) view.findViewById(R.id.places_listView);
    }

    /**
     * An offline check-in is started without a result. A normal add is started for a result, so
     * onActivityResult can search again once the new place is saved.
     */
    private void goToAddPlace(boolean isCheckInOffline) {

        Intent addPlaceIntent = new Intent(mainActivity.getApplicationContext(), AddPlaceActivity.class);
        addPlaceIntent.putExtra(EXTRA_PLACE_LATITUDE, latitude);
        addPlaceIntent.putExtra(EXTRA_PLACE_LONGITUDE, longitude);
        if(isCheckInOffline) {
            addPlaceIntent.putExtra("IS_OFFLINE", true);
            startActivity(addPlaceIntent);
        } else {
            startActivityForResult(addPlaceIntent, PLACES_FRAGMENT_CODE);
        }
    }

    /**
     * Switches the screen to the searching state, hiding the list, the add-place controls and both
     * fallback buttons.
     */
    private void showSearching() {
        this.refresh.setVisibility(View.GONE);
        this.placesView.setVisibility(View.GONE);
        this.addPlace.setVisibility(View.GONE);
        this.llSearchingPlaces.setVisibility(View.VISIBLE);
        this.searchingContainer.setVisibility(View.VISIBLE);
        this.btnCheckInOffline.setVisibility(View.GONE);
        this.btnAddPlace.setVisibility(View.GONE);
    }

    /**
     * Any earlier client is disconnected before being replaced, so only one client delivers
     * updates at a time. Connecting is asynchronous: updates start in onConnected, not here.
     */
    protected synchronized void buildGoogleApiClient() {
        if (refresh != null) {
            refresh.setVisibility(View.GONE);
        }

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Requests high-accuracy fixes about every 15 s, and no faster than every 5 s. Nothing is
     * requested if the client is not yet connected; in that case onConnected will call this again.
     * A SecurityException, thrown when location permission is not granted, is only logged.
     */
    protected void startLocationUpdates() {
        Log.d("LOCATION_UPDATES", "START");
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest()
                    .setInterval(15000)
                    .setFastestInterval(5000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        if (mGoogleApiClient.isConnected()) {
            try {
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, PlacesFragment.this);
            } catch (SecurityException e) {
                Log.e("LOCALIZADOR", "El permiso de localización no se autorizó");
            }
        }
    }

    /**
     * Makes the refresh button usable again even if the client was already disconnected. Updates
     * are removed only while the client is connected; a client still connecting is disconnected
     * too, so it starts no updates.
     */
    public void stopLocationListeners() {
        // Called from onPause, from onConnectionFailed, and from onLocationChanged once a fix is
        // within 20 m.
        Log.d("LOCATION_UPDATES", "STOP");
        refresh.setVisibility(View.VISIBLE);
        refresh.setEnabled(true);
        if (mGoogleApiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, PlacesFragment.this);
        }
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a successful return from a normal add triggers a new search, at the coordinates of
        // the last accepted fix.
        if(requestCode == PLACES_FRAGMENT_CODE && resultCode == Activity.RESULT_OK) {
            this.btnAddPlace.setVisibility(View.GONE);
            retrievePlaces();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new SessionLocalizador is created, and its session check run, every time the fragment
        // becomes visible.
        new SessionLocalizador(this.getActivity(), this).checkSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (addPlace != null) {
            addPlace.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStop() {
        // Only a task that is already running is cancelled. Cancelling it stops onPostExecute from
        // touching views after the fragment has stopped.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        super.onStop();
    }

    /**
     * Undoes disableUI and hides the searching panel; the list and add-place controls are
     * null-checked because they may not be wired yet.
     */
    public void enableUI() {
        refresh.setEnabled(true);
        if (placesView != null) {
            placesView.setEnabled(true);
            placesView.onRefreshComplete();
            placesView.setVisibility(View.VISIBLE);
        }
        searchingContainer.setVisibility(View.GONE);
        if (addPlace != null) {
            addPlace.setEnabled(true);
            addPlace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the list into its refreshing state unless it is already refreshing, and locks the
     * refresh and add-place controls until enableUI.
     */
    public void disableUI() {
        if (placesView != null && !placesView.isRefreshing()) {
            placesView.setRefreshing();
        }
        refresh.setEnabled(false);
        if (addPlace != null) {
            addPlace.setEnabled(false);
            addPlace.setVisibility(View.GONE);
        }
    }

    /**
     * Any earlier search is cancelled first. A cancelled AsyncTask runs onCancelled instead of
     * onPostExecute, so an older, slower response cannot overwrite a newer one.
     */
    public void retrievePlaces() {
        if (this.task != null) {
            this.task.cancel(true);
        }

        try {
            // Each parameter is URL-encoded as UTF-8. The radius is the fix accuracy in meters
            // written as a double, for example "12.5".
            String url = "https://ws1.places-service.example/api/json/user/placeSearch" +
                    "?id=" + URLEncoder.encode(this.user_id, "utf-8") +
                    "&sess_session_id=" + URLEncoder.encode(this.session_id, "utf-8") +
                    "&sess_key=" + URLEncoder.encode(this.global_device_id, "utf-8") +
                    "&sess_username=" + URLEncoder.encode(this.username, "utf-8") +
                    "&lat=" + URLEncoder.encode(String.valueOf(latitude), "utf-8") +
                    "&lng=" + URLEncoder.encode(String.valueOf(longitude), "utf-8") +
                    "&radius=" + URLEncoder.encode(String.valueOf(accuracy), "utf-8") +
                    "&filter=HIDDEN";

            // onPostExecute runs on the main thread, so it can update views directly.
            task = new WebTask(getActivity().getApplicationContext(), NetworkTools.LONG_TIMEOUT) {
                @Override
                protected void onPostExecute(ServerResponse response) {
                    JSONObject parentObject = getJson(response);
                    // Null means the body could not be turned into a JSON object. The offline
                    // check-in screen and the refresh button are offered instead of a list.
                    if (parentObject == null) {
                        showCheckInOffline();
                        refresh.setVisibility(View.VISIBLE);
                        refresh.setEnabled(true);
                        Toast.makeText(PlacesFragment.this.getContext(), "No hay comunicación con el servidor. Intenta más tarde o haz un check-in Offline", Toast.LENGTH_LONG).show();
                    } else {
                        // The "no places" case (getJson's marker for "[]") ends here. The list is
                        // reset to its placeholder row and the UI is re-enabled.
                        if ("true".equals(parentObject.optString("error"))) {
                            btnAddPlace.setVisibility(View.VISIBLE);
                            clearPlacesList(false);
                            enableUI();
                            return;
                        }
                        try {
                            // Any other non-null "error" value is a server-reported failure; the
                            // list falls back to its placeholder row. A key with a JSON null value
                            // counts as no error.
                            if (!parentObject.isNull("error")) {
                                if(placesView != null) {
                                    placesView.onRefreshComplete();
                                }
                                Toast.makeText(PlacesFragment.this.getActivity().getApplicationContext(), "Error obteniendo lugares. Intente de nuevo.", Toast.LENGTH_SHORT).show();
                                Log.d("PlacesFragment", "Error retreiving places: " + parentObject.getString("error"));
                                clearPlacesList(false);
                            } else {
                                // getString throws if either key is absent, which lands in the
                                // catch below and leaves the list unchanged.
                                String userPlacesString = parentObject.getString("user_places");
                                String suggestedPlacesString = parentObject.getString("suggested_places");

                                // An empty string keeps the array from the previous search instead
                                // of clearing it.
                                if (userPlacesString != null && !userPlacesString.equals("")) {
                                    userPlaces = NetworkTools.getJSONArray(userPlacesString);
                                }

                                if (suggestedPlacesString != null && !suggestedPlacesString.equals("")) {
                                    suggestedPlaces = NetworkTools.getJSONArray(suggestedPlacesString);
                                }

                                enableUI();
                                renderPlacesList();
                            }
                            Log.d("PlacesFragment", "Places retreived: " + parentObject);
                        } catch (JSONException e) {
                            if (placesView != null) {
                                placesView.onRefreshComplete();
                            }
                            Log.d("PlacesFragment", "Error retreiving places");
                        }
                    }
                }
            };
            this.task.execute(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A body that trims to "[]" is mapped to a synthetic object whose "error" is the string
     * "true"; the caller reads that as "no places". Any other body is parsed untrimmed.
     */
    private JSONObject getJson(ServerResponse response) {
        JSONObject parentObject;
        String body = response.getBody(); //remueve /n o /t
        body = body.trim();
        if(body.equals("[]")) {
            parentObject = new JSONObject();
            try {
                parentObject.put("error", "true");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            parentObject = NetworkTools.getJSONObject(response.getBody());
        }
        return parentObject;
    }

    /**
     * Offline state: the searching container stays visible, but its searching indicator is swapped
     * for the offline check-in button.
     */
    private void showCheckInOffline() {
        this.placesView.setVisibility(View.GONE);
        this.addPlace.setVisibility(View.GONE);
        this.llSearchingPlaces.setVisibility(View.GONE);
        this.searchingContainer.setVisibility(View.VISIBLE);
        this.btnCheckInOffline.setVisibility(View.VISIBLE);
    }

    /**
     * Passing true leaves the list empty while a search is in progress. Passing false adds one
     * non-clickable "no places" row of type 2. Either way a fresh adapter replaces the old one.
     */
    private void clearPlacesList(boolean emptyList) {
        placesList = new ArrayList<>();
        if(!emptyList) {
            placesList.add(new ListPlace(getString(R.string.places_list_userplaces_no_places), 0, 0, 2));
        }
        listAdapter = new PlacesListAdapter(getActivity(), placesList);
        placesView.setAdapter(listAdapter);
    }

    /**
     * Back first closes the search mode by showing the map again and returns false. In every other
     * case it returns true, and the caller decides what that means.
     */
    public boolean onPlacesKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Si system key de regreso le da propagación
            if (!mapVisible) {
                showMap();
                return false;
            }
        }
        return true;
    }

    /**
     * The list always starts with a type-2 section header followed by one row per user place.
     * Places that fail to parse are skipped one by one, so a single bad entry does not empty the
     * list.
     */
    private void renderPlacesList() {

        if (placesList == null) {
            placesList = new ArrayList<>();
        } else {
            placesList.clear();
        }

        ListPlace section = new ListPlace(getString(R.string.places_list_userplaces), 0, 0, 2);
        placesList.add(section);

        if (userPlaces != null) {
            for (int i = 0; i < userPlaces.length(); i++) {
                try {
                    JSONObject place = userPlaces.getJSONObject(i);
                    ListPlace listPlace = new ListPlace(place.getString("description"),
                            place.getDouble("latitude"), place.getDouble("longitude"), 0);

                    // Radius and id are optional; absent or null values leave the ListPlace
                    // defaults in place.
                    if (place.has("radius") && !place.isNull("radius")) {
                        listPlace.setRadius(place.getInt("radius"));
                    }

                    if (place.has("id") && !place.isNull("id")) {
                        listPlace.setId(place.getInt("id"));
                    }

                    placesList.add(listPlace);
                } catch (JSONException e) {
                    Log.d("PlacesFragment", "Error parsing json object");
                }
            }
        } else {
            // With no user places at all, the header is dropped and only the "no places"
            // placeholder remains.
            placesList.clear();
            placesList.add(new ListPlace(getString(R.string.places_list_userplaces_no_places), 0, 0, 2));
        }

        listAdapter = new PlacesListAdapter(getActivity(), placesList);
        // Listeners are registered again on each render, replacing those from the previous render.
        placesView = (PullToRefreshListView) view.findViewById(R.id.places_listView);
        placesView.setAdapter(listAdapter);
        placesView.setEnabled(false);
        // Pull-to-refresh follows the same path as the refresh button: it empties the list, then
        // rebuilds the client so a new fix triggers a new search.
        placesView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                disableUI();
                clearPlacesList(true);
                refresh.setVisibility(View.GONE);
                buildGoogleApiClient();
                locating = true;
            }
        });

        placesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row's ListPlace is read from the row view's tag, so this relies on
                // PlacesListAdapter setting that tag.
                ListPlace listPlace = (ListPlace) view.getTag();
                if (listPlace != null && listPlace.getType() != 2) {
                    Intent intent = new Intent(getContext(), CheckInActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(EXTRA_PLACE_LATITUDE, listPlace.getLatitude())
                            .putExtra(EXTRA_PLACE_LONGITUDE, listPlace.getLongitude())
                            .putExtra(EXTRA_PLACE_NAME, listPlace.getName())
                            .putExtra(EXTRA_PLACE_ID, listPlace.getId())
                            .putExtra(EXTRA_PLACE_RADIUS, listPlace.getRadius());

                    startActivity(intent);
                }
            }
        });

        searchInput = (EditText) view.findViewById(R.id.editSearchPlaces);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the listAdapter field on every keystroke, so filtering always applies to
                // the newest adapter, even after a re-render.
                listAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the search box hides the map to make room for results. Returning false
                // lets the touch still focus the box.
                if (mapVisible) {
                    hideMap();
                }
                return false;
            }
        });

        placesView.onRefreshComplete();
    }

    private void hideMap() {
        mapContainer.setVisibility(View.GONE);
        mapVisible = false;
    }

    private void showMap() {
        mapContainer.setVisibility(View.VISIBLE);
        mapVisible = true;
    }

    /**
     * After the normal detach, the private child fragment manager field of the support Fragment
     * class is set to null by reflection. If the field does not exist, or access is refused, a
     * RuntimeException is thrown.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * ////// GOOGLE API //////
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended client is replaced with a new one rather than left to reconnect.
        buildGoogleApiClient();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // No new client here: the refresh button lets the user try again.
        stopLocationListeners();
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.e("LOCALIZADOR UPDATE", "Location: " + location);

        if (isBetterLocation(location, currentBestLocation)) {

            currentBestLocation = location;

            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();

            setMarkerOnMap(latitude, longitude, accuracy);
            retrievePlaces();

            locating = false;

            // At 20 m accuracy or better, updates stop and restart one minute later. Because
            // currentBestLocation is kept, the first fix after the restart is accepted if its
            // timestamp is more than 60000 ms later, whatever its accuracy.
            if (currentBestLocation.getAccuracy() <= 20) {
                stopLocationListeners();
                handler.postDelayed(startUpdatesAgain, ONE_MINUTE);
            }
        }
    }

    /**
     * Posted by onLocationChanged and removed in onPause, so a paused fragment does not rebuild
     * its client.
     */
    private Runnable startUpdatesAgain = new Runnable() {
        @Override
        public void run() {
            buildGoogleApiClient();
        }
    };

    /**
     * Decides in order by age, then by accuracy. A fix 90000 ms newer is accepted at once. A fix
     * 150000 ms older is rejected at once. Anything in between must be more accurate to win.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Log.d("IS_BETTER_LOCATION", "true, current is null");
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;

        // If it's been more than a minute since the current location, use the new location
        if (isSignificantlyNewer) {
            Log.d("IS_BETTER_LOCATION", "true, significantly newer: delta " + (location.getTime() - currentBestLocation.getTime()));
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            Log.d("IS_BETTER_LOCATION", "false, significantly older: delta " + (location.getTime() - currentBestLocation.getTime()));
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;

        if (isMoreAccurate) {
            Log.d("IS_BETTER_LOCATION", "true, more accurate " + location.getAccuracy() + ">" + currentBestLocation.getAccuracy());
            return true;
        }

        Log.d("IS_BETTER_LOCATION", "false, end");
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mGoogleApiClient must already exist here; createMap builds it during onViewCreated,
        // which runs before onResume.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        } else {
            buildGoogleApiClient();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping also disconnects the client, so onResume will normally take the rebuild branch.
        stopLocationListeners();
        try {
            handler.removeCallbacks(startUpdatesAgain);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the osmdroid map view's resources when the fragment is destroyed.
        mapView.onDetach();
    }
}
