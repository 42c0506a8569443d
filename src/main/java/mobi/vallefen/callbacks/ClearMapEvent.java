/*
 * Carries a single String mode, stored as passed without checks.
 */
package mobi.vallefen.callbacks;

public class ClearMapEvent {

    public String mode;

    public ClearMapEvent(String mode){
        this.mode = mode;
    }

}
