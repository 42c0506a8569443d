/*
 * Copies a stored RMSignExtension record into a plain object, field by field, including its
 * compound key.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

import mobi.vallefen.models.realmObjects.RMSignExtension;

public class SignExtension {
    public Integer id;

    @SerializedName("type")
    public Integer type;

    @SerializedName("title")
    public String title;

    @SerializedName("description_plain")
    public String description;

    public String compoundKey;

    public SignExtension(RMSignExtension ext){
        id = ext.realmGet$id();
        type = ext.realmGet$type();
        title = ext.realmGet$title();
        description = ext.realmGet$desc();
        compoundKey = ext.realmGet$compoundKey();
    }
}
