/*
 * A Sugar ORM record for one check-in. It holds the device id, coordinates and radius stored as
 * strings, the place id and name, a comment, flags for an attached image and form, and the
 * creation time. The empty constructor lets the ORM create instances when it reads rows.
 */
package in.bravatia.db.model;

import com.orm.SugarRecord;

import java.util.Date;

public class CheckInModel extends SugarRecord {

    public String deviceId;
    public String comment;
    public String latitude;
    public String longitude;
    public String placeId;
    public String placeName;
    public String radius;
    public boolean hasImage;
	public boolean hasForm;
    /**
     * Neither constructor sets this field, so a new check-in holds an empty string rather than
     * null.
     */
    public String checkInIdWeb = "";
    public Date created;
    
    public CheckInModel(){
        
    }
    
    public CheckInModel(String deviceId, String comment, String latitude, String longitude, String placeId, String placeName,
            String radius, boolean hasImage, boolean hasForm, Date created ) {
        this.deviceId = deviceId;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeId = placeId;
        this.placeName = placeName;
        this.radius = radius;
        this.hasImage = hasImage;
        this.hasForm = hasForm;
        this.created = created;
    }

    
}
