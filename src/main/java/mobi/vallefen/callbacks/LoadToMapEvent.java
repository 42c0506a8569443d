/*
 * Carries an immutable String what, fixed by the constructor.
 */
package mobi.vallefen.callbacks;

public class LoadToMapEvent {
    public final String what;

    public LoadToMapEvent(String what){
        this.what = what;
    }
}
