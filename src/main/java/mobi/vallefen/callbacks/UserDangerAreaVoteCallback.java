/*
 * Carries an id and an integer vote, both set by the constructor.
 */
package mobi.vallefen.callbacks;

public class UserDangerAreaVoteCallback {
    public int id;
    public int vote;

    public UserDangerAreaVoteCallback(int id, int vote){
        this.id = id;
        this.vote = vote;
    }
}
