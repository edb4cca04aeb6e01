package in.bravatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import in.bravatia.db.DBHelper;
import in.bravatia.db.model.UserInfoModel;
import in.bravatia.models.Welcome;
import in.bravatia.util.InternalFileWriter;
import stubs.TrackingServer;

/**
 * The host's part in the tests: it grants the permissions asked for, delivers activity results and
 * location fixes, starts the activities the app asks for, and runs the main looper while the app
 * waits on the server.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (with its delayed posts) until the condition holds, for 30 s at most. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The app did not get there in 30 s");
    }

    /** Waits until the background tasks queued so far have run and delivered their results. */
    static void afterQueuedTasks() {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done.set(true);
            }
        }.execute();
        until(done::get);
    }

    /** Grants what the activity last asked for and hands it the answer. */
    static boolean grantAsked(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS");
    }

    /** Starts the activity that the given one asked for, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Hands the caller what the finished activity returned. */
    static void deliverResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The text of the popup dialog the activity shows, or null when none shows. */
    static String dialogText(Activity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View view : windows.getViews()) {
            TextView text = view.findViewById(R.id.dialog_text);
            if (text != null && view.isAttachedToWindow()) {
                return text.getText().toString();
            }
        }
        return null;
    }

    /** The device's media scanner, which a camera request with a file output goes through. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Plays the camera app: the picture is written where the caller asked for it. */
    static void takePicture(Activity camera) throws Exception {
        Intent capture = shadowOf(camera).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** A fix from the device's GPS. */
    static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** A session the server issued to this phone for the user, as the login screen gets it. */
    static String session(TrackingServer server, String username) throws Exception {
        String auth = get("http://ws1.app-service.example/api/json/user/auth?username=" + username
                + "&password=" + server.user(username).password + "&key=" + MainActivity.getDeviceId(app()) + "&source=ANDROID");
        return new org.json.JSONObject(auth).getString("session_id");
    }

    /** The welcome was seen on an earlier start. */
    static void welcomed() throws Exception {
        InternalFileWriter writer = new InternalFileWriter(MainActivity.WELCOME, app());
        writer.open();
        writer.write(new Welcome(true));
        writer.close();
    }

    /** MainActivity started with the welcome already seen; the host grants what it asks for. */
    static MainActivity start() throws Exception {
        welcomed();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantAsked(main);
        return main;
    }

    /** A returning user's start, up to the home screen with its map fragment. */
    static MainActivity home(TrackingServer server) throws Exception {
        signedIn(server, "ana");
        MainActivity main = start();
        until(() -> main.findViewById(R.id.map_home) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return main;
    }

    /**
     * A user who logged in and registered this phone before: a session from the server, the phone
     * bound to the user's device slot, and what MainActivity keeps of it.
     */
    static void signedIn(TrackingServer server, String username) throws Exception {
        grantAll();
        TrackingServer.User user = server.user(username);
        String key = MainActivity.getDeviceId(app());
        String session = session(server, username);
        get("http://ws1.service.example/api/json/device/add?name=Tel&description=&user_id=" + user.userId
                + "&global_device_id=" + key + "&sess_session_id=" + session + "&sess_username=" + username
                + "&device_id=" + user.deviceId + "&sess_key=" + key);
        app().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.SESSION_ID, session).putString(MainActivity.USER_ID, user.userId)
                .putString(MainActivity.USERNAME, username).putString(MainActivity.GLOBAL_DEVICE_ID, key)
                .putString(MainActivity.SERVER_DEVICE_ID, user.deviceId).apply();
        new DBHelper().createUserInfo(new UserInfoModel(user.userId, username, session, key, new Date(), user.deviceId));
    }
}
