/*
 * Holds one weather record for a grid cell, filled partly by Gson through the annotated fields and
 * partly by the string setters. Gson skips the transient fields by default, so wind, temperatures,
 * rain, snow and date get values only when the matching setter is called, while the images stay
 * empty until code outside this class assigns them. Each setter treats the literal text "null" as
 * "no value" and leaves the field null. A null argument throws NullPointerException, and text that
 * is not an integer throws NumberFormatException.
 */
package mobi.vallefen.models.objects;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import mobi.vallefen.helpers.Names;

public class WeatherData {
    @SerializedName("idWeatherGrid")
    public Integer idWeatherGrid;
    @SerializedName("windDirection")
    public Integer windDirection;
    public transient Double wind;
    public transient Double temperature;
    public transient Double temperatureLow;
    public transient Double rain;
    public transient Double snow;

    /**
     * Stores the value in tenths, so "253" becomes 25.3 and "-15" becomes -1.5.
     */
    public void setWind(String wind) {
        if(!wind.equals("null")) {
            this.wind  = (double)Integer.valueOf(wind) / 10;
        }
    }

    /**
     * The integer is read as tenths of a degree, so "-42" becomes -4.2.
     */
    public void setTemperature(String temperature) {
        if(!temperature.equals("null")) {
            this.temperature = (double)Integer.valueOf(temperature) / 10;
        }
    }

    /**
     * Uses the same tenths scaling as setTemperature, so "70" becomes 7.0.
     */
    public void setTemperatureLow(String temperature) {
        if(!temperature.equals("null")) {
            this.temperatureLow = (double)Integer.valueOf(temperature) / 10;
        }
    }

    /**
     * The integer is divided by 1000, so "1500" becomes 1.5 and "7" becomes 0.007.
     */
    public void setRain(String rain) {
        if(!rain.equals("null")) {
            this.rain = (double)Integer.valueOf(rain) / 1000;
        }
    }

    /**
     * Uses the same thousandths scaling as setRain.
     */
    public void setSnow(String snow) {
        if(!snow.equals("null")) {
            this.snow = (double)Integer.valueOf(snow) / 1000;
        }
    }

    public String name;
    public String description;
    public Integer clouds;
    @SerializedName("image")
    public String imageUrl;
    @SerializedName("image2")
    public String image2Url;
    public Integer humidity;
    public Integer hour;
    @SerializedName("sunriseSeconds")
    public Integer sunrise;
    @SerializedName("sunsetSeconds")
    public Integer sunset;
    public transient Date date;
    public transient Bitmap image;
    public transient Bitmap image2;

    /**
     * Parses with the shared format in Names. On a ParseException the stack trace is printed and
     * date keeps its earlier value, which is null if it was never set.
     */
    public void setDate(String date) {
        if(!date.equals("null")) {
            DateFormat formatter = Names.SIMPLE_DATE_FORMAT;
            try {
                this.date = formatter.parse(date);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }
}
