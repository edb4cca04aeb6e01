package in.bravatia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateTools {

    /**
     * The device's current offset from UTC as "+HH:MM" or "-HH:MM", for example "-06:00".
     */
    public static String getTimeOffset() {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * A stored tracking time such as "08:00:00" as it is shown, "08:00 AM". Text that is not such a
     * time is returned as it came.
     */
    public static String getFormattedTime(String time) {
        try {
            return new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat("HH:mm:ss", Locale.US).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
