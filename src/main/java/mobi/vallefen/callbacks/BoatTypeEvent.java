/*
 * Carries a single int boat type, fixed once by the constructor.
 */
package mobi.vallefen.callbacks;

public class BoatTypeEvent {

    public final int boatType;

    public BoatTypeEvent(int boatType){
        this.boatType = boatType;
    }
}
