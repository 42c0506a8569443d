/*
 * Holds a channel as Gson fills it: id, name and unread count, read from the reply's idChannel,
 * name and unread keys.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Message channel from channels_and_users. lastMessageDate is transient: MessagesFragment parses
 * it itself after Gson has built the channel.
 */
public class Channel {
    @SerializedName("idChannel")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("unread")
    public int unread;

    public transient Date lastMessageDate = null;
}
