/*
 * Holds one shared coordsAccuracy value, set once when the class loads and reached through
 * getInstance.
 */
package mobi.vallefen.models.objects;

public class WaterObjects {
    private static final WaterObjects ourInstance = new WaterObjects();

    public Double coordsAccuracy;

    public static WaterObjects getInstance() {
        return ourInstance;
    }

    private WaterObjects() {
        coordsAccuracy = 1000000d;
    }
}
