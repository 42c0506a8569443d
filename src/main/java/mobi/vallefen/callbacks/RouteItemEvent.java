/*
 * Pairs an int position with a String mode, both stored unchanged.
 */
package mobi.vallefen.callbacks;

public class RouteItemEvent {

    public int position;
    public String mode;

    public RouteItemEvent(int position, String mode){
        this.position = position;
        this.mode = mode;
    }
}
