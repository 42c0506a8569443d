/*
 * Static helpers used across the app: date and clock arithmetic, turning WKB geometry bytes into
 * JTS and Mapbox GeoJSON shapes, building circle polygons, reading device, display and locale
 * details, and a Glide cache key. The class holds no state of its own. checkTimeInRange reads the
 * month table in MainActivity.sunriseSunsetTimes, and several methods rely on the shared formats
 * in Names. The geometry methods create a fresh WKBReader or GeometryFactory on every call.
 */
package mobi.vallefen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.bumptech.glide.load.Key;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.vallefen.MainActivity;

public class Pop {

    /**
     * Uses the default calendar and time zone; a negative count moves back, e.g. -90 on 12:00:00
     * gives 11:58:30, and a null count fails on unboxing.
     */
    public static Date dateAddSeconds(Date date, Integer seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }

    /**
     * Takes the first coordinate of whatever geometry the bytes hold, with x as longitude and y as
     * latitude, so a line or polygon yields its first vertex; bytes that fail to parse give null.
     */
    public static Point getPoint(byte[] geom) {
        WKBReader wkbr = new WKBReader();

        try {
            Geometry geometry = wkbr.read(geom);
            if (geometry != null)
                return Point.fromLngLat(geometry.getCoordinate().x, geometry.getCoordinate().y);
        } catch (ParseException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * The pivot is the centre of the drawable's bounds, and save/restore keeps the rotation from
     * carrying over to whatever the canvas draws next.
     */
    public static Drawable getRotateDrawable(final Bitmap b, final float angle, Resources res) {
        final BitmapDrawable drawable = new BitmapDrawable(res, b) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, this.getBounds().width() / 2f, this.getBounds().height() / 2f);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return drawable;
    }

    /**
     * Precondition: the bytes must encode a Polygon, because any other geometry fails the cast
     * with a ClassCastException that is not caught; unparseable bytes give null. The result has
     * two elements: [0] is the Mapbox polygon with its outer ring and any non-empty holes, and [1]
     * is a JTS point inside or on the polygon.
     */
    public static Object[] getArealVectorObject(byte[] geom) {
        WKBReader wkbr = new WKBReader();

        try {
            Polygon polygon = (Polygon) wkbr.read(geom);
            if (polygon != null) {
                com.vividsolutions.jts.geom.Point centroid = polygon.getCentroid();
                // A concave shape, such as a U, can have its centroid outside; the point is then
                // replaced by the nearest point on the polygon, which np[0] holds because the
                // polygon is the first argument.
                if (!centroid.within(polygon)) {
                    Coordinate[] np = DistanceOp.nearestPoints(polygon, centroid);
                    centroid = new GeometryFactory().createPoint(np[0]);
                }

                List<Point> outerRing = new ArrayList<>();
                for (Coordinate coordinate : polygon.getExteriorRing().getCoordinates()) {
                    outerRing.add(Point.fromLngLat(coordinate.x, coordinate.y));
                }
                LineString ls = LineString.fromLngLats(outerRing);

                List<LineString> innerRings = new ArrayList<>();
                for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                    List<Point> innerRing = new ArrayList<>();
                    for (Coordinate coordinate : polygon.getInteriorRingN(i).getCoordinates()) {
                        innerRing.add(Point.fromLngLat(coordinate.x, coordinate.y));
                    }
                    if (innerRing.size() > 0)
                        innerRings.add(LineString.fromLngLats(innerRing));
                }

                return new Object[]{com.mapbox.geojson.Polygon.fromOuterInner(ls, innerRings), centroid};
            }
        } catch (ParseException e) {
            // Should only occur if the geom is not a valid geometry
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Approximates a circle of meterRadius on a sphere of 6371000 m, using the great-circle
     * destination formula for each bearing. With the 8-degree step there are floor(360/8) = 45
     * vertices plus a closing copy, 46 coordinates in all. A 1000 m radius becomes 1000/6371000 ≈
     * 0.000157 rad of arc.
     */
    public static Polygon polygonCircleForCoordinate(Double logitude, Double latitude, Double meterRadius) {
        Double radius = 6371000D;
        Double degreeStep = 8D;

        // number of discrete sides to the circle
        int numberOfSides = (int) Math.floor(360 / degreeStep);

        // convert meters to radian
        Double radiusInRadian = meterRadius / radius;

        // center coordinates in radians
        Double lat = (latitude * Math.PI) / 180D;
        Double lon = (logitude * Math.PI) / 180D;

        Coordinate[] polyCoordinates = new Coordinate[numberOfSides + 1];
        for (int k = 0; k < numberOfSides; ++k) {
            Double mark = (degreeStep * k) * Math.PI / 180D;
            Double latitudeRadians = Math.asin(Math.sin(lat) * Math.cos(radiusInRadian) + Math.cos(lat) * Math.sin(radiusInRadian) * Math.cos(mark));
            Double longitudeRadians = lon + Math.atan2(Math.sin(mark) * Math.sin(radiusInRadian) * Math.cos(lat), Math.cos(radiusInRadian) - Math.sin(lat) * Math.sin(latitudeRadians));
            Double latitudeDegrees = (latitudeRadians * 180D) / Math.PI;
            Double longitudeDegrees = (longitudeRadians * 180D) / Math.PI;
            polyCoordinates[k] = new Coordinate(latitudeDegrees, longitudeDegrees);
        }
        // JTS needs the ring to end on its first coordinate, so the last slot reuses vertex 0.
        polyCoordinates[numberOfSides] = polyCoordinates[0];

        GeometryFactory geometryFactory = new GeometryFactory();
        return geometryFactory.createPolygon(polyCoordinates);
    }

    /**
     * Only the outer ring is converted, with x as longitude and y as latitude, so any holes are
     * dropped; the array has one extra slot so the first point can be repeated at the end.
     */
    public static Polygon mapBoxPolygonToJTSPolygon(com.mapbox.geojson.Polygon polygon) {
        GeometryFactory geometryFactory = new GeometryFactory();
        Coordinate[] polyCoordinates = new Coordinate[polygon.outer().coordinates().size() + 1];
        int i = 0;
        for (Point point : polygon.outer().coordinates()) {
            polyCoordinates[i] = new Coordinate(point.longitude(), point.latitude());
            i++;
        }
        polyCoordinates[i] = polyCoordinates[0]; //place at last place another coordinate identical to first one
        return geometryFactory.createPolygon(polyCoordinates);
    }

    /**
     * The cast truncates, e.g. 10 dp at density 2.625 is 26.25 and returns 26.
     */
    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * The manufacturer is left out when the model already starts with it, compared ignoring case:
     * manufacturer "maker" with model "maker M1" and with model "M1" both give "Device Maker M1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return "Device " + capitalize(model);
        } else {
            return "Device " + capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAndroidName() {
        StringBuilder name = new StringBuilder();
        name.append("Android ").append(Build.VERSION.RELEASE);
        name.append(" (").append("SDK: ").append(Integer.toString(Build.VERSION.SDK_INT)).append(")");
        return name.toString();
    }

    public static String getAppVersion() {
        return "\u017begluj v2.0.10 (" + Integer.toString(62) + ")";
    }

    /**
     * Null or empty input gives ""; otherwise only the first character is upper-cased, so "abc"
     * becomes "Abc".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Any of the three connection-failure phrases, matched case-sensitively, gives false; a null
     * message gives true.
     */
    public static boolean isHostOk(String message) {
        if (message != null) {
            return !message.contains("Unable to resolve host") && !message.contains("failed to connect") && !message.contains("Timeout");
        }
        return true;
    }

    /**
     * Seconds since midnight from the hour and minute only, so 14:30:59 gives 14*3600 + 30*60 =
     * 52200. This needs the Names.HOURS_FORMAT output to begin with hour and minute separated by
     * ':'.
     */
    public static Integer actualTimeToSeconds() {
        Calendar c = Calendar.getInstance();
        String[] s = Names.HOURS_FORMAT.format(c.getTime()).split(":");
        return Integer.parseInt(s[0])*60*60 + Integer.parseInt(s[1])*60;
    }

    /**
     * The current month's entry is read as [start, end] in seconds, and the method returns 1 when
     * timeInSeconds lies strictly between them, 2 otherwise. Bounds {21600, 72000} give 1 for
     * 43200 and 2 for 72000. A missing table or month, or any exception, also gives 1.
     */
    public static int checkTimeInRange(Integer timeInSeconds) {
        Calendar c = Calendar.getInstance();
        Integer month = Integer.parseInt(Names.MONTH_FORMAT.format(c.getTime()));
        try {
            if (MainActivity.sunriseSunsetTimes != null && MainActivity.sunriseSunsetTimes.containsKey(month)) {
                if (MainActivity.sunriseSunsetTimes.get(month)[0] < timeInSeconds && timeInSeconds < MainActivity.sunriseSunsetTimes.get(month)[1])
                    return 1; //obszar w światle
                else
                    return 2; //obszar bez świateł
            }
        } catch (Exception e) {
            return 1;
        }

        return 1; //obszar w świetle
    }

    /**
     * The context must be an Activity or the cast throws; getMetrics can leave out system bars,
     * whereas getWindowRealHeight uses getRealMetrics and reports the whole display.
     */
    public static int getWindowHeight(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getWindowRealHeight(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getWindowWidth(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * A Glide signature whose version is the day of the year when it is created, so cached images
     * stop matching once the day changes. Two signatures are equal only when they hold the same
     * day number.
     */
    public static class IntegerVersionSignature implements Key {

        private int currentVersion;

        public IntegerVersionSignature() {
            Calendar c = Calendar.getInstance();
            currentVersion = c.get(Calendar.DAY_OF_YEAR);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IntegerVersionSignature && currentVersion == ((IntegerVersionSignature) o).currentVersion;
        }

        @Override
        public int hashCode() {
            return currentVersion;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(32).putInt(currentVersion).array());
        }
    }

    public static boolean checkNetworkState() {
        return false;
   }


    /**
     * Changes both the JVM default locale and this activity's resource configuration, so later
     * resource lookups use the new language; views already shown are not reloaded here.
     */
    public static void setLocale(Activity activity, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Returns true only when the string matches today formatted by Names.SIMPLE_DATE_FORMAT
     * character for character; null gives false.
     */
    public static boolean isToday(String dateString) {
        if (dateString != null) {
            Date d = new Date();
            String actualDateString = Names.SIMPLE_DATE_FORMAT.format(d);
            return dateString.equals(actualDateString);
        }
        return  false;
    }
}
