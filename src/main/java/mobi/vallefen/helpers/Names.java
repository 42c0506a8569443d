/*
 * Keeps the date formats shared across the app and builds display texts from dates. Each public
 * text method first puts the date into a Calendar in the chosen zone, either the device's or UTC.
 * dayText and timeText then turn its fields into "12 December" or "12.12" and "14:05", and
 * relativeDayText swaps in Today or Yesterday. dateWithTime and datesWithTime join these into
 * single dates and ranges.
 */
package mobi.vallefen.helpers;

import android.content.res.Resources;

import com.facebook.FacebookSdk;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobi.vallefen.R;

/**
 * Shared date formats and the texts built from dates. The words (day and month names, today,
 * yesterday, time ago) come from the resources of the application context, so they follow the
 * app language.
 */
public class Names {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Server date-times are in UTC. The formats are shared, also by Realm's async transactions, so
     * their use is synchronized; some callers set their time zone again before use.
     */
    public static final DateFormat SIMPLE_DATE_TIME_FORMAT = utcFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Same pattern as SIMPLE_DATE_TIME_FORMAT but a separate instance, so a caller changing this
     * one's zone does not affect the other.
     */
    public static final DateFormat MESSAGES_SIMPLE_DATE_TIME_FORMAT = utcFormat("yyyy-MM-dd HH:mm:ss");

    // Local time
    public static final DateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * These take the device's default zone when the class loads and keep it. They are plain
     * SimpleDateFormat objects without locking, so use each from one thread at a time.
     */
    public static final DateFormat DOT_SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
    public static final DateFormat HOURS_FORMAT = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    public static final DateFormat HOUR_FORMAT = new SimpleDateFormat("HH", Locale.ENGLISH);
    public static final DateFormat MINUTE_FORMAT = new SimpleDateFormat("mm", Locale.ENGLISH);
    public static final DateFormat DAY_FORMAT = new SimpleDateFormat("d", Locale.ENGLISH);
    public static final DateFormat MONTH_FORMAT = new SimpleDateFormat("M", Locale.ENGLISH);
    public static final DateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy", Locale.ENGLISH);

    /**
     * The pattern of Date.toString(), which always uses English names.
     */
    public static final DateFormat LOCATION_DATE_TIME_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    /**
     * DateFormat.format(Date) and parse(String) end in these two overloads, so locking them covers
     * the usual calls. The lock is the format object itself, and setTimeZone takes the same lock,
     * so the zone cannot change during a format or parse.
     */
    private static DateFormat utcFormat(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH) {
            @Override
            public synchronized StringBuffer format(Date date, StringBuffer to, FieldPosition position) {
                return super.format(date, to, position);
            }

            @Override
            public synchronized Date parse(String text, ParsePosition position) {
                return super.parse(text, position);
            }

            @Override
            public synchronized void setTimeZone(TimeZone zone) {
                super.setTimeZone(zone);
            }
        };
        // Set once here; a caller that changes it changes it for every user of that shared format.
        format.setTimeZone(UTC);
        return format;
    }

    private static Resources resources() {
        // MainActivity.onCreate initialises the SDK before anything in this class needs these
        // resources.
        return FacebookSdk.getApplicationContext().getResources();
    }

    /**
     * For example "12 December 2024" (withYear) or, without monthName, "12.12.2024". Shown in
     * local time; null gives "".
     */
    public static String getNiceDate(Date date, boolean monthName, boolean withYear) {
        if (date == null) return "";
        // With a month name the day is not padded ("5 March"); the numeric form is ("05.03", or
        // "05.03.2024" with the year).
        return dayText(calendar(date, TimeZone.getDefault()), monthName, withYear);
    }

    /**
     * getNiceDate followed by the time, for example "12 December, 14:05(:30)".
     */
    public static String getNiceDateWithTime(Date date, boolean monthName, boolean withYear, boolean withSeconds) {
        if (date == null) return "";
        Calendar c = calendar(date, TimeZone.getDefault());
        String text = dayText(c, monthName, withYear) + ", " + timeText(c);
        if (withSeconds) {
            // Seconds are zero-padded, for example 14:05:07.
            text += String.format(Locale.ENGLISH, ":%02d", c.get(Calendar.SECOND));
        }
        return text;
    }

    /**
     * "Today" or "Yesterday" for those days, else as getNiceDate.
     */
    public static String getNiceDateWithTodayAndYesterday(Date date, boolean monthName, boolean withYear) {
        if (date == null) return "";
        return relativeDayText(calendar(date, TimeZone.getDefault()), monthName, withYear);
    }

    /**
     * As getNiceDateWithTodayAndYesterday, followed by the time: "Today, 14:05".
     */
    public static String getNiceDateWithTodayAndYesterdayAndTime(Date date, boolean monthName, boolean withYear) {
        return dateWithTime(date, TimeZone.getDefault(), monthName, withYear, true);
    }

    /**
     * For wall-clock times that the server sends without a zone (events): the date, parsed as
     * UTC, is shown in UTC, so its digits stay as sent.
     */
    public static String getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(Date date, boolean monthName, boolean withYear) {
        return dateWithTime(date, UTC, monthName, withYear, true);
    }

    /**
     * A range, for example "12 December, 10:00 - 14:00", or with both days when they differ.
     * todayAndYesterday puts those words in place of the date.
     */
    public static String getNiceDatesWithTime(Date from, Date to, boolean monthName, boolean withYear, boolean todayAndYesterday) {
        return datesWithTime(from, to, TimeZone.getDefault(), monthName, withYear, todayAndYesterday);
    }

    /**
     * getNiceDatesWithTime shown in UTC, as getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone.
     */
    public static String getNiceDatesWithTimeNoTimeZone(Date from, Date to, boolean monthName, boolean withYear, boolean todayAndYesterday) {
        return datesWithTime(from, to, UTC, monthName, withYear, todayAndYesterday);
    }

    /**
     * Day 0 is Sunday, as Calendar.DAY_OF_WEEK - 1. full gives "Monday", otherwise "Mon".
     */
    public static String getDayName2(int day, boolean full) {
        // day must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException.
        return resources().getStringArray(full ? R.array.dates_day_names : R.array.dates_day_short_names)[day];
    }

    /**
     * Month 1 is January. genitive gives the form used after a day number ("12 grudnia"),
     * otherwise the name on its own ("Grudzień").
     */
    public static String getMonthName(int month, boolean genitive) {
        // Calendar.MONTH starts at 0, so dayText adds 1 before calling; 0 or 13 here would throw.
        return resources().getStringArray(genitive ? R.array.dates_month_names_genitive : R.array.dates_month_names)[month - 1];
    }

    /**
     * Month 1 is January.
     */
    public static String getMonthShortName(int month) {
        return resources().getStringArray(R.array.dates_month_short_names)[month - 1];
    }

    /**
     * The word "weeks" in the plural form that follows the number count.
     */
    public static String getWeeksCountName(int count) {
        // count only picks the plural form; no number is put into the text.
        return resources().getQuantityString(R.plurals.dates_weeks, count);
    }

    /**
     * "5 minutes ago" and so on for an age in seconds, in the largest unit that fits.
     */
    public static String getTimeAgo(long seconds) {
        Resources resources = resources();
        // Each unit is truncated by integer division: 119 s gives 1 minute, 89 min gives 1 hour,
        // 29 days 4 weeks, 364 days 12 months and 365 days 1 year. A negative age counts as just
        // now.
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1) return resources.getString(R.string.dates_just_now);
        if (hours < 1) return quantity(resources, R.plurals.dates_minutes_ago, minutes);
        if (days < 1) return quantity(resources, R.plurals.dates_hours_ago, hours);
        if (days < 7) return quantity(resources, R.plurals.dates_days_ago, days);
        if (days < 30) return quantity(resources, R.plurals.dates_weeks_ago, days / 7);
        if (days < 365) return quantity(resources, R.plurals.dates_months_ago, days / 30);
        return quantity(resources, R.plurals.dates_years_ago, days / 365);
    }

    private static String quantity(Resources resources, int id, long count) {
        // The count both picks the plural form and fills its number placeholder.
        int n = (int) count;
        return resources.getQuantityString(id, n, n);
    }

    private static Calendar calendar(Date date, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTime(date);
        return c;
    }

    private static String dayText(Calendar c, boolean monthName, boolean withYear) {
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        if (monthName) {
            return day + " " + getMonthName(month, true) + (withYear ? " " + year : "");
        }
        // The English locale keeps ASCII digits whatever the device language is.
        return String.format(Locale.ENGLISH, "%02d.%02d", day, month) + (withYear ? "." + year : "");
    }

    private static String timeText(Calendar c) {
        return String.format(Locale.ENGLISH, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * The calendar's own day fields (in its zone) are compared with today's local date.
     */
    private static String relativeDayText(Calendar c, boolean monthName, boolean withYear) {
        Calendar day = Calendar.getInstance();
        if (sameDay(c, day)) return resources().getString(R.string.common_today);
        // Calendar.add rolls over month and year, so on 1 January the 31 December before counts as
        // yesterday.
        day.add(Calendar.DATE, -1);
        if (sameDay(c, day)) return resources().getString(R.string.dates_yesterday);
        return dayText(c, monthName, withYear);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Compares only the fields each calendar shows in its own zone, not the instants.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }

    private static String dateWithTime(Date date, TimeZone zone, boolean monthName, boolean withYear, boolean todayAndYesterday) {
        if (date == null) return "";
        Calendar c = calendar(date, zone);
        String day = todayAndYesterday ? relativeDayText(c, monthName, withYear) : dayText(c, monthName, withYear);
        return day + ", " + timeText(c);
    }

    private static String datesWithTime(Date from, Date to, TimeZone zone, boolean monthName, boolean withYear, boolean todayAndYesterday) {
        String text = dateWithTime(from, zone, monthName, withYear, todayAndYesterday);
        // Without an end only the start is shown; a missing start gives "", so the range then
        // begins with " - " and the full end.
        if (to == null) return text;
        Calendar end = calendar(to, zone);
        // On the same day in the given zone the end shows only its time, as in "Today, 10:00 -
        // 14:00"; otherwise the whole end date follows.
        if (from != null && sameDay(calendar(from, zone), end)) {
            return text + " - " + timeText(end);
        }
        return text + " - " + dateWithTime(to, zone, monthName, withYear, todayAndYesterday);
    }
}
