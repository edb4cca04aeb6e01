/*
 * A Sugar ORM record for one filled form. It stores the form id, the device, the id of the
 * check-in it belongs to, the field values kept as one string, the creation time, and a sync flag
 * that starts false.
 */
package in.bravatia.db.model;

import com.orm.SugarRecord;

import java.util.Date;

public class FormModel extends SugarRecord {

    public String formId;
    public String deviceId;
    /**
     * A plain numeric id that links to a check-in; it is not an ORM relation.
     */
    public long checkIn;
    public String fields;
    public Date created;
    public boolean isSync = false;

    public FormModel(){

    }

    public FormModel(String formId, String deviceId, long checkIn, String fields, Date created){
        this.formId = formId;
        this.deviceId = deviceId;
        this.checkIn = checkIn;
        this.fields = fields;
        this.created = created;
    }
    
    
}
