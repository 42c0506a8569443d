/*
 * Carries a single int id, set by its constructor.
 */
package mobi.vallefen.callbacks;

public class UserReportDeleteCallback {
    public int id;

    public UserReportDeleteCallback(int id){
        this.id = id;
    }
}
