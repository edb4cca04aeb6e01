/*
 * A Sugar ORM record for one location fix, with accuracy, altitude, battery level and speed. The
 * full constructor stamps the current device time and the offset from DateTools when the object is
 * built, not when it is saved. isSended starts false. BulkPositions groups lists of these records
 * under one device id.
 */
package in.bravatia.db.model;

import com.orm.SugarRecord;

import in.bravatia.util.DateTools;

import java.util.Calendar;
import java.util.Date;

public class PositionModel extends SugarRecord {

    /**
     * Only kilometres per hour is defined here; Position also defines MPH.
     */
    public static final String KPH = "kph";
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

    public boolean isSended = false;

    public PositionModel() {

    }

    public PositionModel(double lng, double lat, double accuracy,
            double altitude, int battery, double speed, String speed_unit) {
        this.lng = lng;
        this.lat = lat;
        this.accuracy = accuracy;
        this.altitude = altitude;
        // Captures the time of construction. A position that is built now and saved later still
        // carries the earlier time.
        this.datetime = Calendar.getInstance().getTime();
        this.time_zone_offset = DateTools.getTimeOffset();
        this.battery = battery;
        this.speed = speed;
        this.speed_unit = speed_unit;
    }
}
