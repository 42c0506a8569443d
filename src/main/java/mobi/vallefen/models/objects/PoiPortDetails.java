/*
 * Maps a port's facilities from JSON: the number of places and a yes or no flag for each service.
 * The flags are boxed Booleans, so a key missing from the JSON leaves null, which callers can tell
 * apart from an explicit false.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class PoiPortDetails {
    /**
     * places is boxed too, so a missing count is null rather than 0.
     */
    @SerializedName("numberOfPlaces")
    public Integer places;

    @SerializedName("isWater")
    public Boolean isWater;

    @SerializedName("isElectricity")
    public Boolean isElectricity;

    @SerializedName("isSanitary")
    public Boolean isSanitary;

    @SerializedName("isShowers")
    public Boolean isShowers;

    @SerializedName("isCrane")
    public Boolean isCrane;

    @SerializedName("isSlip")
    public Boolean isSlip;

    @SerializedName("isGarbage")
    public Boolean isGarbage;

    @SerializedName("isBoatServices")
    public Boolean isBoatServices;

    @SerializedName("isAccommodation")
    public Boolean isAccommodation;

    @SerializedName("isGroceryShop")
    public Boolean isGroceryShop;

    @SerializedName("isPetrolStation")
    public Boolean isPetrolStation;

    @SerializedName("isSailingShop")
    public Boolean isSailingShop;

    @SerializedName("isCamping")
    public Boolean isCamping;

    @SerializedName("isWifi")
    public Boolean isWifi;

    @SerializedName("isRestaurant")
    public Boolean isRestaurant;
}
