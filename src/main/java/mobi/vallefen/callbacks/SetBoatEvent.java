/*
 * Carries a boat name, int boat type and int user boat id, all set together.
 */
package mobi.vallefen.callbacks;

public class SetBoatEvent {

    public String boatName;
    public int boatType;
    public int idUserBoat;

    public SetBoatEvent(String boatName, int boatType, int idUserBoat){
        this.boatName = boatName;
        this.boatType = boatType;
        this.idUserBoat = idUserBoat;
    }
}
