/*
 * Carries a single int id, set by its constructor.
 */
package mobi.vallefen.callbacks;

public class UserNoteDeleteCallback {
    public int id;

    public UserNoteDeleteCallback(int id){
        this.id = id;
    }
}
