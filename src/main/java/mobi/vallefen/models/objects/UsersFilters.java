/*
 * Keeps one shared set of user list filters in an instance created when the class loads and
 * reached through getInstance. Every caller reads and changes the same values, so a change made in
 * one place is seen everywhere.
 */
package mobi.vallefen.models.objects;

public class UsersFilters {
    private static final UsersFilters ourInstance = new UsersFilters();

    public String searchText = "";
    public Integer group = 0;
    public Integer type = 0;
    public Integer distance = 0;
    public Integer waterObject = 0;
    public Boolean onlyActive = true;
    public Integer sort = 0;
    public Boolean showOnMap = false;

    public boolean isFiltered;

    public static UsersFilters getInstance() {
        return ourInstance;
    }

    private UsersFilters() {
        this.isFiltered = true;
    }

    /**
     * Restores the values set at construction, with onlyActive and isFiltered both true.
     */
    public void reset(){
        this.searchText = "";
        this.group = 0;
        this.type = 0;
        this.distance = 0;
        this.waterObject = 0;
        this.onlyActive = true;
        this.sort = 0;
        this.showOnMap = false;
        this.isFiltered = true;
    }

    /**
     * Differs from reset only in setting onlyActive and isFiltered to false.
     */
    public void clear(){
        this.searchText = "";
        this.group = 0;
        this.type = 0;
        this.distance = 0;
        this.waterObject = 0;
        this.onlyActive = false;
        this.sort = 0;
        this.showOnMap = false;
        this.isFiltered = false;
    }
}
