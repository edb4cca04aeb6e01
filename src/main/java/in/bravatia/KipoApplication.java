/*
 * Starts crash reporting, the Sugar ORM context, Firebase Analytics and OneSignal push handling
 * when the process starts. It also provides static helpers that log analytics events through this
 * instance's FirebaseAnalytics. The helpers cast the application context to this class and read a
 * field set in onCreate, so they rely on onCreate having run first.
 */
package in.bravatia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.orm.SugarContext;

import org.json.JSONObject;

public class KipoApplication extends Application {

    /**
     * trackEvent uses the category as the Bundle key, so CATEGORY_USER with "login" logs an
     * "actions" event carrying User=login.
     */
    public final static String CATEGORY_USER = "User";
    public final static String CATEGORY_SYSTEM = "System";
     private FirebaseAnalytics mFirebaseAnalytics;
    private String playerID;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before the push handler is registered, so crash reporting and the database are
        // available by the time a push arrives.
        Bugsnag.init(this);
        SugarContext.init(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {

                    @Override
                    public void notificationReceived(OSNotification notification) {
                        JSONObject data = notification.payload.additionalData;
                        String action;

                        // The push's "action" value is rebroadcast as an Intent action, so
                        // receivers registered for that action react to it. Pushes without
                        // additional data or without an action broadcast nothing.
                        if (data != null) {
                            Log.d("PUSH_NOTIFICATION", "PayloadData: " + data.toString());
                            action = data.optString("action", null);

                            if (action != null) {
                                sendBroadcast(new Intent(action));
                            }
                        }

                    }
                })
                .init();

    }

    /**
     * Logs "change_screen" with screen_name set to the activity's fully qualified class name, for
     * example "in.bravatia.FormListActivity".
     */
    public static void trackScreenView(Activity activity) {
        // Throws ClassCastException if the application object is not a KipoApplication.
        KipoApplication application = (KipoApplication) activity.getApplicationContext();

        Bundle bundle = new Bundle();
        bundle.putString("screen_name", activity.getClass().getName());

        application.mFirebaseAnalytics.logEvent("change_screen", bundle);

    }

    public static void trackEvent(Context context, String category, String value) {
        KipoApplication application = (KipoApplication) context.getApplicationContext();

        Bundle bundle = new Bundle();
        bundle.putString(category, value);

        application.mFirebaseAnalytics.logEvent("actions", bundle);

    }

    /**
     * Kept in memory only; onCreate does not set it, so it stays null until a caller does, and
     * again after each process restart.
     */
    public void setPlayerID(String playerId) {
        this.playerID = playerId;
    }

    public String getPlayerID() {
        return this.playerID;
    }
}
