/*
 * Plain holder for one promotion category, with an id, a name, an item count and two flags.
 */
package mobi.vallefen.models.objects;

import android.graphics.drawable.Drawable;

public class PromoCategory {
    public Integer id;
    public String name;
    public Integer count;
    public Boolean filter;
    public Boolean enabled;


    /**
     * Starts the count at zero and the filter flag at false, while enabled stays null.
     */
    public PromoCategory(Integer id, String name){
        this.id = id;
        this.name = name;
        this.count = 0;
        this.filter = false;
    }

    public PromoCategory(){

    }

    public Drawable image(){
        return null;
    }
}
