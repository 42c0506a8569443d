/*
 * Holds one chat message from JSON and formats its transient date as a short label for display.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

import mobi.vallefen.helpers.Names;

public class Message {
    @SerializedName("id")
    public int id;

    @SerializedName("sid")
    public int sid;

    @SerializedName("uid")
    public int uid;

    @SerializedName("name")
    public String name;

    @SerializedName("msg")
    public String message;

    @SerializedName("isPhoto")
    public boolean isPhoto;

    @SerializedName("me")
    public boolean me;

    public transient Date date;

    /**
     * Returns an empty string when date is null. Otherwise two moments count as the same day when
     * SIMPLE_DATE_FORMAT renders them identically, so today and yesterday get a word prefix and
     * older messages get a day and a short month name. Hours are not padded but minutes are: 9:05
     * shows as 9:05, and 14:07 as 14:07.
     */
    public String messageTimeString() {
        if (date == null) {
            return "";
        }
        Calendar messageTime = Calendar.getInstance();
        messageTime.setTime(date);

        Calendar today = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        // Yesterday is now minus one calendar day, and only its formatted day string is compared,
        // so its time of day does not matter.
        yesterday.add(Calendar.DATE, -1);

        String messageHour = Integer.toString(messageTime.get(Calendar.HOUR_OF_DAY));
        String messageMinute = (messageTime.get(Calendar.MINUTE) < 10 ? "0" : "") + Integer.toString(messageTime.get(Calendar.MINUTE));

        if (Names.SIMPLE_DATE_FORMAT.format(date).equals(Names.SIMPLE_DATE_FORMAT.format(today.getTime()))) {
            return "Dzisiaj, " + messageHour + ":" + messageMinute;
        }

        if (Names.SIMPLE_DATE_FORMAT.format(date).equals(Names.SIMPLE_DATE_FORMAT.format(yesterday.getTime()))) {
            return "Wczoraj, " + messageHour + ":" + messageMinute;
        }

        String messageDay = Names.DAY_FORMAT.format(messageTime.getTime());
        String messageMonth = Names.MONTH_FORMAT.format(messageTime.getTime());
        Names.YEAR_FORMAT.format(messageTime.getTime());

        // MONTH_FORMAT output is parsed as an integer before it is passed to getMonthShortName, so
        // that format must produce a number.
        return messageDay + " " + Names.getMonthShortName(Integer.valueOf(messageMonth)) + ", " + messageHour + ":" + messageMinute;
    }
}
