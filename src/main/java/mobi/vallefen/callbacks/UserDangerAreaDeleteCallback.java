package mobi.vallefen.callbacks;

/**
 * Klasa obsługująca usuwanie zagrożenia użytkownika z listy
 **/

public class UserDangerAreaDeleteCallback {
    public int id;

    /**
     * The id of the user's danger area to remove from the list.
     */
    public UserDangerAreaDeleteCallback(int id){
        this.id = id;
    }
}
