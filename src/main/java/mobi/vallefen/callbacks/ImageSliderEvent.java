/*
 * Carries a single String text value, stored as given.
 */
package mobi.vallefen.callbacks;

public class ImageSliderEvent {

    public String text;

    public ImageSliderEvent(String text) {
        this.text = text;
    }
}
