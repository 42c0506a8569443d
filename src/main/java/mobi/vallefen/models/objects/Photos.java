/*
 * Maps a photo's id and its thumbnail and full-size image URLs from short JSON keys.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class Photos {
    @SerializedName("idImage")
    public Long idPhoto;

    @SerializedName("sqUrl")
    public String thumbnailUrl;

    @SerializedName("oUrl")
    public String fullUrl;
}
