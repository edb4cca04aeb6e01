/*
 * Exercises the home screen that Host.home opens against the test server. The tests cover the map
 * and tracking status, driven by location fixes and connectivity broadcasts; the alert popup with
 * its countdown; the pending check-in badge; the drawer and legacy sliding menu; the store update
 * prompt; push handling; and screen-view logging. Fixes are fed through Host.fix, and provider
 * states through the shadowed LocationManager. Tests wait on UI text or visibility rather than on
 * timers.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import in.bravatia.db.model.CheckInModel;

/** The home screen, its alert and badge, the menu, updates, push, analytics. */
public class HomeTest extends AppTest {

    /**
     * The home screen keeps its fragment in fragment_container; the cast only holds while no menu
     * entry has replaced it.
     */
    private static MainFragment fragment(MainActivity main) {
        return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The tracking_message label shows the online, locating, offline and plain tracking texts,
     * which the tests compare against string resources.
     */
    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tracking_message)).getText().toString();
    }

    private static LocationManager locationManager() {
        return (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void fixDrawsOneMarkerAndCircleAndStatusFollowsConnectivity() throws Exception {
        MainActivity main = Host.home(server);
        MapView map = main.findViewById(R.id.map_home);
        // A fix draws a polygon as overlay 0 and the marker as overlay 1.
        Host.fix(14.6, -90.5, 25);
        Host.until(() -> map.getOverlays().size() == 2);
        assertTrue(map.getOverlays().get(0) instanceof Polygon);
        assertTrue(map.getOverlays().get(1) instanceof Marker);
        assertEquals(main.getString(R.string.tracking_message_online), status(main));

        Button locateNow = main.findViewById(R.id.locate_now_button);
        // Locate now disables itself and shows the locating text until the next fix re-enables it;
        // that fix moves the marker without adding overlays, so the count stays at two.
        locateNow.performClick();
        assertFalse(locateNow.isEnabled());
        assertEquals(main.getString(R.string.tracking_message_locating), status(main));
        Host.until(() -> true);
        Host.fix(14.61, -90.51, 30);
        Host.until(locateNow::isEnabled);
        assertEquals(14.61, ((Marker) map.getOverlays().get(1)).getPosition().getLatitude(), 0);
        assertEquals(2, map.getOverlays().size());

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the status falls back to the plain tracking text; once both
        // providers are also off, it turns to the offline text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.until(() -> status(main).equals(main.getString(R.string.tracking_message)));
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        Host.until(() -> status(main).equals(main.getString(R.string.tracking_message_offline)));
    }

    @Test
    public void bothProvidersOffPromptsToEnableLocation() throws Exception {
        // Both providers are off before the home screen opens, so the prompt appears during
        // startup; its positive button opens the location source settings.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = Host.home(server);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Habilitar", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    private static PopupWindow openAlert(MainActivity main) {
        main.findViewById(R.id.alert_button).performClick();
        // The popup is a private field of the home fragment, read by reflection; while it shows,
        // the alert button is disabled.
        PopupWindow popup = ReflectionHelpers.getField(fragment(main), "alertDialog");
        assertTrue(popup.isShowing());
        assertFalse(main.findViewById(R.id.alert_button).isEnabled());
        return popup;
    }

    private static String text(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    @Test
    public void alertCountsDownThenIsStoredWithLocationAndBattery() throws Exception {
        MainActivity main = Host.home(server);
        PopupWindow popup = openAlert(main);
        popup.getContentView().findViewById(R.id.main_alert_button).performClick();
        // The countdown passes 02 and then shows Enviando...; the alert goes out after the fix
        // that follows, carrying that latitude and the battery level.
        Host.until(() -> text(popup, R.id.counter_label).equals("02"));
        Host.until(() -> text(popup, R.id.counter_label).equals("Enviando..."));
        Host.fix(14.6, -90.5, 12);
        Host.until(() -> popup.getContentView().findViewById(R.id.alert_result_layout).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.alert_success_label), text(popup, R.id.text_result));
        assertEquals("14.6", server.alerts.get(0).get("lat").getAsString());
        assertEquals("80", server.alerts.get(0).get("battery").getAsString());
        // A successful alert also posts an event with the content Manual alert, then the popup
        // closes itself and the alert button is enabled again.
        Host.until(() -> !server.events.isEmpty());
        assertEquals("Manual alert", server.events.get(0).get("content").getAsString());
        Host.until(() -> !popup.isShowing());
        assertTrue(main.findViewById(R.id.alert_button).isEnabled());
    }

    @Test
    public void alertServerErrorShowsErrorPaneAndCancelCloses() throws Exception {
        // Failing the manual alert path makes the send show the error label before the popup
        // closes.
        server.failingPath = "/api/json/device/manualAlertEvent";
        MainActivity main = Host.home(server);
        Host.fix(14.6, -90.5, 12);
        PopupWindow popup = openAlert(main);
        popup.getContentView().findViewById(R.id.main_alert_button).performClick();
        Host.until(() -> text(popup, R.id.counter_label).equals("Enviando..."));
        Host.fix(14.6, -90.5, 12);
        Host.until(() -> text(popup, R.id.text_result).equals(main.getString(R.string.alert_error_label)));
        Host.until(() -> !popup.isShowing());

        PopupWindow again = openAlert(main);
        again.getContentView().findViewById(R.id.main_alert_button).performClick();
        Host.until(() -> text(again, R.id.counter_label).equals("02"));
        // Cancelling during the countdown closes the popup and re-enables the alert button at
        // once.
        again.getContentView().findViewById(R.id.alert_cancel_button).performClick();
        assertFalse(again.isShowing());
        assertTrue(main.findViewById(R.id.alert_button).isEnabled());

        // The cancelled countdown runs out, and a later fix asks for no new one.
        Host.until(() -> text(again, R.id.counter_label).equals("Enviando..."));
        Host.until(() -> true);
        Host.fix(14.6, -90.5, 12);
        Host.until(() -> true);
        // An enabled locate-now button shows that no locating pass is under way after that fix.
        assertTrue(main.findViewById(R.id.locate_now_button).isEnabled());
    }

    /**
     * Saves count check-ins that were never sent to the server, all for place 0 with radius 30.
     */
    private static void pending(int count) {
        for (int i = 0; i < count; i++) {
            new CheckInModel("7001", "Visita " + i, "14.6", "-90.5", "0", "Tienda", "30", false, false, new Date()).save();
        }
    }

    @Test
    public void badgeCountsPendingCheckInsAndSendsThem() throws Exception {
        // Failing addCheckIn keeps the pending rows unsent; nine rows show as 9+, while eight
        // rows, in the next test, show as 8.
        server.failingPath = "/api/json/device/addCheckIn";
        pending(9);
        MainActivity main = Host.home(server);
        TextView count = main.findViewById(R.id.tv_check_in_cant);
        assertEquals("9+", count.getText().toString());
        // Waits for nine JSONWebTask log entries, one per pending row, before lifting the failure,
        // so the button press is what sends them.
        Host.until(() -> ShadowLog.getLogsForTag("JSONWebTask").size() == 9);
        server.failingPath = null;
        main.findViewById(R.id.btn_check_in_pending).performClick();
        // Once all nine reach the server, no row keeps an empty web id and the badge is hidden.
        Host.until(() -> count.getVisibility() == View.INVISIBLE);
        assertEquals(9, server.checkIns.size());
        assertEquals(0, CheckInModel.count(CheckInModel.class, "CHECK_IN_ID_WEB = ?", new String[]{""}));
    }

    @Test
    public void badgeShowsSmallCountsAsNumbers() throws Exception {
        server.failingPath = "/api/json/device/addCheckIn";
        pending(8);
        MainActivity main = Host.home(server);
        assertEquals("8", ((TextView) main.findViewById(R.id.tv_check_in_cant)).getText().toString());
    }

    /**
     * Clicks the drawer row at position, passing the position as the id as well, and waits until
     * the home fragment has been replaced.
     */
    private static void pick(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.left_drawer_list);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        Host.until(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment));
    }

    @Test
    public void menuOpensEachScreenWithItsTitleAndExitGives99() throws Exception {
        MainActivity main = Host.home(server);
        TextView title = main.findViewById(R.id.activity_title);
        Class<?>[] screens = {PlacesFragment.class, CheckInHistoryFragment.class, ConfigFragment.class, AboutFragment.class};
        int[] titles = {R.string.menu_places_label, R.string.menu_check_in_history_label, R.string.menu_config_label, R.string.menu_info_label};
        for (int i = 0; i < screens.length; i++) {
            // Menu rows 1 to 4 open places, history, settings and about, each setting the title
            // from its menu label; the exit button then finishes the activity with RESULT_EXIT.
            pick(main, i + 1);
            Host.until(() -> true);
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }
        main.findViewById(R.id.exit_button).performClick();
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.RESULT_EXIT, shadowOf(main).getResultCode());
    }

    @Test
    public void legacyDevicesGetTheSlidingMenu() throws Exception {
        // Setting Build.PRODUCT before launch makes the home screen wrap its content in a
        // SlidingMenu; the drawer button then opens that menu, and picking an entry closes it.
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "GT-S7560");
        MainActivity main = Host.home(server);
        View content = ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof SlidingMenu);
        SlidingMenu menu = (SlidingMenu) content;
        main.findViewById(R.id.drawer_button).performClick();
        assertTrue(menu.isMenuShowing());
        pick(main, 1);
        Host.until(() -> !menu.isMenuShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlacesFragment);
        assertEquals(main.getString(R.string.menu_places_label), ((TextView) main.findViewById(R.id.activity_title)).getText().toString());

        // Picking the current screen again keeps it; the legacy menu closes itself.
        main.findViewById(R.id.drawer_button).performClick();
        pick(main, 1);
        Host.until(() -> !menu.isMenuShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlacesFragment);
    }

    @Test
    public void newerStoreVersionOffersTheUpdate() throws Exception {
        // A store version newer than the app's shows the update label and an Actualiza dialog;
        // tapping the label opens the store page with ACTION_VIEW.
        server.storeVersion = "2.19.0";
        MainActivity main = Host.home(server);
        TextView update = main.findViewById(R.id.tv_main_fragment_update);
        Host.until(() -> update.getVisibility() == View.VISIBLE);
        assertEquals("Actualiza", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        update.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void sameStoreVersionShowsNoUpdate() throws Exception {
        MainActivity main = Host.home(server);
        // Queued tasks are drained first, so the version check has answered before the test
        // asserts that no dialog appeared.
        Host.afterQueuedTasks();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_main_fragment_update).getVisibility());
    }

    @Test
    public void pushWithActionIsRebroadcastAndWithoutDataNothing() throws Exception {
        // With the login screen set up, a null push payload broadcasts nothing, while a payload
        // with an action is rebroadcast as an intent with that action.
        Robolectric.buildActivity(LoginActivity.class).setup();
        int before = shadowOf(Host.app()).getBroadcastIntents().size();
        OneSignal.deliver(null);
        assertEquals(before, shadowOf(Host.app()).getBroadcastIntents().size());
        OneSignal.deliver(new JSONObject().put("action", "in.bravatia.REFRESH"));
        assertEquals("in.bravatia.REFRESH", shadowOf(Host.app()).getBroadcastIntents().get(before).getAction());
    }

    @Test
    public void screenViewsAreLogged() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Opening an activity logs a change_screen event whose screen_name is the activity's full
        // class name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("change_screen screen_name=in.bravatia.LoginActivity")));
    }
}
