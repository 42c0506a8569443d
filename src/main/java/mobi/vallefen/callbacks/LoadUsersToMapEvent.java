/*
 * Carries one boolean load flag, stored as given.
 */
package mobi.vallefen.callbacks;

public class LoadUsersToMapEvent {

    public boolean load;

    public LoadUsersToMapEvent(boolean load) {
        this.load = load;
    }
}
