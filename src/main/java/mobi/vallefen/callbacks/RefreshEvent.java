/*
 * Carries a single String refresh value, stored as given.
 */
package mobi.vallefen.callbacks;

public class RefreshEvent {
    public String refresh;

    public RefreshEvent(String refresh){
        this.refresh = refresh;
    }
}
