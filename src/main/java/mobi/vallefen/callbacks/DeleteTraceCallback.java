/*
 * Immutable record of a trace id, its position and a back flag, all final.
 */
package mobi.vallefen.callbacks;

public class DeleteTraceCallback {
    public final int idTrace, pos;
    public final boolean back;

    public DeleteTraceCallback(int idTrace, int pos, boolean back){
        this.idTrace = idTrace;
        this.pos = pos;
        this.back = back;
    }
}
