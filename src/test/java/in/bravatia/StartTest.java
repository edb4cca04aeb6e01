/*
 * Checks in Robolectric what MainActivity does when it starts: which screen it opens next, whether
 * it asks for permissions, and how it handles the session check. First starts build the activity
 * directly. Returning starts go through Host helpers that set up a signed-in user on the shared
 * server. The next screen is read from the intents that the shadow activity records, with
 * Host.until used to wait wherever the step depends on an answer from the server.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first start and a returning start. */
public class StartTest extends AppTest {

    @Test
    public void firstStartAsksPermissionsShowsWelcomeThenLogin() {
        // A fresh activity with nothing stored stands for the very first start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("permissions asked", Host.grantAsked(main));
        WelcomeActivity welcome = Host.follow(main, WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.pager);
        // The welcome pager has seven pages, and its close button shows only on the last one,
        // index 6.
        assertEquals(7, pager.getAdapter().getCount());
        View close = welcome.findViewById(R.id.welcome_close);
        assertEquals(View.GONE, close.getVisibility());
        pager.setCurrentItem(6);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // MainActivity opens the login only once the welcome's result is handed back to it.
        Host.deliverResult(main, welcome);
        assertNotNull(Host.follow(main, LoginActivity.class));

        // A second start after the welcome was closed goes straight to login and does not show the
        // welcome again.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantAsked(second);
        assertEquals(LoginActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }


    @Test
    public void returningStartChecksDeviceAndSessionThenShowsHome() throws Exception {
        MainActivity main = Host.home(server);
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void invalidSessionGoesToLogin() throws Exception {
        Host.signedIn(server, "ana");
        // The user is signed in but the server holds no session, so the check fails. The test then
        // expects the login screen and the stored session id to be cleared.
        server.sessions.clear();
        MainActivity main = Host.start();
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", main.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.SESSION_ID, ""));
    }

    @Test
    public void unansweredSessionCheckOffersRetryAndExit() throws Exception {
        // The server leaves the session check unanswered, which must bring up a dialog whose
        // positive button is Retry. Its negative button must finish the activity.
        server.failingPath = "/api/json/user/validateSession";
        Host.signedIn(server, "ana");
        MainActivity main = Host.start();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.until(main::isFinishing);
    }

    @Test
    public void permissionAskedAgainAfterADenialStillLeadsOn() throws Exception {
        Host.welcomed();
        // A rationale that should be shown stands for a camera permission the user denied before,
        // and the start must still lead on to login.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.grantAsked(main);
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPhonePermissionStillOpensLogin() throws Exception {
        Host.welcomed();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request MainActivity made on creation is answered by hand. The phone state
        // permission is denied, and the telephony shadow is told so as well, so the device id
        // cannot be read; every other permission is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (request.requestedPermissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                results[i] = PackageManager.PERMISSION_DENIED;
                shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
            } else {
                shadowOf(Host.app()).grantPermissions(request.requestedPermissions[i]);
            }
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With the phone permission denied, the login intent carries no device id extra.
        assertNull(login.getStringExtra(MainActivity.IMEI_ID));
    }
}
