/*
 * Runs as a started service that keeps a fused-location client open. For each fix it broadcasts
 * the reading locally under MainActivity.LOCATION_CHANGE; when the fix is inside the stored
 * tracking window it also saves it as a PositionModel and posts all unsent positions. Each start
 * re-reads the window from the server into SharedPreferences, but the client is built only while
 * none exists. Connection failures and a missing location permission reach receivers as a
 * LOCATION_CHANGE_ERROR broadcast, and onDestroy removes updates and disconnects.
 */
package in.bravatia;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import in.bravatia.db.model.PositionModel;
import in.bravatia.models.BulkPositions;
import in.bravatia.models.ServerResponse;
import in.bravatia.util.JSONWebTask;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.WebTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The background tracker. With a session it fetches the device's tracking window, broadcasts every
 * fix to the home screen, and stores and posts the positions taken inside the window. Without a
 * session it stops.
 */
public class KipoService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * These are the preference keys under which the window's start and end times are kept;
     * insideTrackingWindow reads them back.
     */
    public static final String TRACKING_SETTING_DATETIME_FROM = "Tracking_from";
    public static final String TRACKING_SETTING_DATETIME_TO = "Tracking_to";

    private GoogleApiClient mGoogleApiClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        // An empty session id means no one is logged in, so the service stops itself and asks not
        // to be restarted.
        if (sp.getString(MainActivity.SESSION_ID, "").equals("")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The window is fetched on every start command, so a new one from the server applies to
        // later fixes. Until the answer arrives, the previously stored window is used.
        retrieveTrackingSettings(sp);
        // The client is built once per service instance, so repeated starts reuse it instead of
        // registering a second set of updates.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
        // START_STICKY lets the system recreate the service after killing it, and the session
        // check above then runs again.
        return START_STICKY;
    }

    private void retrieveTrackingSettings(final SharedPreferences sp) {
        try {
            // The device id is URL-encoded into the path, and the session is appended as a query
            // string.
            String url = MainActivity.BASE_URL_SETTING + URLEncoder.encode(sp.getString(MainActivity.SERVER_DEVICE_ID, ""), MainActivity.UTF8) +
                    "/settings" + NetworkTools.sessionQuery(sp);
            new WebTask(getApplicationContext(), NetworkTools.LONG_TIMEOUT) {
                @Override
                protected void onPostExecute(ServerResponse response) {
                    JSONObject json = NetworkTools.getJSONObject(response.getBody());
                    // Both keys must be present; an empty, non-JSON or incomplete answer leaves
                    // the stored window unchanged.
                    if (json != null && json.has("from") && json.has("to")) {
                        sp.edit().putString(TRACKING_SETTING_DATETIME_FROM, json.optString("from"))
                                .putString(TRACKING_SETTING_DATETIME_TO, json.optString("to")).apply();
                    }
                }
            }.execute(url);
        } catch (UnsupportedEncodingException e) {
            Log.e("Encoding error", "This should never happen");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested every 60 seconds, accepted as often as every 30 seconds, with high
        // accuracy.
        LocationRequest request = new LocationRequest()
                .setInterval(60000)
                .setFastestInterval(30000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        } catch (SecurityException e) {
            Log.e("LOCALIZADOR", "El permiso de localización no se autorizó");
            broadcastFailure();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // The same client is reconnected; onConnected then runs again and requests the updates
        // anew.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("KipoService", "Location client failed to connect");
        broadcastFailure();
    }

    private void broadcastFailure() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MainActivity.LOCATION_CHANGE)
                .putExtra(MainActivity.LOCATION_CHANGE, MainActivity.LOCATION_CHANGE_ERROR));
    }

    @Override
    public void onLocationChanged(Location location) {
        // The battery level is read once and used both in the broadcast and in the stored
        // position.
        int battery = getBatteryLevel();
        // Accuracy and speed are floats in Location and are widened to double here, so receivers
        // must read them as doubles.
        Intent change = new Intent(MainActivity.LOCATION_CHANGE)
                .putExtra(MainActivity.LOCATION_CHANGE, MainActivity.LOCATION_CHANGE_OK)
                .putExtra(MainActivity.LATITUDE_CHANGE, location.getLatitude())
                .putExtra(MainActivity.LONGITUDE_CHANGE, location.getLongitude())
                .putExtra(MainActivity.ACCURACY_CHANGE, (double) location.getAccuracy())
                .putExtra(MainActivity.ALTITUDE_CHANGE, location.getAltitude())
                .putExtra(MainActivity.SPEED_CHANGE, (double) location.getSpeed())
                .putExtra(MainActivity.BATTERY_CHANGE, battery);
        LocalBroadcastManager.getInstance(this).sendBroadcast(change);

        SharedPreferences sp = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE);
        // Every fix is broadcast, but only fixes inside the window are stored and posted.
        if (insideTrackingWindow(sp)) {
            // Location speed is in metres per second, and multiplying by 3.6 gives km/h to match
            // KPH: 10 m/s is stored as 36.
            new PositionModel(location.getLongitude(), location.getLatitude(), location.getAccuracy(),
                    location.getAltitude(), battery, location.getSpeed() * 3.6, PositionModel.KPH).save();
            postPositions(sp);
        }
    }

    /**
     * From and to are "HH:mm:ss" times; a window whose end is before its start runs past midnight.
     */
    private boolean insideTrackingWindow(SharedPreferences sp) {
        String from = sp.getString(TRACKING_SETTING_DATETIME_FROM, "");
        String to = sp.getString(TRACKING_SETTING_DATETIME_TO, "");
        // Nothing is tracked until a window has been stored.
        if (from.equals("") || to.equals("")) {
            return false;
        }
        // The times are compared as text, which matches time order only because both sides are
        // zero-padded HH:mm:ss.
        String now = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        // From 08:00:00 to 18:00:00 accepts 12:30:00. From 22:00:00 to 06:00:00 takes the second
        // branch, accepting 23:15:00 and 05:00:00 but not 12:00:00. Equal ends accept only that
        // exact second.
        if (from.compareTo(to) <= 0) {
            return now.compareTo(from) >= 0 && now.compareTo(to) <= 0;
        }
        return now.compareTo(from) >= 0 || now.compareTo(to) <= 0;
    }

    private void postPositions(SharedPreferences sp) {
        // Every position not yet marked sent is posted, including leftovers from earlier failed
        // posts, so the batch grows until the server accepts one.
        final List<PositionModel> unsent = PositionModel.find(PositionModel.class, "IS_SENDED = ?", "0");
        BulkPositions bulk = new BulkPositions();
        bulk.setDevice_id(sp.getString(MainActivity.SERVER_DEVICE_ID, ""));
        bulk.setPositionsModel(new ArrayList<PositionModel>(unsent));
        try {
            new JSONWebTask(getApplicationContext(), bulk) {
                @Override
                protected void onPostExecute(ServerResponse response) {
                    JSONObject json = NetworkTools.getJSONObject(response.getBody());
                    // A body that parses to JSON and has no error key counts as accepted; any
                    // other body leaves the positions unsent for the next fix.
                    if (json != null && !json.has("error")) {
                        // Only the positions in this list are marked, so positions saved while the
                        // request was in flight stay unsent and go in the next post.
                        for (PositionModel position : unsent) {
                            position.isSended = true;
                            position.save();
                        }
                    }
                }
            }.execute(MainActivity.BASE_URL + "device/addPositions" + NetworkTools.sessionQuery(sp));
        } catch (UnsupportedEncodingException e) {
            Log.e("Encoding error", "This should never happen");
        }
    }

    private int getBatteryLevel() {
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent
        // and leaves nothing registered.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent == null ? -1 : batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent == null ? -1 : batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // When there is no battery intent or either extra is missing, the level falls back to 50.
        if (level == -1 || scale == -1) {
            return 50;
        }
        // The level is scaled to a percentage: a level of 45 on a scale of 50 gives 90.
        return (level * 100) / scale;
    }

    @Override
    public void onDestroy() {
        // A client still connecting is disconnected too, so it starts no updates.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                // Updates can only be removed through a connected client.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that nothing can bind to.
        return null;
    }
}
