/*
 * Checks the date and plural helpers of Names in English and, through Robolectric's "pl"
 * qualifier, in Polish. The default time zone is pinned to Europe/Warsaw before each test and
 * restored after it, so results do not depend on the machine running them. serverDate builds today
 * and yesterday from the real clock, passed through the server format, so those checks hold on any
 * day.
 */
package mobi.vallefen.helpers;

import static org.junit.Assert.assertEquals;

import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NamesTest {
    /**
     * Holds the JVM's zone from before the test so tearDown can put it back; TimeZone.setDefault
     * is process-wide and would otherwise leak into later tests.
     */
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    /** A server date-time (UTC) of a given local day, as the server would send it. */
    private static Date serverDate(int daysBack) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysBack);
        // Noon keeps the calendar day unchanged through the one or two hour shift between Warsaw
        // and UTC, so the result stays on today or yesterday.
        c.set(Calendar.HOUR_OF_DAY, 12);
        // Formatting and parsing back through the server format yields a Date exactly as a server
        // string would, without any sub-second part.
        return Names.SIMPLE_DATE_TIME_FORMAT.parse(Names.SIMPLE_DATE_TIME_FORMAT.format(c.getTime()));
    }

    @Test
    public void todayYesterdayOrDateInEnglish() throws Exception {
        assertEquals("Today", Names.getNiceDateWithTodayAndYesterday(serverDate(0), true, true));
        assertEquals("Yesterday", Names.getNiceDateWithTodayAndYesterday(serverDate(1), true, true));
        Date date = Names.SIMPLE_DATE_TIME_FORMAT.parse("2021-03-05 12:00:00");
        assertEquals("5 March 2021", Names.getNiceDateWithTodayAndYesterday(date, true, true));
        // March 5 falls in Warsaw's winter time, UTC+1, so the 12:00 server time reads as 13:00
        // local.
        assertEquals("5 March, 13:00", Names.getNiceDateWithTodayAndYesterdayAndTime(date, true, false));
        assertEquals("weeks", Names.getWeeksCountName(3));
        assertEquals("1 hour ago", Names.getTimeAgo(3600));
    }

    @Test
    public void serverTimeIsUtcButEventTimesKeepTheirDigits() throws Exception {
        Date date = Names.SIMPLE_DATE_TIME_FORMAT.parse("2021-03-05 23:30:00");
        // 23:30 UTC becomes 00:30 on the 6th in Warsaw, while the NoTimeZone variant keeps the
        // digits as sent, day included.
        assertEquals("6 March, 00:30", Names.getNiceDateWithTodayAndYesterdayAndTime(date, true, false));
        assertEquals("5 March, 23:30", Names.getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(date, true, false));
        Date end = Names.SIMPLE_DATE_TIME_FORMAT.parse("2021-03-05 23:45:00");
        assertEquals("5 March, 23:30 - 23:45", Names.getNiceDatesWithTimeNoTimeZone(date, end, true, false, true));
    }

    @Test
    @Config(qualifiers = "pl")
    public void polishWordsAndPlurals() throws Exception {
        assertEquals("Dzisiaj", Names.getNiceDateWithTodayAndYesterday(serverDate(0), true, true));
        assertEquals("Wczoraj", Names.getNiceDateWithTodayAndYesterday(serverDate(1), true, true));
        Date date = Names.SIMPLE_DATE_TIME_FORMAT.parse("2021-03-05 12:00:00");
        assertEquals("5 marca 2021", Names.getNiceDateWithTodayAndYesterday(date, true, true));
        assertEquals("Marzec", Names.getMonthName(3, false));
        // Polish takes one plural form after 2 to 4 and another after 5; the time-ago checks below
        // follow the same split with 2, 5 and 22.
        assertEquals("tygodnie", Names.getWeeksCountName(3));
        assertEquals("tygodni", Names.getWeeksCountName(5));
        assertEquals("2 minuty temu", Names.getTimeAgo(120));
        assertEquals("5 minut temu", Names.getTimeAgo(300));
        assertEquals("22 godziny temu", Names.getTimeAgo(22 * 3600));
    }
}
