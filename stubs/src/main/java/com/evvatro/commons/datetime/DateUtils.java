// Stand-in for the maker's commons library, which is not published: date formatting.
package com.evvatro.commons.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The millis since the epoch as yyyy-MM-dd HH:mm:ss in this JVM's time zone. */
    public static String formateLongDate(long millis) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
