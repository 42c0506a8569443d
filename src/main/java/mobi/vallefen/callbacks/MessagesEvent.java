/*
 * Carries one of a User, Channel, Offer or String all, chosen by constructor; the other object
 * fields stay null.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Channel;
import mobi.vallefen.models.objects.Offer;
import mobi.vallefen.models.objects.User;

public class MessagesEvent {

    public User user;
    public Channel channel;
    public Offer offer;
    /**
     * Unlike the other fields this has a non-null default, which the Channel, Offer and User
     * constructors keep.
     */
    public String all = "";

    public MessagesEvent(String all) {
        this.all = all;
    }

    public MessagesEvent(Channel channel) {
        this.channel = channel;
    }

    public MessagesEvent(Offer offer) {
        this.offer = offer;
    }

    public MessagesEvent(User user) {
        this.user = user;
    }

}
