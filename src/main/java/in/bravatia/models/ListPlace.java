package in.bravatia.models;

/**
 * A row of the places list. Type 0 is a place; type 2 is a header or the "no places" row.
 */
public class ListPlace {

    private int id;
    private String name;
    private double latitude;
    private double longitude;
    private int type;
    private int radius;

    public ListPlace(String name, double latitude, double longitude, int type) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getType() {
        return type;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
