/*
 * Fieldless marker object whose type alone is the signal.
 */
package mobi.vallefen.callbacks;

public class ShowNotificationsEvent {
}
