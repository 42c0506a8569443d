/*
 * Carries a User plus an int mode. The two mode values defined here are 0 (show bottom sheet) and
 * 1 (message).
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.User;

/**
 * Callback, zwracający w przypadku interakcji z użytkownikiem
 **/

public class UserItemCallback {
    public static int USER_ITEM_SHOW_BOTTOM_SHEET = 0;
    public static int USER_ITEM_MESSAGE = 1;

    public User user;
    public int mode;

    public UserItemCallback(User user, int mode){
        this.user = user;
        this.mode = mode;
    }
}
