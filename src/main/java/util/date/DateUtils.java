package util.date;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dates related utils
 * */
public class DateUtils {
    private final static Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public static Date toDate(long millis) { //note, java.util.Date is already an instant, can ignore local time zone
        return new Date(millis);
    }

    /**
     * Formats millis as "yyyy-MM-dd HH:mm:ss" in the default locale.
     *
     * @param millis long value
     * @return formatted datetime string
     */
    public static String formatDateTime(long millis) {
        Date date = new Date(millis);

        // Despite the constant's name, the pattern is year-month-day with 24-hour time, HH being
        // 00 to 23.
        final String DDMMYYHHMMSS = "yyyy-MM-dd HH:mm:ss";
        // SimpleDateFormat is not thread-safe, so a new one per call avoids sharing it between
        // threads.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DDMMYYHHMMSS, Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Formats millis with a locale-dependent pattern: time only for today,
     * month, day and time within the current year, full date and time otherwise.
     **/
    static public String formatLocalizedDateTime(long millis, Locale userLocale) {
        // Skeletons, not patterns; isToday is checked first, so today wins over same year.
        final String SCREEN_TIME_SKELETON = isToday(millis) ? "Hm" : isSameYear(millis) ? "Md Hm" : "yMd Hm";
        Locale finalLocale = userLocale != null ? userLocale : Locale.getDefault();
        final String bestDateTimePattern = android.text.format.DateFormat.getBestDateTimePattern(finalLocale, SCREEN_TIME_SKELETON);
        // Formats with Locale.US so digits stay ASCII; field order comes from finalLocale's
        // pattern.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(bestDateTimePattern, Locale.US);
        // format accepts the long boxed as a Number and treats it as epoch millis.
        return simpleDateFormat.format(millis);
    }

    //same year or not
    public static boolean isSameYear(long millis) {
        Date day = new Date(millis);
        Date today = new Date();
        // Both calendars use the default zone; only the year field is compared, not the whole
        // date.
        Calendar dayC = Calendar.getInstance();
        Calendar todayC = Calendar.getInstance();
        dayC.setTime(day);
        todayC.setTime(today);
        return dayC.get(Calendar.YEAR) == todayC.get(Calendar.YEAR);
    }

    /**
     * Whether millis falls within today, between 00:00:00 and 23:59:59 local time.
     */
    public static boolean isToday(long millis) {
        Date date = new Date(millis);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date());

        // "yyyy-MM-dd" is the first 10 characters of the formatted current time.
        String today = now.substring(0, 10);
        String start = today + " 00:00:00";
        String end = today + " 23:59:59";

        // create simple date for parse datetime
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date startTime = null;
        Date endTime = null;
        try {
            startTime = sdf.parse(start);
            endTime = sdf.parse(end);

        } catch (ParseException e) {
            LOG.warn("Failed to parse datetime - {}", e.getMessage());
        }
        // Strict comparisons: exactly 00:00:00.000 and anything after 23:59:59.000 do not count as
        // today.
        return date.after(startTime) && date.before(endTime);
    }


    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" datetime string from UTC into local time; returns "" on failure.
     */
    public static String toUtcLocalTime(String time) {
        try {
            // One instance parses in UTC, then formats in the default zone, so the same instant is
            // shown as local time; 10:00:00 UTC becomes 12:00:00 under UTC+2.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dts = sdf.parse(time);

            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(dts);
        } catch (Exception e) {
            // Any failure, including unparsable input, gives an empty string instead of throwing.
            LOG.warn("Exception:\n", e);
            return "";
        }
    }

    /**
     * Reads datetime as UTC and returns null instead of throwing on any failure.
     */
    public static Date parseUtcDate(String datetime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date utcTime = sdf.parse(datetime);

            if (utcTime != null) {
                sdf.setTimeZone(TimeZone.getDefault());
                String localTime = sdf.format(utcTime);
                return sdf.parse(localTime);
            } else {
                return null;
            }

        } catch (Exception e) {
            LOG.warn("Exception:\n", e);
            return null;
        }
    }
}
