/*
 * Carries a single completion flag, fixed when the object is built.
 */
package mobi.vallefen.callbacks;

/**
 * Callback, zwracający zdarzenie pogodowe
 **/

public class WeatherEvent {

    private final boolean done;

    public WeatherEvent(boolean done) {
        this.done = done;
    }
}
