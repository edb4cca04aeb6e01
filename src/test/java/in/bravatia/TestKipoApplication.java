package in.bravatia;

import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

/**
 * The device of the tests: Robolectric starts this in place of KipoApplication. It only gives the
 * device what every real device has, an ANDROID_ID and a battery state, then starts the app as usual.
 */
public class TestKipoApplication extends KipoApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 160).putExtra(BatteryManager.EXTRA_SCALE, 200));
        super.onCreate();
    }
}
