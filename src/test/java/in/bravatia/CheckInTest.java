/*
 * Drives the check-in flow end to end against the test server that AppTest provides.
 * CheckInActivity is launched with place extras, a comment is typed and sent, and each test reads
 * back what the server received, what the CheckinDB history and the local models hold, and what
 * result the screen finishes with. The camera and form screens are followed from the check-in
 * screen, and their results are delivered back innermost first. The SyncAsyncTask tests seed
 * PlaceModel, CheckInModel, ImageModel and FormModel rows by hand, then check that places reach
 * the server before the check-ins that point at them. The history test reads the recycler list
 * shown on the home screen.
 */
package in.bravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import in.bravatia.db.CheckIn;
import in.bravatia.db.CheckinDB;
import in.bravatia.db.model.CheckInModel;
import in.bravatia.db.model.FormModel;
import in.bravatia.db.model.ImageModel;
import in.bravatia.db.model.PlaceModel;
import in.bravatia.models.FillForm;
import in.bravatia.models.FormField;
import in.bravatia.util.SyncAsyncTask;

/** Check-ins with photo and form, the forms, offline sync and the history. */
public class CheckInTest extends AppTest {

    /**
     * Signs the user in before building the screen, then passes the place name, id 500,
     * coordinates and a radius of 50 as extras; with offline true it also sets IS_OFFLINE, which
     * the offline test shows hides the form section and keeps the check-in on the device.
     */
    private CheckInActivity checkInScreen(boolean offline) throws Exception {
        Host.signedIn(server, "ana");
        Intent intent = new Intent(Host.app(), CheckInActivity.class).putExtra("NAME", "Tienda Centro")
                .putExtra("ID", 500).putExtra("LATITUDE", 14.6).putExtra("LONGITUDE", -90.5).putExtra("RADIUS", 50);
        if (offline) {
            intent.putExtra("IS_OFFLINE", true);
        }
        return Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();
    }

    /**
     * Types the comment and presses send in one step, so each call is one send attempt; an empty
     * string exercises the required-comment check.
     */
    private static void send(CheckInActivity checkIn, String comment) {
        ((EditText) checkIn.findViewById(R.id.checkIn_comment)).setText(comment);
        checkIn.findViewById(R.id.checkIn_send).performClick();
    }

    /**
     * Returns the singleton check-in history that the app itself writes to, so tests can both seed
     * rows and read the last one back.
     */
    private static CheckinDB history() {
        return CheckinDB.Companion.getInstance(Host.app());
    }

    @Test
    public void commentIsNeededAndCheckInIsStoredWithItsId() throws Exception {
        CheckInActivity checkIn = checkInScreen(false);
        // An empty comment is refused with a toast and leaves the send button enabled, so the
        // second send on the same screen still goes through.
        send(checkIn, "");
        assertEquals("Es necesario que ingreses un comentario para hacer el check-in", ShadowToast.getTextOfLatestToast());
        assertTrue(checkIn.findViewById(R.id.checkIn_send).isEnabled());

        send(checkIn, "Todo en orden");
        Host.until(() -> Host.dialogText(checkIn) != null);
        // The server assigns the check-in id, so the test takes the only key it stored and expects
        // that id in the confirmation dialog.
        int id = server.checkIns.keySet().iterator().next();
        assertTrue(Host.dialogText(checkIn).contains("Id: " + id));
        JsonObject visit = server.checkIns.get(id);
        assertEquals("Todo en orden", visit.get("comments").getAsString());
        assertEquals("500", visit.get("placeId").getAsString());
        // The radius passed as the integer 50 reaches the server as the string 50.0.
        assertEquals("50.0", visit.get("radius").getAsString());
        assertTrue(history().lastCheckIn().getStoredInServer());
        // The screen closes by itself after the confirmation and reports RESULT_OK to its caller.
        Host.until(checkIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(checkIn).getResultCode());
    }

    /** The device has a camera; the check-in's picture button opens CheckInCameraActivity. */
    private static CheckInCameraActivity openCamera(CheckInActivity checkIn) {
        // The camera feature and the Host.MediaScanner provider under the media authority are set
        // up before the click, because the camera screen is followed straight from that click.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(Host.MediaScanner.class, "media");
        checkIn.findViewById(R.id.takePicture).performClick();
        return Host.follow(checkIn, CheckInCameraActivity.class);
    }

    @Test
    public void photoFromTheCameraIsUploadedWithTheCheckIn() throws Exception {
        CheckInActivity checkIn = checkInScreen(false);
        CheckInCameraActivity camera = openCamera(checkIn);
        Host.takePicture(camera);
        assertTrue(camera.isFinishing());
        // The picture's file path comes back in the result intent under CHECKIN_PATH_EXTRA; it is
        // kept so the uploaded size can be compared with the file on disk.
        String path = shadowOf(camera).getResultIntent().getStringExtra(CheckInActivity.CHECKIN_PATH_EXTRA);
        // Delivering the camera result to the check-in screen shows the picture as a bitmap on the
        // picture button.
        Host.deliverResult(checkIn, camera);
        assertTrue(((ImageView) checkIn.findViewById(R.id.takePicture)).getDrawable() instanceof BitmapDrawable);

        send(checkIn, "Con foto");
        // Waits on the image bytes rather than on the check-in: the server keys the upload by the
        // check-in's server id, so it can only be there once that id exists.
        Host.until(() -> !server.checkInImageBytes.isEmpty());
        int id = server.checkIns.keySet().iterator().next();
        // hasImage is sent as the string 1 with a picture, and as 0 without one, as the
        // cancelled-camera test checks.
        assertEquals("1", server.checkIns.get(id).get("hasImage").getAsString());
        assertEquals(new File(path).length(), (long) server.checkInImageBytes.get(id));
        Host.until(checkIn::isFinishing);
    }

    @Test
    public void cameraWithoutPictureCancels() throws Exception {
        CheckInActivity checkIn = checkInScreen(false);
        CheckInCameraActivity camera = openCamera(checkIn);
        // The camera screen starts its own capture activity when it opens; answering that request
        // with RESULT_CANCELED and no data makes the camera screen finish with RESULT_CANCELED as
        // well.
        Intent capture = shadowOf(camera).getNextStartedActivity();
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        Host.deliverResult(checkIn, camera);
        // The check-in still goes out after a cancelled picture, flagged as having no image.
        send(checkIn, "Sin foto");
        Host.until(() -> !server.checkIns.isEmpty());
        assertEquals("0", server.checkIns.values().iterator().next().get("hasImage").getAsString());
    }

    /**
     * The field rows live in the control_list ListView; its adapter is null until the form
     * definition has loaded, which the tests wait for.
     */
    private static ListAdapter formAdapter(FormActivity form) {
        return ((ListView) form.findViewById(R.id.control_list)).getAdapter();
    }

    /**
     * Builds the row at position from the adapter with no recycled view; for form 3 the positions
     * are 0 required text, 1 integer, 2 decimal, 3 spinner, 4 a group of two checkboxes and 5
     * rating.
     */
    private static View row(FormActivity form, int position) {
        ListView list = form.findViewById(R.id.control_list);
        return formAdapter(form).getView(position, null, list);
    }

    @Test
    public void formIsPickedFilledAndStoredWithTheCheckIn() throws Exception {
        CheckInActivity checkIn = checkInScreen(false);
        checkIn.findViewById(R.id.checkIn_forms).performClick();
        FormListActivity forms = Host.follow(checkIn, FormListActivity.class);
        // The form list is a ListView inside the form_list container and stays empty until the
        // forms arrive from the server.
        ListView list = forms.findViewById(R.id.form_list).findViewById(android.R.id.list);
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ((EditText) forms.findViewById(R.id.editSearchForms)).setText("tienda");
        // The list carries a header, so counts are read from the wrapped adapter: the search text
        // tienda matches no form, and ent matches one.
        Host.until(() -> ((BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCount() == 0);
        ((EditText) forms.findViewById(R.id.editSearchForms)).setText("ent");
        Host.until(() -> ((BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCount() == 1);
        ((EditText) forms.findViewById(R.id.editSearchForms)).setText("insp");
        ListAdapter shown = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The adapter is captured once after typing insp, then polled until its single item is
        // form 3.
        Host.until(() -> shown.getCount() == 1 && ((in.bravatia.models.Form) shown.getItem(0)).getId() == 3);
        // Position 1 is clicked because the header view takes position 0 of the list.
        list.performItemClick(shown.getView(0, null, list), 1, 0);

        FormActivity form = Host.follow(forms, FormActivity.class);
        Host.until(() -> formAdapter(form) != null);
        assertEquals(6, formAdapter(form).getCount());
        // Posting with the required answers missing shows a toast and keeps the form open.
        form.findViewById(R.id.form_post).performClick();
        assertEquals("Verifica que hayas contestado todas las preguntas :)", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        ((EditText) row(form, 0).findViewById(R.id.text)).setText("Pedro");
        ((RatingBar) row(form, 5).findViewById(R.id.ratingBar)).setRating(5);
        // With the required text and the rating set, posting closes the form and returns a
        // FillForm under EXTRA_FORM_FILL.
        form.findViewById(R.id.form_post).performClick();
        assertTrue(form.isFinishing());
        FillForm filled = (FillForm) shadowOf(form).getResultIntent().getSerializableExtra(FormActivity.EXTRA_FORM_FILL);
        assertEquals("Pedro", filled.getFields().get(0).getValues().get(0));
        // Fields left empty come back with placeholder values: the integer field as a dash and the
        // checkbox group as Sin selección, while a full five-star rating on the five-step bar
        // comes back as 100.
        assertEquals("-", filled.getFields().get(1).getValues().get(0));
        assertEquals("Sin selección", filled.getFields().get(4).getValues().get(0));
        assertEquals("100", filled.getFields().get(5).getValues().get(0));

        // Results are delivered innermost first: the form result closes the form list, whose own
        // result then reaches the check-in screen and shows the attached-form marker.
        Host.deliverResult(forms, form);
        assertTrue(forms.isFinishing());
        Host.deliverResult(checkIn, forms);
        assertEquals(View.VISIBLE, checkIn.findViewById(R.id.checkIn_form_attached).getVisibility());
        send(checkIn, "Con formulario");
        // The filled form is posted with form_id 3 and with the server id of the check-in as
        // checkin_id.
        Host.until(() -> !server.filledForms.isEmpty());
        JsonObject stored = server.filledForms.get(0);
        assertEquals(3, stored.get("form_id").getAsInt());
        assertEquals(server.checkIns.keySet().iterator().next().toString(), stored.get("checkin_id").getAsString());
        assertEquals("Pedro", stored.getAsJsonArray("fields").get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
    }

    @Test
    public void formFieldsRenderByTypeWithTheirFilters() throws Exception {
        Host.signedIn(server, "ana");
        // Opens form 3 directly by EXTRA_FORM_ID, with no check-in screen in front of it.
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent(Host.app(), FormActivity.class).putExtra(FormActivity.EXTRA_FORM_ID, 3)).setup().get();
        Host.until(() -> formAdapter(form) != null);
        EditText integer = row(form, 1).findViewById(R.id.text);
        // The integer field keeps digits only and caps its length at three, as its hint 0 - 3
        // says: 12a3.4 loses the letter and the dot, and of the digits 1234 only the first three
        // remain.
        integer.setText("12a3.4");
        assertEquals("123", integer.getText().toString());
        assertEquals("0 - 3 caracters", integer.getHint().toString());
        EditText decimal = row(form, 2).findViewById(R.id.text);
        // The decimal field keeps digits and the first dot only, so 1.2.3x becomes 1.23.
        decimal.setText("1.2.3x");
        assertEquals("1.23", decimal.getText().toString());
        assertNotNull(row(form, 3).findViewById(R.id.spinner));
        assertEquals(2, ((android.view.ViewGroup) row(form, 4).findViewById(R.id.check_container)).getChildCount());
        View rating = row(form, 5);
        assertEquals(5, ((RatingBar) rating.findViewById(R.id.ratingBar)).getMax());
        assertEquals("Excelente", ((android.widget.TextView) rating.findViewById(R.id.label_end)).getText().toString());
        // The required marker is hidden on the optional integer field and shown on the required
        // text field.
        assertEquals(View.GONE, row(form, 1).findViewById(R.id.form_required).getVisibility());
        assertEquals(View.VISIBLE, row(form, 0).findViewById(R.id.form_required).getVisibility());
    }

    @Test
    public void brokenFieldOffersRetryAndAShortRatingStillRenders() throws Exception {
        Host.signedIn(server, "ana");
        // The form definition is edited in place on the test server's user record, so each later
        // fetch of form 3 serves the changed fields.
        com.google.gson.JsonArray fields = server.user("ana").forms.get(0).getAsJsonObject().getAsJsonArray("fields");
        fields.get(5).getAsJsonObject().getAsJsonArray("catalog").remove(3);
        // Without the visible key the form fails to load and a Reintentar dialog appears; the
        // shortened rating catalog alone does not block loading, as the retry below shows.
        fields.get(1).getAsJsonObject().remove("visible");
        FormActivity form = Robolectric.buildActivity(FormActivity.class,
                new Intent(Host.app(), FormActivity.class).putExtra(FormActivity.EXTRA_FORM_ID, 3)).setup().get();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reintentar", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Restoring visible before pressing Reintentar lets the refetch succeed; the rating bar
        // then has a max of 3 instead of 5, and all six fields still come back in the result.
        fields.get(1).getAsJsonObject().addProperty("visible", "1");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> formAdapter(form) != null);
        assertEquals(3, ((RatingBar) row(form, 5).findViewById(R.id.ratingBar)).getMax());
        ((EditText) row(form, 0).findViewById(R.id.text)).setText("Pedro");
        ((RatingBar) row(form, 5).findViewById(R.id.ratingBar)).setRating(3);
        form.findViewById(R.id.form_post).performClick();
        FillForm filled = (FillForm) shadowOf(form).getResultIntent().getSerializableExtra(FormActivity.EXTRA_FORM_FILL);
        assertEquals(6, filled.getFields().size());
        assertEquals("Pedro", filled.getFields().get(0).getValues().get(0));
    }

    @Test
    public void unreachableServerKeepsTheCheckInLocally() throws Exception {
        CheckInActivity checkIn = checkInScreen(false);
        // Stopping the server makes the send fail, so the check-in is kept as a CheckInModel with
        // an empty web id, and its history row is not marked as stored.
        server.stop();
        send(checkIn, "Sin señal");
        Host.until(() -> CheckInModel.count(CheckInModel.class) == 1);
        CheckInModel kept = CheckInModel.first(CheckInModel.class);
        assertEquals("Sin señal", kept.comment);
        assertEquals("", kept.checkInIdWeb);
        CheckIn row = history().lastCheckIn();
        assertFalse(row.getStoredInServer());
        // The history row refers to the local model by that model's id.
        assertEquals(kept.getId().longValue(), row.getCheckInID());
    }

    @Test
    public void expiredSessionOnCheckInLogsOut() throws Exception {
        CheckInActivity checkIn = checkInScreen(false);
        // With every session dropped the server rejects the send: the screen finishes, the saved
        // session id is cleared, MainActivity is started and no local copy is kept.
        server.sessions.clear();
        send(checkIn, "Tarde");
        Host.until(checkIn::isFinishing);
        assertEquals("", checkIn.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.SESSION_ID, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(checkIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, CheckInModel.count(CheckInModel.class));
    }

    @Test
    public void offlineModeSavesLocally() throws Exception {
        CheckInActivity checkIn = checkInScreen(true);
        assertEquals(View.GONE, checkIn.findViewById(R.id.ll_check_in_form).getVisibility());
        send(checkIn, "Offline");
        // Offline, the save happens without any wait and nothing reaches the server; the
        // confirmation dialog then says the check-in was kept locally.
        assertEquals(1, CheckInModel.count(CheckInModel.class));
        assertTrue(server.checkIns.isEmpty());
        Host.until(() -> Host.dialogText(checkIn) != null);
        assertTrue(Host.dialogText(checkIn).startsWith("El check-in se guardó localmente"));
    }

    @Test
    public void syncCreatesPlacesThenCheckInsThenImagesAndForms() throws Exception {
        Host.signedIn(server, "ana");
        // Seeds one pending visit with all its parts: a local place, a check-in whose placeId is
        // the local place row id, a five-byte picture, a filled form for form 4 and an unsent
        // history row.
        PlaceModel place = new PlaceModel("Kiosco", 14.6, -90.5, new Date(), 40);
        place.save();
        CheckInModel pending = new CheckInModel("7001", "Pendiente", "14.6", "-90.5", String.valueOf(place.getId()),
                "Kiosco", "40", true, true, new Date());
        pending.save();
        File picture = new File(Host.app().getCacheDir(), "pending.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3, 4, 5});
        new ImageModel(picture.getPath(), new Date(), pending.getId()).save();
        FormField field = new FormField(41);
        field.addValue("Marta");
        new FormModel("4", "7001", pending.getId(), new com.google.gson.Gson().toJson(java.util.Collections.singletonList(field)), new Date()).save();
        history().addCheckIn(new CheckIn(String.valueOf(place.getId()), "Kiosco", 14.6, -90.5, picture.getPath(), "Pendiente",
                System.currentTimeMillis(), false, pending.getId()));

        SyncAsyncTask sync = new SyncAsyncTask();
        // SyncAsyncTask takes the application context as its argument.
        sync.execute(Host.app());
        Host.until(() -> !server.filledForms.isEmpty());
        // The place is created on the server first, and its server id replaces the local id in
        // both the PlaceModel and the check-in, so the check-in is posted with the server place
        // id.
        String placeId = server.places.get(0).get("id").getAsString();
        assertEquals(placeId, PlaceModel.findById(PlaceModel.class, place.getId()).placeId);
        CheckInModel sent = CheckInModel.findById(CheckInModel.class, pending.getId());
        assertEquals(placeId, sent.placeId);
        JsonObject visit = server.checkIns.get(Integer.valueOf(sent.checkInIdWeb));
        assertEquals(placeId, visit.get("placeId").getAsString());
        // The five-byte picture and the form go up under the web id the server gave the check-in;
        // afterwards both rows are flagged isSync, the history row counts as stored and hasError
        // stays false.
        assertEquals(5, (int) server.checkInImageBytes.get(Integer.valueOf(sent.checkInIdWeb)));
        assertEquals(sent.checkInIdWeb, server.filledForms.get(0).get("checkin_id").getAsString());
        Host.until(() -> FormModel.first(FormModel.class).isSync);
        assertTrue(ImageModel.first(ImageModel.class).isSync);
        assertTrue(history().lastCheckIn().getStoredInServer());
        assertFalse(sync.hasError);
    }

    @Test
    public void syncSendsEachImageAndFormOfAnAcknowledgedCheckInOnce() throws Exception {
        Host.signedIn(server, "ana");
        // The server already knows check-in 900 and the local row carries that web id, so the sync
        // only sends the two images and the one form attached to it.
        server.checkIns.put(900, new JsonObject());
        CheckInModel acknowledged = new CheckInModel("7001", "Enviado", "14.6", "-90.5", "0", "Kiosco", "40", true, true, new Date());
        acknowledged.checkInIdWeb = "900";
        acknowledged.save();
        for (int i = 0; i < 2; i++) {
            File picture = new File(Host.app().getCacheDir(), "sent" + i + ".jpg");
            java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
            new ImageModel(picture.getPath(), new Date(), acknowledged.getId()).save();
        }
        new FormModel("4", "7001", acknowledged.getId(), "[]", new Date()).save();

        new SyncAsyncTask().execute(Host.app());
        Host.until(() -> ImageModel.count(ImageModel.class, "IS_SYNC = ?", new String[]{"1"}) == 2 && FormModel.first(FormModel.class).isSync);
        // The pause and the drained task queue give any repeated upload time to arrive before the
        // counts are checked: two image uploads and one form.
        Thread.sleep(1000);
        Host.afterQueuedTasks();
        assertEquals(2, server.imageUploads);
        assertEquals(1, server.filledForms.size());
    }

    @Test
    public void syncKeepsTheCheckInsOfAPlaceThatFailed() throws Exception {
        Host.signedIn(server, "ana");
        // Only the first createPlace request fails, so of the two pending places one is created
        // and one is not.
        server.failingPath = "/api/json/user/createPlace";
        server.failingTimes = 1;
        CheckInModel[] visits = new CheckInModel[2];
        for (int i = 0; i < 2; i++) {
            PlaceModel place = new PlaceModel("Kiosco " + i, 14.6, -90.5, new Date(), 40);
            place.save();
            visits[i] = new CheckInModel("7001", "Visita " + i, "14.6", "-90.5", String.valueOf(place.getId()),
                    "Kiosco " + i, "40", false, false, new Date());
            visits[i].save();
        }
        SyncAsyncTask sync = new SyncAsyncTask();
        sync.execute(Host.app());
        Host.until(() -> !server.checkIns.isEmpty());
        Host.afterQueuedTasks();
        // Only the check-in of the created place is sent; the first visit keeps an empty web id,
        // and hasError is set.
        assertEquals(1, server.checkIns.size());
        assertEquals(server.places.get(0).get("id").getAsString(), server.checkIns.values().iterator().next().get("placeId").getAsString());
        assertEquals("", CheckInModel.findById(CheckInModel.class, visits[0].getId()).checkInIdWeb);
        assertTrue(sync.hasError);
    }

    @Test
    public void historyListsRecentCheckInsNewestFirstAndOpensTheMap() throws Exception {
        long now = System.currentTimeMillis();
        // Three history rows: one three days old, one an hour old and sent, and one a minute old
        // and not sent; only the two recent rows are listed, newest first.
        history().addCheckIn(new CheckIn("1", "Antigua", 14.0, -90.0, "", "", now - 3 * 86400000L, true, 1));
        history().addCheckIn(new CheckIn("2", "Enviada", 14.6, -90.5, "", "Bien", now - 3600000, true, 2));
        history().addCheckIn(new CheckIn("3", "Pendiente", 14.7, -90.4, "", "", now - 60000, false, 3));
        MainActivity main = Host.home(server);
        main.changeUI(MainActivity.FRAGMENT_CHECK_IN_HISTORY);
        Host.until(() -> main.findViewById(R.id.txtName) != null);
        android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0);
        assertEquals("Pendiente", ((android.widget.TextView) newest.findViewById(R.id.txtName)).getText().toString());
        // An unsent row shows the not-sent label and the orange check; a sent row hides the label
        // and shows the green check.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.txtCheckInNotSent).getVisibility());
        assertEquals(R.drawable.ic_check_orange, shadowOf(((ImageView) newest.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        View sent = list.getChildAt(1);
        assertEquals(View.GONE, sent.findViewById(R.id.txtCheckInNotSent).getVisibility());
        assertEquals(R.drawable.ic_check_green, shadowOf(((ImageView) sent.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // Tapping a row opens CheckInMapDialogFragment under the tag fragment_check_in_map; its
        // first map overlay is a marker titled with the place name and placed at the row's
        // latitude.
        sent.performClick();
        Host.until(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_check_in_map") != null);
        CheckInMapDialogFragment dialog = (CheckInMapDialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_check_in_map");
        Host.until(() -> dialog.getView() != null);
        org.osmdroid.views.MapView map = dialog.getView().findViewById(R.id.map_checkIn);
        org.osmdroid.views.overlay.Marker marker = (org.osmdroid.views.overlay.Marker) map.getOverlays().get(0);
        assertEquals("Enviada", marker.getTitle());
        assertEquals(14.6, marker.getPosition().getLatitude(), 0);
    }
}
