/*
 * Maps account state from JSON: whether the account is active, is linked to Facebook and has a
 * password set, plus the current and new email.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class UserAccount {
    @SerializedName("active")
    public boolean active;
    @SerializedName("email")
    public String email;
    @SerializedName("fb")
    public boolean facebook;
    @SerializedName("passwordSet")
    public boolean password;
    @SerializedName("newEmail")
    public String newEmail;
}
