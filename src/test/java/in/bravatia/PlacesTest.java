/*
 * Covers the places screen and adding a place, against places fed into the server stub and GPS
 * fixes sent by Host.fix. Each test reaches the home screen of a signed-in user, switches to the
 * places fragment and, once a fix arrives, waits for the fragment to fill its list adapter. Adding
 * a place is reached through the add-place button, which only shows when no place is listed, and
 * is checked online, with an expired session and offline. The last test clears the server's
 * sessions before switching screens to check that the session check on a screen logs the user out.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import in.bravatia.db.model.PlaceModel;
import in.bravatia.ui.PlacesListAdapter;

/** Places near the phone, adding a place, the session check on screens. */
public class PlacesTest extends AppTest {

    /**
     * The activity that hosts the fragments; tests read started intents and preferences from it.
     */
    private MainActivity main;

    /**
     * Ids count up from 500 in the order places are added, so the first place gets 500 and the
     * second 501, which the check-in intent assertion depends on.
     */
    private void place(String name, double latitude, double longitude, int radius) {
        JsonObject place = new JsonObject();
        place.addProperty("id", 500 + server.places.size());
        place.addProperty("user_id", "41");
        place.addProperty("description", name);
        place.addProperty("latitude", latitude);
        place.addProperty("longitude", longitude);
        place.addProperty("radius", radius);
        server.places.add(place);
    }

    /**
     * Switching fragments is asynchronous, so the fragment is only read once the container
     * actually holds a PlacesFragment.
     */
    private PlacesFragment places() throws Exception {
        main = Host.home(server);
        main.changeUI(MainActivity.FRAGMENT_PLACES);
        // The cast below is checked by this wait; reading the container earlier could return the
        // home fragment.
        Host.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlacesFragment);
        return (PlacesFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void fixListsNearbyPlacesFiltersAndOpensCheckIn() throws Exception {
        place("Tienda Centro", 14.6001, -90.5001, 50);
        place("Bodega Sur", 14.6002, -90.5, 80);
        place("Oficina Lejana", 15.0, -91.0, 100);
        PlacesFragment fragment = places();
        // The fix lies a few metres from the first two places; the list only fills after a fix
        // arrives.
        Host.fix(14.6, -90.5, 10);
        // Three rows are expected: row 0 is the header row and two places follow, so one of the
        // three places fed in is not listed.
        Host.until(() -> fragment.listAdapter != null && fragment.listAdapter.getCount() == 3);
        PlacesListAdapter adapter = fragment.listAdapter;
        // The first overlay on the places map is expected to be the accuracy circle, drawn as a
        // polygon in the accuracy_circle colour.
        Polygon circle = (Polygon) ((MapView) fragment.getView().findViewById(R.id.map_places)).getOverlays().get(0);
        assertEquals(main.getResources().getColor(R.color.accuracy_circle), circle.getFillPaint().getColor());
        assertEquals(main.getString(R.string.places_list_userplaces), adapter.getItem(0).getName());
        assertEquals("Tienda Centro", adapter.getItem(1).getName());

        ((EditText) fragment.getView().findViewById(R.id.editSearchPlaces)).setText("sur");
        // Filtering runs through the looper, so the count is polled; "sur" is expected to leave
        // only the header row.
        Host.until(() -> adapter.getCount() == 1);
        ((EditText) fragment.getView().findViewById(R.id.editSearchPlaces)).setText("bod");
        // Typing "bod" instead gives the header plus Bodega Sur, which shows the earlier filter
        // was replaced, not combined with the new one.
        Host.until(() -> adapter.getCount() == 2);
        assertEquals("Bodega Sur", adapter.getItem(1).getName());

        ListView list = fragment.placesView.getRefreshableView();
        // A real row view is built for adapter item 1 so the click carries a view as the list
        // would.
        View row = adapter.getView(1, null, list);
        // The list position is 2 while the adapter item is 1; the extras checked below show this
        // click opens Bodega Sur.
        list.performItemClick(row, 2, 0);
        Intent checkIn = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals("Bodega Sur", checkIn.getStringExtra(PlacesFragment.EXTRA_PLACE_NAME));
        // 501 is Bodega Sur's id, the second place added, and 80 its radius, both passed through
        // to the check-in screen.
        assertEquals(501, checkIn.getIntExtra(PlacesFragment.EXTRA_PLACE_ID, 0));
        assertEquals(80, checkIn.getIntExtra(PlacesFragment.EXTRA_PLACE_RADIUS, 0));
        assertEquals(14.6002, checkIn.getDoubleExtra(PlacesFragment.EXTRA_PLACE_LATITUDE, 0), 0);
    }

    @Test
    public void placeWithoutIdIsListedAndANullFilterShowsAll() throws Exception {
        place("Kiosco", 14.6001, -90.5001, 50);
        // A JSON null id must not drop the place from the list; it still shows as row 1.
        server.places.get(0).add("id", JsonNull.INSTANCE);
        PlacesFragment fragment = places();
        Host.fix(14.6, -90.5, 10);
        Host.until(() -> fragment.listAdapter != null && fragment.listAdapter.getCount() == 2);
        assertEquals("Kiosco", fragment.listAdapter.getItem(1).getName());
        AtomicBoolean filtered = new AtomicBoolean();
        // A null constraint has to bring back every row: the header and Kiosco.
        fragment.listAdapter.getFilter().filter(null, count -> filtered.set(true));
        Host.until(filtered::get);
        assertEquals(2, fragment.listAdapter.getCount());
    }

    @Test
    public void noPlacesOffersAddPlaceAndNoServerOffersOfflineCheckIn() throws Exception {
        PlacesFragment fragment = places();
        Host.fix(14.6, -90.5, 10);
        // With no places on the server, the list shows only the no-places header and the add-place
        // button appears.
        Host.until(() -> fragment.btnAddPlace.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.places_list_userplaces_no_places), fragment.listAdapter.getItem(0).getName());

        // Failing only the place search leaves the rest of the server working, so this checks the
        // offline check-in offer and its toast.
        server.failingPath = "/api/json/user/placeSearch";
        // The search is started again by hand; the earlier fix is reused.
        fragment.retrievePlaces();
        Host.until(() -> fragment.btnCheckInOffline.getVisibility() == View.VISIBLE);
        assertEquals("No hay comunicación con el servidor. Intenta más tarde o haz un check-in Offline", ShadowToast.getTextOfLatestToast());
    }

    /** Places finds none near the fix, so its add-place button opens AddPlaceActivity. */
    private AddPlaceActivity addPlace() throws Exception {
        PlacesFragment fragment = places();
        Host.fix(14.6, -90.5, 10);
        // The button only shows after the empty search, so the click must wait for it.
        Host.until(() -> fragment.btnAddPlace.getVisibility() == View.VISIBLE);
        fragment.btnAddPlace.performClick();
        return Host.follow(main, AddPlaceActivity.class);
    }

    private static void name(AddPlaceActivity add, String name) {
        ((EditText) add.findViewById(R.id.addPlace_name)).setText(name);
    }

    @Test
    public void placeIsCreatedOnTheServerWithTheMapCentreAndRadius() throws Exception {
        AddPlaceActivity add = addPlace();
        // Sending without a name shows a toast and stays on the screen.
        add.findViewById(R.id.addPlace_send).performClick();
        assertEquals("Por favor ingrese un nombre para el lugar", ShadowToast.getTextOfLatestToast());

        MapView map = add.findViewById(R.id.map_addPlace);
        // Moving the map makes the screen work out a radius; the label ends in " metros" once it
        // has one.
        map.scrollBy(5, 5);
        Host.until(() -> ((TextView) add.findViewById(R.id.addPlace_radius)).getText().toString().endsWith(" metros"));
        name(add, "Bodega Norte");
        add.findViewById(R.id.addPlace_send).performClick();
        Host.until(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject created = server.places.get(0);
        assertEquals("Bodega Norte", created.get("description").getAsString());
        // The place is created at the map centre, which starts at the fix, so after a 5 pixel
        // scroll it is still within 0.001 degrees of 14.6.
        assertEquals(14.6, created.get("latitude").getAsDouble(), 0.001);
        assertTrue(created.get("radius").getAsInt() > 0);
        // The add is also reported as an analytics action, checked through the FirebaseAnalytics
        // log tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("actions Add place=Bodega Norte")));
    }

    @Test
    public void expiredSessionWhileAddingLogsOut() throws Exception {
        AddPlaceActivity add = addPlace();
        add.findViewById(R.id.map_addPlace).scrollBy(5, 5);
        name(add, "Bodega Norte");
        // Sessions are cleared only after the screen is open, so the session expires just on the
        // create request.
        server.sessions.clear();
        add.findViewById(R.id.addPlace_send).performClick();
        Host.until(add::isFinishing);
        // An expired session empties the stored session id and starts MainActivity again.
        assertEquals("", add.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.SESSION_ID, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlinePlaceIsKeptLocallyAndOpensOfflineCheckIn() throws Exception {
        Host.signedIn(server, "ana");
        // IS_OFFLINE makes the screen keep the place on the phone instead of sending it; latitude
        // and longitude give the map centre.
        Intent intent = new Intent(Host.app(), AddPlaceActivity.class).putExtra("LATITUDE", 14.6)
                .putExtra("LONGITUDE", -90.5).putExtra("IS_OFFLINE", true);
        AddPlaceActivity add = Robolectric.buildActivity(AddPlaceActivity.class, intent).setup().get();
        add.findViewById(R.id.map_addPlace).scrollBy(5, 5);
        name(add, "Kiosco");
        add.findViewById(R.id.addPlace_send).performClick();
        // The offline path finishes at once, without waiting on the looper.
        assertTrue(add.isFinishing());
        PlaceModel local = PlaceModel.first(PlaceModel.class);
        assertEquals("Kiosco", local.name);
        // The check-in screen is started from the application context, so its intent is read from
        // the application's shadow, not the activity's.
        Intent checkIn = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        assertTrue(checkIn.getBooleanExtra("IS_OFFLINE", false));
        // The check-in gets the local row's id, since an offline place has no server id.
        assertEquals(local.getId().intValue(), checkIn.getIntExtra("ID", 0));
        // Nothing may have been sent to the server.
        assertTrue(server.places.isEmpty());
    }

    @Test
    public void expiredSessionOnAScreenLogsOutAndRestarts() throws Exception {
        main = Host.home(server);
        // Sessions are cleared after home has loaded, so only the places screen's check meets the
        // expired session.
        server.sessions.clear();
        main.changeUI(MainActivity.FRAGMENT_PLACES);
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sesión expirada", shadowOf(dialog).getTitle().toString());
        // The negative button of the "Sesión expirada" dialog is the one that logs out and
        // restarts MainActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.until(main::isFinishing);
        assertEquals("", main.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.SESSION_ID, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
