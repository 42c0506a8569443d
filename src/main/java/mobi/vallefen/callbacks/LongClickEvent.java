/*
 * Pairs a Trace with its boxed Integer position; either may be null.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Trace;

public class LongClickEvent {

    public Trace trace;
    public Integer pos;

    public LongClickEvent(Trace trace, Integer pos) {
        this.trace = trace;
        this.pos = pos;
    }
}
