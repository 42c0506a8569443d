/*
 * Wraps one Message reference; assignment stores the same object, not a copy.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Message;

public class ChannelEvent {

    public Message message;

    public ChannelEvent(Message message) {
        this.message = message;
    }

}
