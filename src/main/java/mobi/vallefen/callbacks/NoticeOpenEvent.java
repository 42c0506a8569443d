/*
 * Carries an int id and int type, stored as given.
 */
package mobi.vallefen.callbacks;

public class NoticeOpenEvent {

    public int id;
    public int type;

    public NoticeOpenEvent(int id, int type) {
        this.id = id;
        this.type = type;
    }

}
