/*
 * A visit record in which every field is a string. Flags are written as "1" or "0", so checkIn
 * starts as "1" and hasImage as "0".
 */
package in.bravatia.models;

public class Visit {

    public String deviceId;
    public String latitude;
    public String longitude;
    public String radius;
    public String comments;
    public String checkIn;
    public String placeId;
    public String datetime;
    public String hasImage;
    public String place_name; 
    
    public Visit() {
        this.deviceId = "";
        this.latitude = "";
        this.longitude = "";
        // Unlike the other fields, radius and placeId start as null rather than as empty strings.
        this.radius = null;
        this.comments = "";
        this.checkIn = "1";
        this.placeId = null;
        this.place_name = "";
        this.hasImage = "0";
        this.datetime = "";
    }
    
}
