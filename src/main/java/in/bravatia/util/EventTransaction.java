/*
 * Buffers events for one named operation, tagging each with the operation name and the Android
 * release, and passes them to an EventLog on commit. The buffer is cleared after each commit, so
 * the same transaction can collect and commit again without resending earlier events.
 */
package in.bravatia.util;

import android.os.Build;

import in.bravatia.models.Event;

import java.util.ArrayList;
import java.util.Date;

/**
 * Collects the events of one operation; commit hands them to the event log that sends them.
 */
public class EventTransaction {

    private final String name;
    private final EventLog log;
    private final ArrayList<Event> events = new ArrayList<Event>();

    public EventTransaction(String name, EventLog log) {
        this.name = name;
        this.log = log;
    }

    public void traceError(String className, String method, String description, String exception) {
        trace(className, method, description, Event.ERROR, exception);
    }

    public void traceWarning(String className, String method, String description, String exception) {
        trace(className, method, description, Event.WARNING, exception);
    }

    public void traceDebug(String className, String method, String description, String exception) {
        trace(className, method, description, Event.DEBUG, exception);
    }

    private void trace(String className, String method, String description, String type, String exception) {
        // Each event is timestamped when it is traced, not when it is committed.
        Event event = new Event(new Date(), className, method, description, type, exception, "Android " + Build.VERSION.RELEASE);
        event.content = name;
        events.add(event);
    }

    /**
     * A failed operation adds an ERROR event that closes the transaction.
     */
    public void commit(boolean success) {
        if (!success) {
            trace(getClass().getName(), "commit", name + " failed", Event.ERROR, "");
        }
        log.add(events);
        // The log copies the events into its own queue with addAll, so clearing this buffer
        // afterwards loses nothing.
        events.clear();
    }
}
