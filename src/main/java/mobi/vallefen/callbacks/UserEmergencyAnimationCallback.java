/*
 * Carries no data; only its type distinguishes this object.
 */
package mobi.vallefen.callbacks;

public class UserEmergencyAnimationCallback {
    public UserEmergencyAnimationCallback() {
        super();
    }
}
