/*
 * A Sugar ORM record for a saved place. It holds a name, double coordinates, an integer radius, a
 * type that defaults to "CHECKPOINT", an altitude of 0, a creation time, and a sync flag that
 * starts false. The full constructor leaves placeId null.
 */
package in.bravatia.db.model;

import com.orm.SugarRecord;

import java.util.Date;

public class PlaceModel extends SugarRecord {
    public String name;
    public double latitude;
    public double longitude; 
    /**
     * Field initializers run for both constructors, so these defaults hold unless a value is
     * assigned afterwards.
     */
    public String type = "CHECKPOINT";
    public int altitude = 0;
    public Date created; 
    public int radius;
    public String placeId;
    public boolean isSync = false;

    public PlaceModel(){

    }

    public PlaceModel(String name, double latitude, double longitude, Date created, int radius){
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.created = created;
        this.radius = radius;
    }
    
    
}
