/*
 * Carries a boolean finish flag, stored as given.
 */
package mobi.vallefen.callbacks;

public class LoadingEvent {

    public boolean finish;

    public LoadingEvent(boolean finish){
        this.finish = finish;
    }
}
