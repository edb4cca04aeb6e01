/*
 * Checks in Robolectric the menu's configuration and about screens, which are reached from home
 * through MainActivity.changeUI. Each test gets a home activity from Host.home with the shared
 * server and switches fragment. It then waits with Host.until until the fragment's view exists
 * before it reads texts with text() or clicks. Clicks are judged by the permission request or the
 * activity intent that the shadow activity records.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import in.bravatia.util.permission.Permission;

/** The configuration and about screens of the menu. */
public class ScreensTest extends AppTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void configShowsPermissionStatesAndAsksForAMissingOne() throws Exception {
        MainActivity main = Host.home(server);
        // Only the camera is denied, so location stays granted and its row reads as allowed.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.CAMERA);
        main.changeUI(MainActivity.FRAGMENT_CONFIG);
        Host.until(() -> main.findViewById(R.id.config_camera) != null);
        assertEquals("Cámara: No permitido. Toca para permitir.", text(main, R.id.config_camera));
        assertEquals("Ubicación: Permitido", text(main, R.id.config_location));
        main.findViewById(R.id.config_location).performClick();
        // Clicking the row of a permission that is already granted must leave no permission
        // request behind.
        assertEquals(null, shadowOf(main).getLastRequestedPermission());
        main.findViewById(R.id.config_camera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Permission.REQUEST_CAMERA, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aboutShowsVersionScheduleAndOpensTheFaq() throws Exception {
        MainActivity main = Host.home(server);
        // Without a stored start time the schedule cannot be shown, so it reads as not available.
        main.getSharedPreferences(MainActivity.PREFS, 0).edit().remove(KipoService.TRACKING_SETTING_DATETIME_FROM).apply();
        main.changeUI(MainActivity.FRAGMENT_ABOUT);
        Host.until(() -> main.findViewById(R.id.textViewSchedule) != null);
        assertEquals("Versión  2.18.3", text(main, R.id.textViewVersion));
        assertEquals("Horario de rastreo: No disponible", text(main, R.id.textViewSchedule));
        main.findViewById(R.id.textViewInfo).performClick();
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://help.example/faq", faq.getDataString());

        main.getSharedPreferences(MainActivity.PREFS, 0).edit().putString(KipoService.TRACKING_SETTING_DATETIME_FROM, "08:00:00")
                .putString(KipoService.TRACKING_SETTING_DATETIME_TO, "18:30:00").apply();
        // Leaving and coming back builds the about screen anew, so it reads the stored times
        // again. The wait below holds until the twelve-hour text appears: 08:00:00 becomes 08:00
        // AM and 18:30:00 becomes 06:30 PM.
        main.changeUI(MainActivity.FRAGMENT_MAIN);
        main.changeUI(MainActivity.FRAGMENT_ABOUT);
        Host.until(() -> text(main, R.id.textViewSchedule).contains("AM"));
        assertEquals("Horario de rastreo: 08:00 AM - 06:30 PM", text(main, R.id.textViewSchedule));
        main.findViewById(R.id.textViewLink).performClick();
        assertEquals("http://help.example/", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
