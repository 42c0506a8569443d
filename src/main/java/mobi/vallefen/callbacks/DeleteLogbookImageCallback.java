/*
 * Names a photo by long id within a trace by int id, plus a reload flag.
 */
package mobi.vallefen.callbacks;

public class DeleteLogbookImageCallback {

    public int idTrace;
    public long idPhoto;
    public boolean reload;

    public DeleteLogbookImageCallback(int idTrace, long idPhoto, boolean reload) {
        this.idTrace = idTrace;
        this.idPhoto = idPhoto;
        this.reload = reload;
    }
}
