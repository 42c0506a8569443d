/*
 * Pairs two Strings, niceDate and mode, both stored unchanged.
 */
package mobi.vallefen.callbacks;

public class GroupEvent {

    public String niceDate;
    public String mode;

    public GroupEvent(String niceDate, String mode){
        this.niceDate = niceDate;
        this.mode = mode;
    }
}
