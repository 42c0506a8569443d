/*
 * Carries a single String mode, stored as passed.
 */
package mobi.vallefen.callbacks;

public class PoiPremiumAnimationEvent {

    public String mode;

    public PoiPremiumAnimationEvent(String mode) {
        this.mode = mode;
    }
}
