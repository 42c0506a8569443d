/*
 * Carries no fields; an instance signals by its type alone.
 */
package mobi.vallefen.callbacks;

public class LogoutEvent {

    public void LogoutEvent() {
    }
}
