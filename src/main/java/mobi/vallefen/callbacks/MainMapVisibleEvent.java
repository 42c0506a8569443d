/*
 * Carries one boolean show flag, stored as given.
 */
package mobi.vallefen.callbacks;

public class MainMapVisibleEvent {

    public boolean show;

    public MainMapVisibleEvent(boolean show){
        this.show = show;
    }

}
