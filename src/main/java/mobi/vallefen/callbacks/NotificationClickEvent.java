/*
 * Carries an int object id and type; the id parameter fills idObject.
 */
package mobi.vallefen.callbacks;

public class NotificationClickEvent {

    public int idObject;
    public int type;

    public NotificationClickEvent(int id, int type) {
        this.idObject = id;
        this.type = type;
    }

}
