package mobi.vallefen.sail;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.models.rest.Rest;

import org.greenrobot.eventbus.EventBus;

/**
 * Map screen fragment. On creation it resets the shared static id lists, refills the static marker
 * bitmap caches, stores the preferences in a static field and starts the data syncs. Other code
 * reads these statics, so a second instance replaces what the first one set up.
 */
public class MapFragment extends Fragment {

    public int mapWidth = 0;
    public static ArrayList<Integer> dangerAreasIds = new ArrayList<>();
    public static ArrayList<Integer> signsIds = new ArrayList<>();
    public static ArrayList<Integer> signsAreasIds = new ArrayList<>();
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();
    public static ArrayList<Integer> boatTypesIds = new ArrayList<>();
    public static List<Feature> list;
    public static Map<Integer, Bitmap> poiMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> boatsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> buoysBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasPatternBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> userDrivenDataMarkerBitmap = new HashMap<>();
    public static Bitmap eventMarkerBitmap;
    public static Bitmap poiClusterBitmap;
    public static Bitmap fillPatternImage;
    public static Bitmap eventClusterBitmap;
    public static Bitmap regattasBitmap;
    public static Bitmap favBitmap;
    public static Bitmap emergencyBitmap;
    public Date mapChangedDate;
    public static SharedPreferences sharedPreferences;
    Handler handlerProCheck = new Handler();

    Runnable runnableProCheck;

    Polygon moprRange;

    NotificationManager notificationManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The guard keeps a repeated onCreate from registering twice, because EventBus throws when
        // the same subscriber is registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // moprRange is parsed from WKT text. A malformed string is rethrown unchecked, so the
        // fragment fails to create instead of running with a null polygon.
        try {
            // The cast needs the WKT to describe a single POLYGON. Any other geometry type throws
            // ClassCastException.
            moprRange = (Polygon)
                    new WKTReader().read(moprPolygon);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // The static lists are replaced with new empty instances rather than cleared. A caller
        // still holding an old list keeps its contents and no longer sees updates.
        list = new ArrayList<>();
        dangerAreasIds = new ArrayList<>();
        signsIds = new ArrayList<>();
        signsAreasIds = new ArrayList<>();
        poiCategoriesIds = new ArrayList<>();
        boatTypesIds = new ArrayList<>();

        Mapbox.getInstance(getActivity(), "");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000);

        // mapWidth stays 0 when there is no activity, so code that reads it has to accept 0.
        DisplayMetrics metrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mapWidth = metrics.widthPixels;
        }

        if (getActivity() != null) {
            // Only these three maps are cleared before refilling. The signs, sign area, pattern
            // and user data maps are only overwritten by key, so keys that drop out of the
            // MainActivity tables stay in those maps.
            poiMarkerBitmap.clear();
            boatsMarkerBitmap.clear();
            buoysBitmap.clear();

            // The cast assumes the drawable is a bitmap. A vector or other drawable type throws
            // ClassCastException here. A missing drawable gives null, and null is what gets
            // stored.
            BitmapDrawable mapResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_event_marker_map);

            eventMarkerBitmap = mapResource != null ? mapResource.getBitmap() : null;

            for (Map.Entry<Integer, String> iconBuoys : MainActivity.buoysImages.entrySet()) {
                // getIdentifier returns 0 for a name with no matching drawable, and getDrawable
                // then throws for id 0. Every name in these tables must match a drawable in this
                // package.
                int id = getActivity().getResources().getIdentifier(iconBuoys.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                // A key can map to null, so readers of these maps must check the value as well as
                // the key.
                buoysBitmap.put(iconBuoys.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.poiCategoriesImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                poiMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> boat : MainActivity.boatTypesImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(boat.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                boatsMarkerBitmap.put(boat.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.signsImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                signsMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.signsAreasImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                signsAreasMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.signsAreasPatterns.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                signsAreasPatternBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.userDrivenDataImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                userDrivenDataMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_event_cluster);
            eventClusterBitmap = resource != null ? resource.getBitmap() : null;

            BitmapDrawable poiClusterResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_poi_cluster);
            poiClusterBitmap = poiClusterResource != null ? poiClusterResource.getBitmap() : null;

            BitmapDrawable patternResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.pattern);
            fillPatternImage = patternResource != null ? patternResource.getBitmap() : null;

            BitmapDrawable regattasResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_poi_regaty);
            regattasBitmap = regattasResource != null ? regattasResource.getBitmap() : null;

            BitmapDrawable favResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.heart_closed_red2);
            favBitmap = favResource != null ? favResource.getBitmap() : null;

            BitmapDrawable emergencyResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.pin_emergency);
            emergencyBitmap = emergencyResource != null ? emergencyResource.getBitmap() : null;
        }

        // The change date is set five minutes in the past, so any check against it sees the map as
        // already changed when the screen opens.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -5);
        mapChangedDate = now.getTime();

        // sharedPreferences is assigned only when an activity is present. Without one, the sync
        // calls below receive the static value, which is either null or left over from an earlier
        // instance.
        if (getActivity() != null) {
            sharedPreferences = requireActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }

        // Synchronize map data
        Rest.waterObjectsSync(sharedPreferences);
        // The syncs are started in this order, one after another, all with the same preferences.
        Rest.mapDataSync(sharedPreferences);
        Rest.poisSync(sharedPreferences);
        Rest.eventsSync(sharedPreferences);

        // The flag is reset on every creation, so the notification it guards can be shown again
        // each time the map opens.
        sharedPreferences.edit().putBoolean("showedNotification", false).apply();
        sharedPreferences.edit().putString("appVersion", getString(R.string.version)).apply();

        // This line is not null-checked, unlike the earlier uses of getActivity().
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Re-runs the pro check every 10 seconds once posted
        runnableProCheck = new Runnable() {

            @Override
            public void run() {
                proCheck();
                handlerProCheck.postDelayed(this, 10000L);
            }
        };
    }

}
