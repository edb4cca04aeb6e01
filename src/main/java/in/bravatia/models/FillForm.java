/*
 * Builds a form submission. The constructor fixes the form and the device, the check-in id and
 * datetime are set afterwards, and answers are appended one field at a time.
 */
package in.bravatia.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A form filled for a check-in, in the order of its fields, as it is sent to the server.
 */
public class FillForm implements Serializable {

    private static final long serialVersionUID = 1L;

    private int form_id;
    private String device_id;
    private String checkin_id;
    private String datetime;
    /**
     * setFields stores the caller's list itself rather than a copy, so later changes the caller
     * makes to that list show up here.
     */
    private ArrayList<FormField> fields = new ArrayList<FormField>();

    public FillForm(int formId, String deviceId) {
        this.form_id = formId;
        this.device_id = deviceId;
    }

    public int getFormId() {
        return form_id;
    }

    public ArrayList<FormField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<FormField> fields) {
        this.fields = fields;
    }

    public void addField(FormField field) {
        fields.add(field);
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public void setCheckinId(String checkinId) {
        this.checkin_id = checkinId;
    }
}
