/*
 * Mutable holder pairing an integer id, a type string and a User.
 */
package mobi.vallefen.helpers;

import mobi.vallefen.models.objects.User;

public class MarkerProperties {
    public Integer id;
    public String type;
    public User user;
    public MarkerProperties() {

    }
}
