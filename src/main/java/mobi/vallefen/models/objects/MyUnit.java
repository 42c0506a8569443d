/*
 * Describes one measurement unit: abbreviations and descriptions for display, plus multipliers
 * that convert base meter and meter-per-second values.
 */
package mobi.vallefen.models.objects;

public class MyUnit {
    public int id;
    public String distAbr;
    public String speedAbr;
    public String speedAbrVertical;
    public String distDesc;
    public String speedDesc;
    public Double distMultiplier;
    public Double speedMultiplier;

    public MyUnit(int id, String distAbr, String speedAbr, String speedAbrVertical, String distDesc, String speedDesc, Double distMultiplier, Double speedMultiplier) {
        this.id = id;
        this.distAbr = distAbr;
        this.speedAbr = speedAbr;
        this.speedAbrVertical = speedAbrVertical;
        this.distDesc = distDesc;
        this.speedDesc = speedDesc;
        this.distMultiplier = distMultiplier;
        this.speedMultiplier = speedMultiplier;
    }

    /**
     * Converts meters per second by multiplying: with the multiplier 3.6, 10 m/s gives 36.
     */
    public Double getSpeedValue(Double mpsValue) {
        return mpsValue * speedMultiplier;
    }

    /**
     * Converts meters the same way: with the multiplier 0.001, 1500 m gives 1.5.
     */
    public Double getDistanceValue(Double mValue) {
        return mValue * distMultiplier;
    }
}
