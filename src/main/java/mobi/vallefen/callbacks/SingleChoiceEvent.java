/*
 * Carries one int position, stored as given.
 */
package mobi.vallefen.callbacks;

public class SingleChoiceEvent {

    public int pos;

    public SingleChoiceEvent(int pos) {
        this.pos = pos;
    }
}
