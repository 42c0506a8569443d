/*
 * Holds the single shared set of event list filters; every caller of getInstance reads and writes
 * the same fields.
 */
package mobi.vallefen.models.objects;

public class EventsFilters {
    private static final EventsFilters ourInstance = new EventsFilters();

    public String searchText = "";

    public Integer group = 0;

    public Integer distance = 0;

    public Integer days = 0;

    public Integer sort = 0;

    public Boolean showOnMap = false;

    public boolean isFiltered = false;

    public static EventsFilters getInstance() {
        return ourInstance;
    }

    private EventsFilters() {
    }

    /**
     * Puts every field back to its initial value, including isFiltered, which this class only
     * clears and never sets itself.
     */
    public void reset() {
        searchText = "";

        group = 0;

        distance = 0;

        days = 0;

        sort = 0;

        showOnMap = false;

        isFiltered = false;
    }
}
