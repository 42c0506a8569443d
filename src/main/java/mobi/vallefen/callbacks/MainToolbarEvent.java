/*
 * Carries one boolean show flag, stored as passed.
 */
package mobi.vallefen.callbacks;

public class MainToolbarEvent {

    public boolean show;

    public MainToolbarEvent(boolean show){
        this.show = show;
    }

}
