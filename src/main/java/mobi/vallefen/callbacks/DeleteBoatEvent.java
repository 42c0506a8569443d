/*
 * Identifies a user boat by int id, with an optional boat name and a flag for showing a
 * confirmation.
 */
package mobi.vallefen.callbacks;

public class DeleteBoatEvent {

    public int idUserBoat;
    public String boatName;
    public boolean showConfirm;

    public DeleteBoatEvent(int idUserBoat, String boatName, boolean showConfirm){
        this.idUserBoat = idUserBoat;
        this.boatName = boatName;
        this.showConfirm = showConfirm;
    }

    /**
     * This form leaves boatName null, so receivers must not assume a name is present.
     */
    public DeleteBoatEvent(int idUserBoat, boolean showConfirm){
        this.idUserBoat = idUserBoat;
        this.showConfirm = showConfirm;
    }

}
