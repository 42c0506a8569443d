/*
 * Carries one boolean, on, set once by its constructor.
 */
package mobi.vallefen.callbacks;

public class KeepScreenOnEvent {

    public boolean on;

    public KeepScreenOnEvent(boolean on) {
        this.on = on;
    }

}
