/*
 * Maps a map product order: the user id, the product id, the Android store transaction id and the
 * order id.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class Order {
    @SerializedName("idUser")
    public int idUser;

    @SerializedName("idMapProduct")
    public int idMapProduct;

    @SerializedName("idAndroidTransaction")
    public String idAndroidTransaction;

    @SerializedName("idMapProductOrder")
    public int idMapProductOrder;
}
