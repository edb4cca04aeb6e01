/*
 * Checks in Robolectric that KipoService, once started from home, at boot or directly, fetches the
 * tracking settings into the preferences, follows location fixes, posts them to the server and
 * shows them on the home map. Robolectric only records started services, so each test builds the
 * service itself from the recorded intent and starts it. Fixes are fed with Host.fix as latitude,
 * longitude and accuracy in metres, and the results are awaited with Host.until.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import in.bravatia.db.model.PositionModel;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** The background tracker, started at home and at boot. */
public class TrackingTest extends AppTest {

    @Test
    public void trackerStoresSettingsBroadcastsFixesAndPostsPositions() throws Exception {
        MainActivity main = Host.home(server);
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(KipoService.class.getName(), started.getComponent().getClassName());

        ServiceController<KipoService> service = Robolectric.buildService(KipoService.class, started).create().startCommand(0, 1);
        SharedPreferences prefs = main.getSharedPreferences(MainActivity.PREFS, 0);
        // The settings come from the server, so the test waits until the end time is stored. This
        // user's window starts at midnight.
        Host.until(() -> prefs.contains(KipoService.TRACKING_SETTING_DATETIME_TO));
        assertEquals("00:00:00", prefs.getString(KipoService.TRACKING_SETTING_DATETIME_FROM, ""));

        Host.fix(14.6, -90.5, 15);
        MapView map = main.findViewById(R.id.map_home);
        // A good 15 m fix must add the second map overlay, the position marker, and must reach the
        // server once.
        Host.until(() -> map.getOverlays().size() == 2 && server.positions.size() == 1);
        assertEquals("7001", server.positions.get(0).get("device_id").getAsString());
        assertEquals(14.6, server.positions.get(0).get("lat").getAsDouble(), 0);
        // The stored position must end up marked as sent.
        Host.until(() -> PositionModel.find(PositionModel.class, "IS_SENDED = ?", "1").size() == 1);

        // The home screen's own listener ignores fixes worse than 500 m: this one reaches the map
        // only through the tracker's broadcast, half a minute later (the tracker's fastest rate).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Host.fix(14.65, -90.5, 600);
        Host.until(() -> ((Marker) map.getOverlays().get(1)).getPosition().getLatitude() == 14.65);
        Host.until(() -> server.positions.size() == 2);
        service.destroy();
    }

    @Test
    public void trackerRefusedTheLocationPermissionReportsNoLocationFound() throws Exception {
        MainActivity main = Host.home(server);
        TextView status = main.findViewById(R.id.tracking_message);
        assertEquals(main.getString(R.string.tracking_message_online), status.getText().toString());
        // Both location permissions are taken away before the service starts. Its update request
        // is therefore refused, and the home status must switch to no location found.
        shadowOf(Host.app()).denyPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Robolectric.buildService(KipoService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        Host.until(() -> status.getText().toString().equals(main.getString(R.string.tracking_message_nolocationfound)));
    }

    @Test
    public void outsideTheWindowPositionsAreNotKept() throws Exception {
        Host.signedIn(server, "ana");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // The tracking window starts one hour from now and ends two hours from now. The fix given
        // now falls outside it, so no position may be stored.
        server.user("ana").tracking.addProperty("from", time.format(new Date(System.currentTimeMillis() + 3600000)));
        server.user("ana").tracking.addProperty("to", time.format(new Date(System.currentTimeMillis() + 7200000)));
        Robolectric.buildService(KipoService.class).create().startCommand(0, 1);
        SharedPreferences prefs = Host.app().getSharedPreferences(MainActivity.PREFS, 0);
        Host.until(() -> prefs.contains(KipoService.TRACKING_SETTING_DATETIME_FROM));
        Host.fix(14.6, -90.5, 15);
        Host.until(() -> true);
        assertEquals(0, PositionModel.count(PositionModel.class));
    }

    @Test
    public void bootStartsTheTrackerWhichStopsWithoutSession() {
        // Only the boot broadcast starts the tracker here, and no user is signed in, so the
        // started service must stop itself.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.until(() -> true);
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(KipoService.class.getName(), started.getComponent().getClassName());
        KipoService service = Robolectric.buildService(KipoService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
