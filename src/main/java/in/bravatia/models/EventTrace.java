/*
 * Wraps a list of Event objects together with device, user and global device ids. The constructor
 * stores an id only when it is non-null and non-empty, so a blank id leaves the field null. The
 * event list is kept by reference.
 */
package in.bravatia.models;

import java.util.ArrayList;

public class EventTrace {

    String device_id;
    String user_id;
    String global_device_id;
    

    ArrayList<Event> log;

    public ArrayList<Event> getLog() {
        return log;
    }

    public String getDeviceId() {
        return device_id;
    }

    /**
     * Unlike the constructor, this setter stores empty strings as they are.
     */
    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }

    public void setLog(final ArrayList<Event> log) {
        this.log = log;
    }

    // region Constructors
    public EventTrace(final String idDevice, final String idUser, final String global_device_id, 
            final ArrayList<Event> eventLog) {
        // For example, idDevice "" leaves device_id null, while "abc" is stored.
        if (idDevice != null && !idDevice.equals(""))
            this.device_id = idDevice;
        if (idUser != null && !idUser.equals(""))
            this.user_id = idUser;
        if (global_device_id != null && !global_device_id.equals(""))
            this.global_device_id = global_device_id;
        this.log = eventLog;
    }
    // endregion
}
