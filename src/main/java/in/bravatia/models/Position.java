/*
 * A serializable location fix with the same fields as PositionModel, but it is not an ORM record.
 * The time and the DateTools offset are captured at construction, and platform is fixed to
 * "ANDROID". KPH and MPH name speed units, but the constructor accepts any string.
 */
package in.bravatia.models;

import in.bravatia.util.DateTools;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Position implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized positions readable after compatible class changes.
     */
    private static final long serialVersionUID = 8182454910633603243L;
    
    
    public static final String KPH = "kph";
    public static final String MPH = "mph";
    public double lng;
    public double lat;
    public double accuracy;
    public double altitude;
    public Date datetime;
    final public String platform = "ANDROID";
    public String time_zone_offset;
    public int battery;
    public double speed;
    public String speed_unit;

    public Position(double lng, double lat, double accuracy,
            double altitude, int battery, double speed, String speed_unit) {
        this.lng = lng;
        this.lat = lat;
        this.accuracy = accuracy;
        this.altitude = altitude;
        // Records the time of construction, not the time of sending.
        this.datetime = Calendar.getInstance().getTime();
        this.time_zone_offset = DateTools.getTimeOffset();
        this.battery = battery;
        this.speed = speed;
        this.speed_unit = speed_unit;
    }
    
}
