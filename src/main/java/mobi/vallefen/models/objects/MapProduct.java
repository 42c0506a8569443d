/*
 * Describes a purchasable map product decoded by Gson, with a store product id for each platform
 * and the names of its water objects.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MapProduct {
    @SerializedName("idMapProduct")
    public int idMapProduct;

    @SerializedName("name")
    public String name;

    @SerializedName("area")
    public int area;

    @SerializedName("location")
    public String location;

    @SerializedName("iosProductId")
    public String iosProductId;

    @SerializedName("androidProductId")
    public String androidProductId;

    @SerializedName("woNames")
    public ArrayList<String> woNames = new ArrayList<>();

    /**
     * Both lists start empty, so a newly constructed instance has non-null lists.
     */
    public ArrayList<Integer> waterObjects = new ArrayList<>();
}
