/*
 * Carries a single String type value, stored as passed without checks.
 */
package mobi.vallefen.callbacks;

public class ConfirmTermsCallback {

    public String type;

    public ConfirmTermsCallback(String type) {
        this.type = type;
    }
}
