/*
 * Uploads locally stored places, check-ins, check-in images and filled forms to the tracking web
 * service as a chain of requests. Unsynced places are created first. Once every place callback has
 * come back, check-ins that still lack a web id are sent, skipping those whose place failed. Each
 * acknowledged check-in that has an image then uploads its images, and the first successful image
 * upload sends its forms. Separately, images and forms of check-ins that already have a web id are
 * sent straight away, and every request URL carries the session values from the "Session"
 * preferences.
 */
package in.bravatia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.bravatia.db.CheckinDBKt;
import in.bravatia.db.model.CheckInModel;
import in.bravatia.db.model.FormModel;
import in.bravatia.db.model.ImageModel;
import in.bravatia.db.model.PlaceModel;
import in.bravatia.models.FillForm;
import in.bravatia.models.FormField;
import in.bravatia.models.Place;
import in.bravatia.models.ServerResponse;
import in.bravatia.models.Visit;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with a Context as its first argument. doInBackground only starts requests and returns
 * true, so the uploads finish after the task itself, through the callbacks of each request.
 */
public class SyncAsyncTask extends AsyncTask<Context, Integer, Boolean> {

    /**
     * Taken from the first execute argument and used by every helper for preferences, requests and
     * database access.
     */
    private Context context;
    /**
     * Set by any failed step, whether synchronous or in a callback; nothing in this class clears
     * it, and the helpers return it as it stands while their requests may still be running.
     */
    public boolean hasError = false;
    /**
     * Completed place callbacks in the current syncPlaces run, compared against fCount to decide
     * when check-ins may go.
     */
    public int forPlace = 0;
    /**
     * Set to true when a run begins; static, so it is shared by every instance, and nothing in
     * this class sets it back.
     */
    public static boolean isSync = false;
    /** Local row ids of the places whose request failed in this run; their check-ins wait. */
    private final Set<String> failedPlaces = new HashSet<String>();
    /** Check-ins whose forms this run has sent, so each form goes once. */
    private final Set<Long> formsSent = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Runs the place and check-in chain only if any check-in rows exist, then sends pending images
     * and forms of already acknowledged check-ins without waiting for that chain.
     */
    @Override
    protected Boolean doInBackground(Context... params) {
        isSync = true;
        this.context = params[0];

        if (CheckInModel.count(CheckInModel.class) > 0) {
            syncPlaces();
        }
        // Runs right after syncPlaces has only started its requests, so check-ins acknowledged in
        // this run still have an empty web id here and are left to the callback chain.
        checkIfArePending();

        return true;
    }

    /**
     * Creates each unsynced place on the server. On success the local place takes the returned id,
     * and its check-ins, which referenced the place by local row id, are moved to that id so
     * syncCheckIn sends the server id. Falls straight through to syncCheckIn when no place is
     * pending.
     */
    private boolean syncPlaces() {
        List<PlaceModel> places = PlaceModel.find(PlaceModel.class, "IS_SYNC = ?", "0");
        if (places.size() > 0) {
            // The three session values are URL-encoded into each request's query string; empty
            // values are sent as they are.
            final SharedPreferences session_data = context.getSharedPreferences("Session", context.MODE_PRIVATE);
            String Session_ID = session_data.getString("Session_id", "");
            String Username = session_data.getString("Username", "");
            String Global_id = session_data.getString("Global_device_id", "");

            // fCount is the number of place requests started. forPlace counts completed callbacks,
            // failures included. Check-ins are sent by the callback that brings the count to
            // fCount, except those of places that failed.
            final int fCount = places.size();
            forPlace = 0;

            for (final PlaceModel place : places) {
                try {
                    String[] url = new String[1];
                    url[0] = "https://ws1.tracker-api.example/api/json/user/createPlace" +
                            "?sess_username=" + URLEncoder.encode(Username, "utf-8") +
                            "&sess_key=" + URLEncoder.encode(Global_id, "utf-8") +
                            "&sess_session_id=" + URLEncoder.encode(Session_ID, "utf-8");

                    Place placeToSend = new Place(place.name, place.latitude, place.longitude, place.radius);
                    new JSONWebTask(context, placeToSend) {
                        @Override
                        protected void onPostExecute(ServerResponse response) {
                            try {
                                // Counted before anything else, so a failed or malformed response
                                // still moves the count toward fCount and syncCheckIn still runs.
                                forPlace++;

                                if (response != null && !response.getBody().equals("")) {
                                    JSONObject jsonObject = NetworkTools.getJSONObject(response.getBody());

                                    if (jsonObject != null) {
                                        if (!jsonObject.has("error")) {

                                            // getString throws JSONException when the id is
                                            // missing; the catch below sets hasError and the place
                                            // stays unsynced.
                                            String idWeb = jsonObject.getString("id");
                                            place.placeId = idWeb;
                                            place.isSync = true;
                                            place.save();

                                            // Check-ins hold the place's local row id as text
                                            // until this rewrite: local row 7 with server id 4312
                                            // turns PLACE_ID "7" into "4312".
                                            List<CheckInModel> checkIns = CheckInModel.find(CheckInModel.class, " PLACE_ID = ?", String.valueOf(place.getId()));
                                            if (!checkIns.isEmpty()) {
                                                for (CheckInModel checkInModel : checkIns) {
                                                    checkInModel.placeId = idWeb;
                                                    checkInModel.save();
                                                }
                                            }
                                        } else {
                                            hasError = true;
                                        }
                                    } else {
                                        hasError = true;
                                    }
                                } else {
                                    hasError = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hasError = true;
                            }
                            // isSync is only set in the success branch, so every failure path adds
                            // the place here; its check-ins still hold the local id, which is
                            // exactly what syncCheckIn looks up in failedPlaces.
                            if (!place.isSync) {
                                failedPlaces.add(String.valueOf(place.getId()));
                            }
                            // Check-ins are sent once the last place request has completed
                            if (forPlace == fCount) {
                                syncCheckIn();
                            }
                        }
                    }.execute(url);
                } catch (UnsupportedEncodingException e) {
                    Log.e("Encoding error", "This should never happen");
                }
            }
        } else {
            // No place is pending, so check-ins can go at once.
            syncCheckIn();
        }
        return true;
    }

    /**
     * Sends what earlier runs left behind: unsent images and forms whose check-in already has a
     * web id. Check-ins without a web id are skipped here, because their images and forms follow
     * from syncCheckIn's callbacks.
     */
    private boolean checkIfArePending() {
        List<ImageModel> images = ImageModel.find(
                ImageModel.class,
                "IS_SYNC = ?",
                "0"
        );

        // One upload run per check-in: syncImageCheckIn sends all of its unsent images.
        Set<Long> imagesSent = new HashSet<Long>();
        if (images.size() > 0) {
            for (ImageModel image : images) {
                // image.checkIn holds the local row id of the owning check-in as text.
                CheckInModel checkIn = CheckInModel.findById(CheckInModel.class, Long.valueOf(image.checkIn));

                // imagesSent.add returns false for a check-in already handled, so a check-in with
                // three pending images starts one syncImageCheckIn, which itself queries all
                // three.
                if (!checkIn.checkInIdWeb.equals("") && imagesSent.add(checkIn.getId())) {
                    syncImageCheckIn(checkIn);
                }
            }
        }

        List<FormModel> forms = FormModel.find(
                FormModel.class,
                "IS_SYNC = ?",
                "0"
        );

        if (forms.size() > 0) {
            for (FormModel form : forms) {
                CheckInModel checkIn = CheckInModel.findById(CheckInModel.class, Long.valueOf(form.checkIn));

                // formsSent is the same set the image upload callbacks use, so forms sent from
                // here are not sent again after the check-in's images upload, and the reverse.
                if (!checkIn.checkInIdWeb.equals("") && formsSent.add(checkIn.getId())) {
                    syncFormCheckIn(checkIn);
                }
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    /**
     * Sends every check-in without a web id, except those whose place failed, one request each. On
     * success it records the returned check-in id, marks the row stored in CheckinDB and, if the
     * check-in has an image, starts its image upload. Missing session values set hasError but the
     * requests still go out.
     */
    private boolean syncCheckIn() {
        final SharedPreferences session_data = context.getSharedPreferences("Session", context.MODE_PRIVATE);
        String Session_ID = session_data.getString("Session_id", "");
        String Username = session_data.getString("Username", "");
        String Global_id = session_data.getString("Global_device_id", "");
        final String Server_device_id = session_data.getString("server_device_id", "");

        if (Session_ID.equals("") || Username.equals("") || Global_id.equals("")) {
            Log.e("syncCheckIn", "Error on sync check in, missing session parameters");
            hasError = true;
        }

        try {
            String[] url = new String[1];
            // The timezone offset is fixed at -06:00, matching the America/Guatemala zone used for
            // the visit time below; id carries the server device id.
            url[0] = "https://ws1.tracker-api.example/api/json/device/addCheckIn" +
                    "?sess_username=" + URLEncoder.encode(Username, "utf-8") +
                    "&sess_key=" + URLEncoder.encode(Global_id, "utf-8") +
                    "&sess_session_id=" + URLEncoder.encode(Session_ID, "utf-8") +
                    "&sess_timezone_offset=" + URLEncoder.encode("-06:00", "utf-8") +
                    "&" + "id=" + URLEncoder.encode(Server_device_id, "utf-8") +
                    "&" + "updated=true";

            // An empty CHECK_IN_ID_WEB marks a check-in the server has not yet acknowledged.
            List<CheckInModel> checkIns = CheckInModel.find(CheckInModel.class, "CHECK_IN_ID_WEB = ?", "");

            if (checkIns != null && !checkIns.isEmpty() && checkIns.size() > 0) {
                Visit visit;

                for (final CheckInModel checkIn : checkIns) {
                    // Still points at the local row of a place that was not created
                    if (failedPlaces.contains(checkIn.placeId)) {
                        continue;
                    }
                    visit = new Visit();
                    visit.deviceId = checkIn.deviceId;
                    visit.comments = checkIn.comment;
                    visit.latitude = checkIn.latitude;
                    visit.longitude = checkIn.longitude;
                    visit.place_name = checkIn.placeName;

                    // created is turned into GMT text, read back as UTC by serverSDF and rewritten
                    // as America/Guatemala time, so 18:30:00 GMT becomes 12:30:00 in yyyy-MM-dd
                    // HH:mm:ss form.
                    SimpleDateFormat serverSDF = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    String currentTime = new Date().toString();
                    try {
                        // toGMTString yields the d MMM yyyy HH:mm:ss GMT form that serverSDF
                        // expects; the fallback uses created's own toGMTString when reparsing its
                        // text throws.
                        currentTime = new Date(checkIn.created.toString()).toGMTString();
                    } catch (Exception e) {
                        currentTime = checkIn.created.toGMTString();
                    }
                    serverSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // A ParseException here leaves the loop through the outer catch, so the
                    // remaining check-ins are not sent in this run.
                    Date date = serverSDF.parse(currentTime);
                    TimeZone timeZone = TimeZone.getTimeZone("America/Guatemala");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(timeZone);
                    currentTime = sdf.format(date);
                    // Encoded before it goes into the visit, so the space becomes + and each colon
                    // %3A.
                    visit.datetime = URLEncoder.encode(currentTime, "utf-8");
                    int placeID = Integer.parseInt(checkIn.placeId);
                    // placeId "0" means no place, and the visit is then sent without one.
                    if (placeID != 0) {
                        visit.placeId = checkIn.placeId;
                    }
                    visit.radius = checkIn.radius;

                    if (checkIn.hasImage) {
                        visit.hasImage = "1";
                    }

                    // Each check-in gets its own request; the final loop variable lets the
                    // callback update that same row.
                    new JSONWebTask(context, visit) {
                        @Override
                        protected void onPostExecute(ServerResponse response) {
                            if (response != null && !response.getBody().equals("")) {
                                JSONObject jsonObject;
                                try {
                                    jsonObject = NetworkTools.getJSONObject(response.getBody());
                                    if (jsonObject != null) {
                                        if (!jsonObject.has("error")) {
                                            // Marked stored before the checkin object is read, so
                                            // a response lacking it still leaves this mark set
                                            // while the web id stays empty.
                                            CheckinDBKt.getCheckinDB(SyncAsyncTask.this.context).setStoredInServer(checkIn.getId());
                                            JSONObject checkInJson = jsonObject.getJSONObject("checkin");
                                            String Id = checkInJson.getString("id");
                                            checkIn.checkInIdWeb = Id;
                                            checkIn.save();
                                            // The image upload needs the new web id in its URL,
                                            // which is why it waits for this response.
                                            if (checkIn.hasImage) {
                                                syncImageCheckIn(checkIn);
                                            }
                                        } else {
                                            hasError = true;
                                        }
                                    } else {
                                        hasError = true;
                                    }
                                } catch (NullPointerException | JSONException e) {
                                    hasError = true;
                                }
                            } else {
                                hasError = true;
                            }
                        }
                    }.execute(url);
                }
            }
        } catch (UnsupportedEncodingException | ParseException e) {
            e.printStackTrace();
            hasError = true;
        }
        // Only reflects failures found before the requests complete.
        return hasError;
    }

    /**
     * Uploads each unsent image file of the check-in as a multipart POST keyed by its web id.
     * Images whose file no longer exists are skipped and stay unsynced, so checkIfArePending picks
     * them up again in a later run.
     */
    private boolean syncImageCheckIn(final CheckInModel checkIn) {
        final SharedPreferences session_data;
        session_data = context.getSharedPreferences("Session", context.MODE_PRIVATE);
        String Session_ID = session_data.getString("Session_id", "");
        String Username = session_data.getString("Username", "");
        String Global_id = session_data.getString("Global_device_id", "");
        if (Session_ID.equals("") || Username.equals("") || Global_id.equals("")) {
            Log.e("CheckInActivity", "Error on check in, missing session parameters");
            hasError = true;
        }

        try {
            String[] url = new String[1];
            // checkin_id is the server's check-in id, so this must only run after checkInIdWeb has
            // been set.
            url[0] = "https://ws1.tracker-api.example/api/json/device/addCheckInImage" +
                    "?sess_username=" + URLEncoder.encode(Username, "utf-8") +
                    "&sess_key=" + URLEncoder.encode(Global_id, "utf-8") +
                    "&sess_session_id=" + URLEncoder.encode(Session_ID, "utf-8") +
                    "&sess_timezone_offset=" + URLEncoder.encode("-06:00", "utf-8") +
                    "&" + "checkin_id=" + URLEncoder.encode(checkIn.checkInIdWeb, "utf-8");

            List<ImageModel> images = ImageModel.find(ImageModel.class, "IS_SYNC = ? AND CHECK_IN = ?", "0", String.valueOf(checkIn.getId()));

            if (images != null && !images.isEmpty() && images.size() > 0) {
                for (final ImageModel imageModel : images) {
                    File imageFile = new File(imageModel.path);
                    if (imageFile.exists()) {
                        // Uploads run through Ion, whose callback reports either an exception or
                        // the parsed JSON array.
                        Ion.with(context)
                                .load("POST", url[0])
                                .setTimeout(3600000)
                                .setMultipartFile("image", "image/jpeg", imageFile)
                                .asJsonArray()
                                .setCallback(new FutureCallback<JsonArray>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonArray result) {
                                        if (e == null) {
                                            try {
                                                // The service answers a successful upload with an
                                                // empty JSON array; an array with any element counts
                                                // as a failure.
                                                if (result.size() == 0) {
                                                    imageModel.isSync = true;
                                                    imageModel.save();

                                                    // Forms are sent after the first image upload that
                                                    // succeeds, so they also carry the acknowledged
                                                    // check-in; formsSent makes this happen once per
                                                    // check-in and run.
                                                    if (checkIn.hasForm && formsSent.add(checkIn.getId())) {
                                                        // Forms are sent after the first image upload that
                                                        // succeeds, so they also carry the acknowledged
                                                        // check-in; once per check-in and run.
                                                        syncFormCheckIn(checkIn);
                                                    }
                                                } else {
                                                    hasError = true;
                                                }
                                            } catch (Exception ex) {
                                                Log.d("Exception", ex.getMessage());
                                                hasError = true;
                                            }
                                        } else {
                                            hasError = true;
                                        }
                                    }
                                });
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            Log.e("Encoding error", "This should never happen");
            hasError = true;
        }
        return hasError;
    }

    /**
     * Sends each unsent form of the check-in to fillForm, tied to the check-in's web id; a
     * successful response marks the form synced. A parse error in the stored fields or date ends
     * the loop through the catches, so the remaining forms of this check-in wait for a later run.
     */
    private boolean syncFormCheckIn(CheckInModel checkIn) {
        final SharedPreferences session_data;
        session_data = context.getSharedPreferences("Session", context.MODE_PRIVATE);
        String Session_ID = session_data.getString("Session_id", "");
        String Username = session_data.getString("Username", "");
        String Global_id = session_data.getString("Global_device_id", "");
        if (Session_ID.equals("") || Username.equals("") || Global_id.equals("")) {
            Log.e("CheckInActivity", "Error on check in, missing session parameters");
            hasError = true;
        }

        try {
            String[] url = new String[1];
            url[0] = "https://ws1.tracker-api.example/api/json/form/fillForm" +
                    "?sess_username=" + URLEncoder.encode(Username, "utf-8") +
                    "&sess_key=" + URLEncoder.encode(Global_id, "utf-8") +
                    "&sess_session_id=" + URLEncoder.encode(Session_ID, "utf-8") +
                    "&sess_timezone_offset=" + URLEncoder.encode("-06:00", "utf-8");

            List<FormModel> forms = FormModel.find(FormModel.class, "IS_SYNC = ? and CHECK_IN = ?", "0", String.valueOf(checkIn.getId()));

            if (forms != null && !forms.isEmpty() && forms.size() > 0) {
                FillForm form;
                for (final FormModel formModel : forms) {
                    form = new FillForm(Integer.parseInt(formModel.formId), formModel.deviceId);
                    // fields is stored as JSON text; it passes through JSONArray, which throws
                    // JSONException on malformed text, before Gson maps it to FormField objects.
                    JSONArray fieldsJson = new JSONArray(formModel.fields);
                    List<FormField> fields = new Gson().fromJson(
                            fieldsJson.toString(),
                            new TypeToken<List<FormField>>() {
                            }.getType());

                    // Gson builds an ArrayList for a List type, so the raw cast holds.
                    form.setFields((ArrayList) fields);

                    // created's text is parsed with the Date.toString pattern and rewritten as
                    // yyyy-MM-dd HH:mm:ss in the device's default zone, unlike the check-in time,
                    // which is converted to America/Guatemala.
                    String currentDateandTime = formModel.created.toString();
                    SimpleDateFormat dtf = new SimpleDateFormat("EE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                    Date date = dtf.parse(currentDateandTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    currentDateandTime = sdf.format(date);

                    form.setDatetime(URLEncoder.encode(currentDateandTime, "utf-8"));
                    form.setCheckinId(checkIn.checkInIdWeb);

                    new JSONWebTask(context, form) {
                        @Override
                        protected void onPostExecute(ServerResponse response) {
                            // The body goes to NetworkTools.getJSONObject without an empty check;
                            // a null result counts as failure and the form stays unsynced.
                            if (response != null) {
                                JSONObject jsonObject = NetworkTools.getJSONObject(response.getBody());
                                if (jsonObject != null) {
                                    if (!jsonObject.has("error")) {
                                        formModel.isSync = true;
                                        formModel.save();
                                    } else {
                                        hasError = true;
                                    }
                                } else {
                                    hasError = true;
                                }
                            } else {
                                hasError = true;
                            }
                        }
                    }.execute(url);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hasError = true;
        } catch (ParseException e) {
            e.printStackTrace();
            hasError = true;
        } catch (JSONException e) {
            e.printStackTrace();
            hasError = true;
        }
        return hasError;
    }
}
