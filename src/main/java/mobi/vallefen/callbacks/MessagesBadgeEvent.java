/*
 * Carries one int count, stored as given with no range check.
 */
package mobi.vallefen.callbacks;

public class MessagesBadgeEvent {

    public int count;

    public MessagesBadgeEvent(int count){
        this.count = count;
    }

}
