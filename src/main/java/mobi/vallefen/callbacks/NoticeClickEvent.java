/*
 * Carries an int id and type taken from boxed constructor arguments.
 */
package mobi.vallefen.callbacks;

public class NoticeClickEvent {

    public int id;
    public int type;

    public NoticeClickEvent(Integer idValue, Integer typeValue) {
        // Unboxing throws NullPointerException if either argument is null.
        this.id = idValue.intValue();
        this.type = typeValue.intValue();
    }

}
