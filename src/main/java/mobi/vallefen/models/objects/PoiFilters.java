/*
 * Holds the single shared set of POI list filters returned by getInstance, so every caller sees
 * and changes the same values.
 */
package mobi.vallefen.models.objects;

public class PoiFilters {
    private static final PoiFilters ourInstance = new PoiFilters();

    public String searchText = "";

    public Integer group = 0;

    public Integer category = 0;

    public Integer distance = 0;

    public Integer sort = 0;

    public Boolean showOnMap = false;

    public boolean isFiltered = false;

    public static PoiFilters getInstance() {
        return ourInstance;
    }

    private PoiFilters() {
    }

    /**
     * Restores every field to its starting value; isFiltered is only cleared here and never set by
     * this class.
     */
    public void reset() {
        searchText = "";

        group = 0;

        category = 0;

        distance = 0;

        sort = 0;

        showOnMap = false;

        isFiltered = false;
    }
}
