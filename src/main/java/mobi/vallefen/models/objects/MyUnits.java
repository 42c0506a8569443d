/*
 * Keeps the three supported units and stores the chosen unit's id in SharedPreferences under the
 * key unit. The static converters read that choice again on every call.
 */
package mobi.vallefen.models.objects;

import android.content.SharedPreferences;

public class MyUnits {
    /**
     * Each entry's position must equal its id, because getUnit indexes the array by id. Knot
     * example: 10 m/s times 1.94384449 is about 19.44.
     */
    public static MyUnit[] units = new MyUnit[] {
            new MyUnit(0, "m", "m/s", "m\ns", "metry", "metry na sekundę", 1d, 1d),
            new MyUnit(1, "km", "km/h", "km\nh", "kilometry", "kilometry na godzinę", 0.001d, 3.6d),
            new MyUnit(2, "nm", "w.", "w.", "mile morskie", "węzły", 0.000539956803d, 1.94384449d),
    };

    public static void setUnit(int id, SharedPreferences prefs) {
        prefs.edit().putInt("unit", id).apply();
    }

    /**
     * Without a stored choice the first unit, meters, is used. The stored id indexes units
     * directly, so it must be 0, 1 or 2.
     */
    public static MyUnit getUnit(SharedPreferences prefs) {
        if (!prefs.contains("unit"))
            return units[0];

        int unitId = prefs.getInt("unit", 0);

        return units[unitId];
    }

    public static Double getSpeedValue(Double mpsValue, SharedPreferences prefs) {
        return getUnit(prefs).getSpeedValue(mpsValue);
    }

    public static Double getDistanceValue(Double mValue, SharedPreferences prefs) {
        return getUnit(prefs).getDistanceValue(mValue);
    }
}
