/*
 * Checks, one rule per test, the smaller pieces that the screens rely on: map label drawing,
 * dialog restoring, input filters, internal file storage, connection type and JSON parsing,
 * permission results, parcelling and storing check-ins, web request retries, location choice and
 * check-in sync. Most tests call the piece directly with worked inputs; only the web and sync
 * tests go through the server stub and wait on the main looper with Host.until. fetch wraps
 * WebTask so each request can be awaited and its response read in the test.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.MarkerLabeled;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import in.bravatia.db.CheckIn;
import in.bravatia.db.CheckinDB;
import in.bravatia.db.model.CheckInModel;
import in.bravatia.models.ServerResponse;
import in.bravatia.models.Welcome;
import in.bravatia.ui.ErrorDialogFragment;
import in.bravatia.util.FloatInputFilter;
import in.bravatia.util.IntegerInputFilter;
import in.bravatia.util.InternalFileReader;
import in.bravatia.util.InternalFileWriter;
import in.bravatia.util.NetworkTools;
import in.bravatia.util.SyncAsyncTask;
import in.bravatia.util.WebTask;
import in.bravatia.util.permission.PermissionUtil;

/** The rules the screens rest on: library pieces, web retries, location choice, storage. */
public class RulesTest extends AppTest {

    /**
     * Native graphics mode is needed so bitmaps are really drawn and have their true sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void markerLabelDrawsBesideItsIcon() {
        MarkerLabeled marker = new MarkerLabeled(new MapView(Host.app()));
        marker.setIcon(Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888));
        marker.setTitle("Tienda");
        Bitmap drawn = ((BitmapDrawable) marker.getIcon()).getBitmap();
        // A 32 by 48 icon with a title must give a picture wider than 52 and taller than 58, so
        // the label adds space beside and around the icon.
        assertTrue(drawn.getWidth() > 32 + 20);
        assertTrue(drawn.getHeight() > 48 + 10);

        MarkerLabeled bare = new MarkerLabeled(new MapView(Host.app()));
        bare.setTitle("");
        // Without an icon and with an empty title, the drawn picture is only 1 pixel wide.
        assertEquals(1, ((BitmapDrawable) bare.getIcon()).getBitmap().getWidth());
    }

    @Test
    public void errorDialogRecreatedWithoutItsDialogShowsNone() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        ErrorDialogFragment error = new ErrorDialogFragment();
        error.setDialog(new AlertDialog.Builder(screen.get()).setMessage("Google Play services").create());
        // The dialog is handed over before show, the way a caller passes in a ready-made dialog.
        error.show(screen.get().getSupportFragmentManager(), "Kipo");
        // Pending transactions run first so the fragment is really added before the activity is
        // recreated.
        screen.get().getSupportFragmentManager().executePendingTransactions();
        screen.recreate();
        ErrorDialogFragment restored = (ErrorDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("Kipo");
        // The recreated fragment gets no dialog back, since the dialog object is not kept across
        // recreation.
        assertNull(restored.getDialog());
    }

    @Test
    public void inputFiltersKeepNumbers() {
        SpannableStringBuilder typed = new SpannableStringBuilder("4a2-");
        // Only digits are kept: "4a2-" becomes "42".
        assertEquals("42", new IntegerInputFilter().filter(typed, 0, 4, new SpannedString(""), 0, 0).toString());
        FloatInputFilter decimal = new FloatInputFilter();
        // Only the first dot is kept: "1.2.3x" becomes "1.23".
        assertEquals("1.23", decimal.filter("1.2.3x", 0, 6, new SpannedString(""), 0, 0).toString());
        // Typing ".56" after "3.1" (insert at 3) drops the dot because the text already has one,
        // leaving "56".
        assertEquals("56", decimal.filter(".56", 0, 3, new SpannedString("3.1"), 3, 3).toString());
        // Replacing the dot itself (range 1 to 2 of "3.1") with ".5" keeps the dot, since the old
        // one goes away.
        assertEquals(".5", decimal.filter(".5", 0, 2, new SpannedString("3.1"), 1, 2).toString());
    }

    @Test
    public void internalFilesRoundTrip() throws Exception {
        InternalFileReader missing = new InternalFileReader("NOTHING", Host.app());
        // open reports a missing file as false instead of throwing.
        assertFalse(missing.open());
        InternalFileWriter writer = new InternalFileWriter("ROUND", Host.app());
        assertTrue(writer.open());
        writer.write(new Welcome(false));
        writer.close();
        InternalFileReader reader = new InternalFileReader("ROUND", Host.app());
        assertTrue(reader.open());
        // The object read back is the one written, with done still false.
        assertFalse(((Welcome) reader.read()).done);
        reader.close();
    }

    @Test
    public void networkToolsTellTheConnectionAndParseJson() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The active network's type decides the answer: Wi-Fi here, mobile data next.
        assertEquals(NetworkTools.WIFI, NetworkTools.activeConnectionType(Host.app()));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkTools.MOBILEDATA, NetworkTools.activeConnectionType(Host.app()));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, no connection is reported.
        assertFalse(NetworkTools.internetConnectionAvailable(Host.app()));

        assertEquals(7, NetworkTools.getJSONObject("{\"a\":7}").optInt("a"));
        // Parsing an array as an object gives null, not an exception; the same holds for an empty
        // string as an array.
        assertNull(NetworkTools.getJSONObject("[]"));
        assertEquals(2, NetworkTools.getJSONArray("[1,2]").length());
        assertNull(NetworkTools.getJSONArray(""));
    }

    @Test
    public void permissionsVerifiedOnlyWhenAllGranted() {
        // An empty result array, as when a request is cancelled, counts as not granted.
        assertFalse(PermissionUtil.verifyPermissions(new int[0]));
        assertTrue(PermissionUtil.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        assertFalse(PermissionUtil.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void checkInSurvivesAParcel() {
        CheckIn checkIn = new CheckIn(12, "5", "Tienda", 14.6, -90.5, "/p.jpg", "Bien", 1000L, true, 44);
        Parcel parcel = Parcel.obtain();
        checkIn.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before reading, or createFromParcel reads past
        // the written data.
        parcel.setDataPosition(0);
        CheckIn read = CheckIn.CREATOR.createFromParcel(parcel);
        // Equality covers all fields, and the id 12 and check-in id 44 are checked on their own as
        // well.
        assertEquals(checkIn, read);
        assertEquals(12, read.getId());
        assertEquals(44, read.getCheckInID());
    }

    @Test
    public void checkInHistoryKeepsTheLastRowAndMarksStored() {
        CheckinDB db = CheckinDB.Companion.getInstance(Host.app());
        assertNull(db.lastCheckIn());
        // old is two days before now, so both first rows count as old.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        db.addCheckIn(new CheckIn("1", "Vieja", 0, 0, "", "", old - 1000, false, 1));
        db.addCheckIn(new CheckIn("2", "Última vieja", 0, 0, "", "", old, false, 2));
        // clean keeps only the newest row, here "Última vieja", which is 1000 ms later than
        // "Vieja".
        db.clean();
        assertEquals(1, db.count());
        assertEquals("Última vieja", db.lastCheckIn().getPlaceName());
        assertEquals(2, db.lastCheckIn().getId());

        db.addCheckIn(new CheckIn("3", "Nueva", 0, 0, "", "", System.currentTimeMillis(), false, 3));
        // After a new row, clean again leaves one row, now the new one.
        db.clean();
        assertEquals(1, db.count());
        // 3 is the last constructor argument of "Nueva", the value by which the row is marked
        // stored.
        db.setStoredInServer(3);
        assertTrue(db.lastCheckIn().getStoredInServer());
        assertEquals("Nueva", db.allCheckIns().get(0).getPlaceName());
    }

    private ServerResponse fetch(String url, boolean smart) {
        AtomicReference<ServerResponse> result = new AtomicReference<>();
        // Passes the app context, 4000 and the smart flag to WebTask, and only overrides
        // onPostExecute to catch the response.
        new WebTask(Host.app(), 4000, smart) {
            @Override
            protected void onPostExecute(ServerResponse response) {
                result.set(response);
            }
        }.execute(url);
        // The response comes back on the main thread, so the looper is run until onPostExecute has
        // set it.
        Host.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void webTaskRetriesInSmartModeAndBlanksHtml() throws Exception {
        String url = "http://ws1.service.example/api/json/user/validateSession";
        // The path fails first and a second thread clears it after one second, so only a request
        // that is tried again can succeed.
        server.failingPath = "/api/json/user/validateSession";
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            server.failingPath = null;
        }).start();
        ServerResponse retried = fetch(url, true);
        assertEquals(ServerResponse.OK, retried.getResponseCode());
        // The retried call reaches the server, which answers with invalid_session since no session
        // was sent.
        assertEquals("{\"result\":\"invalid_session\"}", retried.getBody());
        // A page that answers with HTML is given an empty body, without smart mode.
        assertEquals("", fetch("https://play.google.com/store/apps/details?id=in.bravatia", false).getBody());
    }

    private static Location at(long time, float accuracy) {
        Location location = new Location("gps");
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationIsNewerOrStrictlyMoreAccurate() {
        PlacesFragment places = new PlacesFragment();
        long now = 10_000_000L;
        // Any location is better than none.
        assertTrue(places.isBetterLocation(at(now, 50), null));
        // A location 61 s newer wins even though it is far less accurate (90 against 10).
        assertTrue(places.isBetterLocation(at(now + 61_000, 90), at(now, 10)));
        // A location 121 s older loses even with accuracy 1.
        assertFalse(places.isBetterLocation(at(now - 121_000, 1), at(now, 10)));
        // At the same time the more accurate one wins: 8.5 against 12.
        assertTrue(places.isBetterLocation(at(now, 8.5f), at(now, 12)));
        // 12.4 against 12 is not better; a less accurate location at the same time does not win.
        assertFalse(places.isBetterLocation(at(now, 12.4f), at(now, 12)));
    }

    @Test
    public void syncFlagsAnErrorWhenTheServerRefusesACheckIn() throws Exception {
        Host.signedIn(server, "ana");
        // The check-in is stored for device "9999", which the server stub has no device for, so it
        // should be refused.
        CheckInModel unknownDevice = new CheckInModel("9999", "Otro", "14.6", "-90.5", "0", "X", "10", false, false, new Date());
        unknownDevice.save();
        server.user("ana").boundGlobalId = null;
        SyncAsyncTask sync = new SyncAsyncTask();
        sync.execute(Host.app());
        // The task runs in the background; the test waits on its hasError flag instead of on a
        // result.
        Host.until(() -> sync.hasError);
        // A refused check-in gets no web id, so it stays an empty string.
        assertEquals("", CheckInModel.findById(CheckInModel.class, unknownDevice.getId()).checkInIdWeb);
    }
}
