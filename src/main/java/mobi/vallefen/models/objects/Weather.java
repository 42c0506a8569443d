/*
 * Keeps the single shared weather state: the last update time, the current data and two forecast
 * lists.
 */
package mobi.vallefen.models.objects;

import java.util.ArrayList;
import java.util.Date;

public class Weather {
    private static final Weather ourInstance = new Weather();

    public Date lastUpdate;
    public WeatherData currentWeather;
    public ArrayList<WeatherData> forecast;
    public ArrayList<WeatherData> forecastHourly;


    public static Weather getInstance() {
        return ourInstance;
    }

    /**
     * forecastHourly is never null after construction, while lastUpdate, currentWeather and
     * forecast start as null.
     */
    private Weather() {
        forecastHourly = new ArrayList<>();
    }

    /**
     * Sets forecastHourly to a fresh empty list rather than null, matching the constructor, while
     * forecast goes back to null.
     */
    public void clearWeather(){
        lastUpdate = null;
        currentWeather = null;
        forecast = null;
        forecastHourly = new ArrayList<>();
    }
}
