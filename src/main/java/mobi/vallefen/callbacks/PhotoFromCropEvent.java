/*
 * Carries one String encoded value, stored exactly as given.
 */
package mobi.vallefen.callbacks;

public class PhotoFromCropEvent {

    public String encoded;

    public PhotoFromCropEvent(String encoded) {
        this.encoded = encoded;
    }
}
