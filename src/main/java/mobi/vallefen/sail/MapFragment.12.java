package mobi.vallefen.sail;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.callbacks.LoadRegattasEvent;
import mobi.vallefen.callbacks.LoadRouteEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.LoadUsersToMapEvent;
import mobi.vallefen.callbacks.LocationPickerCallbackEvent;
import mobi.vallefen.callbacks.MapTapCallback;
import mobi.vallefen.callbacks.SetWeatherDescriptionsCallback;
import mobi.vallefen.callbacks.UpdateLangCallback;
import mobi.vallefen.callbacks.WeatherEvent;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MapFragment extends Fragment {

    public static SharedPreferences sharedPreferences;
    public MapboxMap mapboxMap;
    public Location location;
    public static List<Feature> list;
    RelativeLayout messageRelativeLayout;
    public ImageView alertImageView;
    public TextView messageTextView;
    /**
     * Records which message is shown, so hideMessage(type) only clears a message of the same type.
     */
    public int messageType = 0; //0 - none, 2 - no gps
    public static ArrayList<Integer> signsAreasIds = new ArrayList<>();
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();
    public static ArrayList<Integer> boatTypesIds = new ArrayList<>();
    ConstraintLayout badgeConstraintLayout;
    public TextView noWeatherTextView, setPointTextView;

    @Subscribe
    public void onMapTapCallback(MapTapCallback c) {
        // Action 0 sets the trace target, action 1 sets and persists the home point, and action 2
        // opens the add-object sheet at the tapped point. Other actions are ignored.
        if (c.action == 0) {
            // A new Location is built instead of keeping c.loc, so the stored point holds only
            // latitude and longitude.
            Location locTrace = new Location("");
            locTrace.setLatitude(c.loc.getLatitude());
            locTrace.setLongitude(c.loc.getLongitude());
            Sailing.getInstance().traceLocation = locTrace;
            setRoute();
            loadTraceDataToMap();
            loadPlacesToMap();
        } else if (c.action == 1) {
            Location locHome = new Location("");
            locHome.setLatitude(c.loc.getLatitude());
            locHome.setLongitude(c.loc.getLongitude());
            Sailing.getInstance().homeLocation = locHome;
            // Coordinates are stored as strings, matching the "homeLat" and "homeLon" keys written
            // by prepareTrace.
            sharedPreferences.edit().putString("homeLon", String.valueOf(Sailing.getInstance().homeLocation.getLongitude())).apply();
            sharedPreferences.edit().putString("homeLat", String.valueOf(Sailing.getInstance().homeLocation.getLatitude())).apply();
            loadTraceDataToMap();
            loadPlacesToMap();
        } else if (c.action == 2) {
            Bundle bundle = new Bundle();
            bundle.putDouble("lat", c.loc.getLatitude());
            bundle.putDouble("long", c.loc.getLongitude());
            double zoom = 0;
            // Zoom is passed only when a style is loaded. Otherwise the bundle has no "zoom" key.
            if (mapboxMap != null && mapboxMap.getStyle() != null) {
                zoom = mapboxMap.getCameraPosition().zoom;
                bundle.putDouble("zoom", zoom);
            }

            MapAddBottomSheetDialogFragment fragment = new MapAddBottomSheetDialogFragment(bundle);
            // The sheet is shown only while attached to an activity. A tap after detaching is
            // dropped.
            if (getActivity() != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "MapAddBottomSheetDialogFragment");
            }

        }
    }

    /**
     * Only where == 2 (home) is handled; other values do nothing. The home point is persisted as
     * strings under "homeLat" and "homeLon".
     */
    public void prepareTrace(int where, Double lon, Double lat) {
        if (where == 2) { // Home
            sharedPreferences.edit().putString("homeLat", Double.toString(lat)).apply();
            sharedPreferences.edit().putString("homeLon", Double.toString(lon)).apply();

            Location locHome = new Location("");
            locHome.setLatitude(lat);
            locHome.setLongitude(lon);
            Sailing.getInstance().homeLocation = locHome;
            loadPlacesToMap();
        }
    }

    public void showLoadingDataMessage() {
        if (getActivity() == null) {
            return;
        }
    }

    /**
     * The no-GPS message uses type 2, so hideGPSMessage clears only this message.
     */
    public void showNoGPSMessage() {
        if (getActivity() == null) {
            return;
        }
        showMessage(getActivity().getString(R.string.map_no_gps), 2, 3);
    }

    public void hideGPSMessage() {
        hideMessage(2);
    }

    /**
     * priority selects the look: 0 is red alert, 2 and 3 are the regatta style with the info icon,
     * and any other value falls back to the red alert.
     */
    public void showMessage(String msg, int type, int priority) {
        if (getActivity() == null) {
            return;
        }
        switch (priority) {
            case 0: //red
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_alert_red_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_alert));
                break;
            case 1: //blue
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_alert_blue_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_info));
            case 2:
            case 3:
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_regattas_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_info));
                break;
            default:
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_alert_red_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_alert));
        }
        messageType = type;
        alertImageView.setVisibility(View.VISIBLE);
        messageTextView.setText(msg);
        messageTextView.setVisibility(View.VISIBLE);
        messageRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the message only when it is the one of this type. A call for another type leaves the
     * current message visible.
     */
    public void hideMessage(int type) {
        if (messageType == type) {
            messageType = 0;
            messageRelativeLayout.setVisibility(View.GONE);
            alertImageView.setVisibility(View.GONE);
            messageTextView.setVisibility(View.GONE);
            messageTextView.setText("");
        }
    }


    /**
     * Layers are checked in a fixed order and the first hit wins: POI, events, users, emergency
     * calls, regattas, user notes and reports, danger areas, home, trace, signs, sign areas. Only
     * if nothing matches is the tap treated as a plain map tap. Reordering these blocks changes
     * which object a tap on overlapping features selects.
     */
    public void mapboxClick(LatLng point) {
        // Convert LatLng coordinates to screen pixel and only query the rendered features.
        final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);

        // A 20x20 pixel box around the tap gives some tolerance, so small markers can be hit
        // without pixel accuracy.
        RectF rectF = new RectF(pixel.x - 10, pixel.y - 10, pixel.x + 10, pixel.y + 10);

        //POI
        if (sharedPreferences.getBoolean("showPoiLayer", true)) {
            ArrayList<String> poiList = new ArrayList();
            // Layer ids are built as "poi-" plus each category id, so they must match the ids used
            // when the POI layers were added.
            for (int i : poiCategoriesIds) {
                poiList.add("poi-" + i);
            }
            List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, poiList.toArray(new String[poiCategoriesIds.size()]));
            List<Feature> clusters = mapboxMap.queryRenderedFeatures(rectF, "clusteredPoi");

            if (features.size() > 0) {
                Feature feature = features.get(0);
                // Only a positive numeric id opens the POI; a missing or non-positive id lets the
                // tap fall through to the later layer checks.
                if (feature.hasProperty("id") && Integer.parseInt(feature.getStringProperty("id")) > 0) {
                    poiOnMapDidSelect(Integer.parseInt(feature.getStringProperty("id")));
                    return;
                }
            }
        }

        //EVENTS
        if (sharedPreferences.getBoolean("showEventsLayer", true)) {
            List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, "events");
            // Several overlapping events under the tap open a chooser instead of picking one
            // arbitrarily.
            if (features.size() > 1) {
                ArrayList<String> s = new ArrayList<>();
                for (Feature feature : features) {
                    s.add(feature.getStringProperty("id"));
                }
                openMenuEvents(s);
                return;
            }
            if (features.size() == 1) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    eventOnMapDidSelect(Integer.parseInt(feature.getStringProperty("id")));
                    return;
                }
            }

        }

        //USERS
        if (sharedPreferences.getBoolean("showUsersLayer", true)) {
            // With no boat types there are no user layers to query, so the users check is skipped.
            if (!boatTypesIds.isEmpty()) {
                ArrayList<String> usersList = new ArrayList();
                for (int i : boatTypesIds) {
                    usersList.add("users-" + i);
                }

                List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, usersList.toArray(new String[boatTypesIds.size()]));
                if (features.size() > 0) {
                    Feature feature = features.get(0);
                    if (feature.hasProperty("id")) {
                        userOnMapDidSelect(feature);
                        return;
                    }
                }
            }
        }

        //EMERGENCY
        List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, "emergencyCalls");
        if (features.size() > 0) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                userOnMapDidSelect(feature);
                return;
            }
        }

        //REGATTAS
        features = mapboxMap.queryRenderedFeatures(rectF, "regattas");
        if (features.size() > 0) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                regattaOnMapDidSelect(feature);
                return;
            }
        }

        //USER DRIVEN
        if (sharedPreferences.getBoolean("showUserDrivenDataLayer", true)) {
            features = mapboxMap.queryRenderedFeatures(rectF, "user-notes");
            if (features.size() > 0) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    userNoteOnMapDidSelect(feature);
                    return;
                }
            }
            features = mapboxMap.queryRenderedFeatures(rectF, "user-reports");
            if (features.size() > 0) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    userReportOnMapDidSelect(feature);
                    return;
                }
            }
        }

        if (sharedPreferences.getBoolean("showUsersDangerAreasLayer", true)) {
            features = mapboxMap.queryRenderedFeatures(rectF, "user-danger-areas");
            if (features.size() > 0) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    userDangerAreaOnMapDidSelect(feature);
                    return;
                }
            }
        }

        //HOME
        features = mapboxMap.queryRenderedFeatures(rectF, "homeLocation");
        if (features.size() > 0) {
            // open bottom sheet
            MapHomeBottomSheetDialogFragment fragment = new MapHomeBottomSheetDialogFragment();
            if (getActivity() != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "HomeBottomSheetDialogFragment");
            }
            return;
        }

        //TRACE
        features = mapboxMap.queryRenderedFeatures(rectF, "traceLocation");
        if (features.size() > 0) {
            traceAction();
            return;
        }

        //SIGNS
        String[] layerIdsSciagacz = {"sign-1", "sign-2", "sign-3", "sign-4", "sign-5", "sign-6", "sign-7", "sign-8", "sign-9", "sign-10", "sign-11", "sign-12", "sign-13", "sign-14",};
        features = mapboxMap.queryRenderedFeatures(rectF, layerIdsSciagacz);
        if (features.size() > 0) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                signsOnMapDidSelect(Integer.parseInt(feature.getStringProperty("id")), Integer.parseInt(feature.getStringProperty("type")));
                return;
            }
        }

        //SIGN AREAS
        String[] lines = new String[signsAreasIds.size()];
        for (int i = 0; i < signsAreasIds.size(); i++) {
            lines[i] = "signsAreasMarkers-" + signsAreasIds.get(i);
        }
        features = mapboxMap.queryRenderedFeatures(rectF, lines);
        if (!features.isEmpty()) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                signsAreasOnMapDidSelect(feature);
                return;
            }
        }


        tapMapAction(point);


    }


    /**
     * The style is reloaded only when the resolved mode differs from the stored "mapStyle". This
     * avoids a needless reload that would wipe and redraw every layer.
     */
    public void changeMapStyle() {
        int mapStyleMode, stylePrefs;

        mapStyleMode = sharedPreferences.getInt("mapStyleMode", 1);
        stylePrefs = sharedPreferences.getInt("mapStyle", 1);

        // Mode 0 means automatic: the current time picks mode 1 or 2 through Pop.checkTimeInRange.
        if (mapStyleMode == 0) {
            mapStyleMode = Pop.checkTimeInRange(Pop.actualTimeToSeconds());
        }

        if (mapStyleMode == 1) {
            if (stylePrefs != 1) {
                // The new style is stored before it loads, so a repeated call with the same mode
                // will not reload again.
                sharedPreferences.edit().putInt("mapStyle", 1).apply();

                mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.sailcharts.example/styles/osm-bright/style.json"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Setting a style drops all runtime sources and layers, so every data
                        // layer is added again once the new style is ready.
                        loadToMap();
                        loadDangerArea();
                        loadMeToMap(location);
                        loadPredictionToMap();
                        loadPoiToMap();
                        loadEventsToMap();
                        loadUsersToMap();
                        loadPlacesToMap();
                        loadUserDrivenDataToMap();
                        loadUserDangerAreaDataToMap();
                        loadRegattas();
                    }
                });
            }
        }

        if (mapStyleMode == 2) {
            if (stylePrefs != 2) {
                sharedPreferences.edit().putInt("mapStyle", 2).apply();
                mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.sailcharts.example/styles/dark_custom/style.json"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        loadToMap();
                        loadDangerArea();
                        loadMeToMap(location);
                        loadPredictionToMap();
                        loadPoiToMap();
                        loadEventsToMap();
                        loadUsersToMap();
                        loadPlacesToMap();
                        loadUserDrivenDataToMap();
                        loadUserDangerAreaDataToMap();
                        loadRegattas();
                    }
                });
            }
        }

    }

    /**
     * Resolves the style URL for the first map load and stores the chosen style number, so a later
     * changeMapStyle call sees it as already applied. Any unknown mode falls back to the bright
     * style.
     */
    public String getStartMapStyleUrl() {
        int mapStyleMode, style;
        String url = "";

        mapStyleMode = sharedPreferences.getInt("mapStyleMode", 1);
        style = sharedPreferences.getInt("mapStyle", 1);

        if (mapStyleMode == 0) {
            mapStyleMode = Pop.checkTimeInRange(Pop.actualTimeToSeconds());
        }

        switch (mapStyleMode) {
            case 1:
                url = "https://maps.sailcharts.example/styles/osm-bright/style.json";
                sharedPreferences.edit().putInt("mapStyle", 1).apply();
                break;
            case 2:
                url = "https://maps.sailcharts.example/styles/dark_custom/style.json";
                sharedPreferences.edit().putInt("mapStyle", 2).apply();
                break;
            default:
                url = "https://maps.sailcharts.example/styles/osm-bright/style.json";
                sharedPreferences.edit().putInt("mapStyle", 1).apply();
        }
        return url;
    }


    /**
     * Adds the orthophoto raster source and layer once. If the style is not loaded yet, it retries
     * every second until it is.
     */
    public void addSatelliteSourceAndLayer() {
        TileSet tileSet;
        RasterSource rasterSource;

        if (mapboxMap.getStyle() == null) {
            // style not ready yet, retry in a second
            Timer timer = new Timer();
            TimerTask ttt = new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // The timer fires on a background thread, and map style changes must run
                        // on the UI thread. If the fragment is detached, the retry chain stops.
                        getActivity().runOnUiThread(() -> addSatelliteSourceAndLayer());
                    }

                }
            };
            timer.schedule(ttt, 1000);
            return;
        }


        tileSet = new TileSet("2", "https://mapy.geoportal.gov.pl/wss/service/PZGIK/ORTO/WMTS/StandardResolution?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTOFOTOMAPA&STYLE=default&TILEMATRIXSET=EPSG:3857&TILEMATRIX=EPSG:3857:{z}&TILEROW={y}&TILECOL={x}&FORMAT=image/jpeg");
        // The tile size is 256 pixels, matching the standard tile grid that the URL requests.
        rasterSource = new RasterSource("ortoSource", tileSet, 256);

            // The source is added only when absent, so repeated calls do not try to add a
            // duplicate id.
            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("ortoSource") == null) {
                mapboxMap.getStyle().addSource(rasterSource);

                if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("ortoLayer") == null) {
                    RasterLayer rasterLayer = new RasterLayer("ortoLayer", "ortoSource");
                    // The layer is always created but stays hidden unless orthophoto mode is on,
                    // so toggling it later only needs a visibility change.
                    if (!Sailing.getInstance().isOrto)
                        rasterLayer.setProperties(PropertyFactory.visibility(Property.NONE));
                    // Placing the layer below "water" keeps water and the layers above it drawn
                    // over the imagery. This requires the style to contain a layer with that id.
                    mapboxMap.getStyle().addLayerBelow(rasterLayer, "water");
                }
            }

    }

    public void showUnreadCount() {
        // The badge is visible when the sum of unread messages and notices is positive.
        if (Sailing.getInstance().unreadMessages + Sailing.getInstance().getNoticesCount() > 0) {
            badgeConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            badgeConstraintLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onLoadToMapEvent(LoadToMapEvent c) {
        // Unknown keys are ignored, so an event with an unlisted "what" changes nothing.
        switch (c.what) {
            case "waterObjects":
                loadToMap();
                break;
            case "satellite":
                loadSatelliteToMap();
                break;
            case "events":
                loadEventsToMap();
                break;
            case "usersDangerAreas":
                loadUserDangerAreaDataToMap();
                break;
            case "users":
                loadUsersToMap();
                break;
            case "poi":
                loadPoiToMap();
                break;
            case "bats":
                loadContoursToMap();
                break;
            case "userDrivenData":
                loadUserDrivenDataToMap();
                break;
        }
    }

    @Subscribe
    public void onClearMapEvent(ClearMapEvent c) {
        // An empty mode means there is nothing to clear.
        if (!c.mode.equals(""))
            clearMap(c.mode);
    }

    @Subscribe
    public void onLoadRouteEvent(LoadRouteEvent c) {
        loadRoute();
    }

    @Subscribe
    public void onLoadUsersToMapEvent(LoadUsersToMapEvent c) {
        loadUsersToMap();
    }

    @Subscribe
    public void onWeatherEvent(WeatherEvent c) {
        loadWeatherToMap();
    }

    @Subscribe
    public void onUpdateLangCallback(UpdateLangCallback c) {
        // The texts are reset after a language change, and weather descriptions are asked to
        // refresh through the bus.
        noWeatherTextView.setText(getString(R.string.map_weather_no_data_2));
        setPointTextView.setText(getString(R.string.map_sailing_set));
        EventBus.getDefault().post(new SetWeatherDescriptionsCallback());
    }

    @Subscribe
    public void onLoadRegattasEvent(LoadRegattasEvent c) {
        loadRegattas();
    }

    @Subscribe
    public void onLocationPickerCallbackEvent(LocationPickerCallbackEvent c) {
        // mode follows prepareTrace: only 2 (home) has an effect.
        prepareTrace(c.mode, c.lon, c.lat);
    }

}
