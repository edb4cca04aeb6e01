package in.bravatia;

import android.provider.Settings;

/**
 * The device of the tests: Robolectric starts this in place of KipoApplication. It only gives the
 * device the ANDROID_ID that every real device has, then starts the app as usual.
 */
public class TestKipoApplication extends KipoApplication {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        super.onCreate();
    }
}
