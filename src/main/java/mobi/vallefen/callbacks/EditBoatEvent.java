/*
 * Carries the int id of a user boat, stored as passed.
 */
package mobi.vallefen.callbacks;

public class EditBoatEvent {

    public int idUserBoat;

    public EditBoatEvent(int idUserBoat){
        this.idUserBoat = idUserBoat;
    }

}
