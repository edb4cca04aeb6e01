/*
 * A plain place description whose type is fixed to "CHECKPOINT" and whose altitude is 0. radius
 * and altitude are Integer fields, so the int radius argument is boxed. The place name is held in
 * description.
 */
package in.bravatia.models;

public class Place {

    public String description;
    public String type;
    public double latitude;
    public double longitude; 
    public Integer radius;
    public Integer altitude;
    
    public Place(String description, double latitude, double longitude, int radius) {
        this.description = description;
        this.type = "CHECKPOINT";
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.altitude = 0;
    }
    
}
