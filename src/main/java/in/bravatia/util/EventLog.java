/*
 * Keeps one process-wide queue of events that have not yet reached the server. add appends to it,
 * writes the whole queue to an internal file and posts a snapshot. When the post succeeds, exactly
 * the posted events are removed and the file is rewritten. The queue is reloaded from the file
 * when the single instance is built, so events outlive a restart until they are sent.
 */
package in.bravatia.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.bravatia.MainActivity;
import in.bravatia.models.Event;
import in.bravatia.models.EventTrace;
import in.bravatia.models.ServerResponse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The app's event log: committed transactions' events are kept in an internal file while unsent
 * and posted to the server as an EventTrace.
 */
public class EventLog {

    private static final String FILE_NAME = "EVENT_LOG";
    /**
     * Only the application context is stored, so the static instance holds no activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static EventLog instance;

    private final Context context;
    private ArrayList<Event> pending = new ArrayList<Event>();

    private EventLog(Context context) {
        this.context = context;
        try {
            InternalFileReader reader = new InternalFileReader(FILE_NAME, context);
            if (reader.open()) {
                Object stored = reader.read();
                // A missing or unreadable file, or anything other than a list read from it, leaves
                // the queue empty.
                if (stored instanceof ArrayList) {
                    pending = (ArrayList<Event>) stored;
                }
                reader.close();
            }
        } catch (Exception e) {
            Log.d("EventLog", "No stored events");
        }
    }

    public static synchronized EventLog getInstance(Context context) {
        if (instance == null) {
            instance = new EventLog(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each add posts the whole queue, so events from earlier failed posts go again together with
     * the new ones.
     */
    synchronized void add(ArrayList<Event> events) {
        pending.addAll(events);
        store();
        send();
    }

    private void store() {
        try {
            InternalFileWriter writer = new InternalFileWriter(FILE_NAME, context);
            if (writer.open()) {
                writer.write(pending);
                writer.close();
            }
        } catch (Exception e) {
            Log.d("EventLog", "Unable to keep events");
        }
    }

    private void send() {
        SharedPreferences session = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        String globalDeviceId = session.getString(MainActivity.GLOBAL_DEVICE_ID, "");
        // The snapshot fixes what this post carries; events added while it is in flight stay in
        // the queue after removeAll.
        final ArrayList<Event> sent = new ArrayList<Event>(pending);
        EventTrace trace = new EventTrace(session.getString(MainActivity.SERVER_DEVICE_ID, ""),
                session.getString(MainActivity.USER_ID, ""), globalDeviceId, sent);
        try {
            String url = MainActivity.BASE_URL + "device/log" + NetworkTools.sessionQuery(session);
            new JSONWebTask(context, trace) {
                @Override
                protected void onPostExecute(ServerResponse response) {
                    // Success means the body parses to JSON and contains no quoted error key
                    // anywhere in its text. Otherwise the events remain queued for the next add.
                    if (NetworkTools.getJSONObject(response.getBody()) != null && !response.getBody().contains("\"error\"")) {
                        // The callback runs outside add, so it takes the log's lock itself before
                        // changing the queue and the file.
                        synchronized (EventLog.this) {
                            pending.removeAll(sent);
                            store();
                        }
                    }
                }
            }.execute(url);
        } catch (UnsupportedEncodingException e) {
            Log.e("Encoding error", "This should never happen");
        }
    }
}
