/*
 * Holds small, medium and large image URLs for a POI; every field is transient, so Gson skips
 * them.
 */
package mobi.vallefen.models.objects;

public class PoiImages {
    public transient String smallImageUrl;

    public transient String mediumImageUrl;

    public transient String largeImageUrl;
}
