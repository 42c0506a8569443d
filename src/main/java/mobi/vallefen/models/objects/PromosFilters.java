/*
 * Keeps one shared list of ids in an instance created when the class loads and reached only
 * through getInstance.
 */
package mobi.vallefen.models.objects;

import java.util.ArrayList;

public class PromosFilters {
    private static final PromosFilters newInstance = new PromosFilters();

    public ArrayList<Integer> ids;

    private PromosFilters(){
        ids = new ArrayList<>();
    }

    public static PromosFilters getInstance() {
        return newInstance;
    }
}
