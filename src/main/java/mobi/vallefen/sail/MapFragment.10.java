package mobi.vallefen.sail;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.turf.TurfTransformation;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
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
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.EndTraceCallback;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.ShowProDialogCallback;
import mobi.vallefen.callbacks.UserDangerAreaVoteCallback;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.helpers.WaterObjectsAsyncData;
import mobi.vallefen.models.objects.AreaSign;
import mobi.vallefen.models.objects.DangerArea;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Sign;
import mobi.vallefen.models.objects.UserDangerArea;
import mobi.vallefen.models.objects.WaterObject;
import mobi.vallefen.models.realmObjects.RMAreaSign;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMEvent;
import mobi.vallefen.models.realmObjects.RMPoi;
import mobi.vallefen.models.realmObjects.RMSign;
import mobi.vallefen.models.realmObjects.RMSignExtension;
import mobi.vallefen.models.realmObjects.RMWaterObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.Property.VISIBLE;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

@SuppressWarnings({"MissingPermission", "unused"})
public class MapFragment extends Fragment {
    public MapboxMap mapboxMap;
    public static SharedPreferences sharedPreferences;
    public boolean fixToLocation = false;
    public Date mapChangedDate;
    int activeDialogPoiId = 0;
    public ImageButton targetActionButton;

    public Location location;
    // Bounding box in integer units for the water object query in loadToMap. A water object is
    // kept only when its whole box lies inside these limits.
    public int WJMmaxLongitude = 22216535;
    public int WJMmaxLatitude = 54228287;
    public int WJMminLongitude = 21434787;
    public int WJMminLatitude = 53524385;

    // Reads water objects inside the bounding box, all danger areas, all point signs and the area
    // signs valid now. Records without geometry are dropped, and the copies are handed to
    // WaterObjectsAsync. A list is attached to data only when it is non-empty, so an empty
    // category leaves that field unset. The realm opened here is never closed.
    public void loadToMap() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMWaterObject> realmWaterObjects = realm.where(RMWaterObject.class)
                .lessThanOrEqualTo("maxLatitude", WJMmaxLatitude)
                .greaterThanOrEqualTo("minLongitude", WJMminLongitude)
                .greaterThanOrEqualTo("minLatitude", WJMminLatitude)
                .lessThanOrEqualTo("maxLongitude", WJMmaxLongitude)
                .findAll();
        RealmResults<RMDangerArea> rmDangerAreas = realm.where(RMDangerArea.class).findAll();
        RealmResults<RMSign> rmSigns = realm.where(RMSign.class).findAll();
        Date now = new Date();
        // An area sign is valid now when its start is null or not after now, and its end is null
        // or not before now. A null bound counts as open-ended.
        RealmResults<RMAreaSign> rmSignsAreas = realm.where(RMAreaSign.class)
                .beginGroup()
                .lessThanOrEqualTo("start", now).or().isNull("start")
                .endGroup()
                .beginGroup()
                .greaterThanOrEqualTo("end", now).or().isNull("end")
                .endGroup()
                .findAll();


        List<WaterObject> waterObjects = new ArrayList<>();
        ArrayList<DangerArea> dangerAreas = new ArrayList<>();
        ArrayList<Sign> signs = new ArrayList<>();
        ArrayList<AreaSign> signsAreas = new ArrayList<>();

        WaterObjectsAsyncData data = new WaterObjectsAsyncData();

        for (RMWaterObject waterObject : realmWaterObjects) {
            if (waterObject.realmGet$area() != null) {
                WaterObject addWaterObject = new WaterObject(waterObject, true);
                waterObjects.add(addWaterObject);
            }
        }

        for (RMDangerArea rmDangerArea : rmDangerAreas) {
            if (rmDangerArea.realmGet$area() != null) {
                DangerArea dangerArea = new DangerArea(rmDangerArea);
                dangerAreas.add(dangerArea);
            }
        }

        if (dangerAreas.size() > 0) {
            data.dangerAreas = dangerAreas;
        }

        for (RMSign rmSign : rmSigns) {
            if (rmSign.realmGet$point() != null) {
                Sign sign = new Sign(rmSign);
                signs.add(sign);
            }
        }

        if (signs.size() > 0) {
            data.signs = signs;
        }

        for (RMAreaSign rmSign : rmSignsAreas) {
            if (rmSign.realmGet$area() != null) {
                AreaSign sign = new AreaSign(rmSign);
                signsAreas.add(sign);
            }
        }

        if (signsAreas.size() > 0) {
            data.signsAreas = signsAreas;
        }

        // Plain copies are passed on rather than Realm-managed objects, which are bound to this
        // thread.
        new MapFragment.WaterObjectsAsync(mapboxMap, true).execute(data);
    }

    // Toggles the satellite raster layer. The isOrto flag changes only when the style and the
    // "ortoLayer" layer both exist, so a missing layer leaves flag and map unchanged.
    public void loadSatelliteToMap() {
        if (!Sailing.getInstance().isOrto) {
            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("ortoLayer") != null) {
                Sailing.getInstance().isOrto = true;
                //noinspection ConstantConditions
                ((RasterLayer) mapboxMap.getStyle().getLayer("ortoLayer")).setProperties(visibility(VISIBLE));
            }
        } else {
            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("ortoLayer") != null) {
                Sailing.getInstance().isOrto = false;
                //noinspection ConstantConditions
                ((RasterLayer) mapboxMap.getStyle().getLayer("ortoLayer")).setProperties(visibility(Property.NONE));
            }
        }
    }

    // Shows or hides the map layers whose ids start with MAP_LAYER_PREFIX. All are hidden when the
    // setting is off or no token is stored. All are shown for pro users. Otherwise only purchased
    // regions are shown, or all are hidden when nothing is purchased. Only the pro and purchased
    // branches make layers visible.
    public void loadContoursToMap() {
        // Style not ready yet: retry shortly on the UI thread
        if (mapboxMap.getStyle() == null) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> loadContoursToMap());
                    }
                }
            }, 1000);
            return;
        }

        List<Layer> layers = mapboxMap.getStyle().getLayers();

        // A style with no layers yet has not finished loading; retry after 1.5 s. The Handler is
        // bound to the calling thread, so it relies on a looper being present.
        if (layers.size() == 0) {
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadContoursToMap();
                }
            }, 1500);
            return;
        }

        if (getActivity() == null) {
            return;
        }

        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        boolean showContours = sharedPreferences.getBoolean("showMapsLayers", true);

        if (showContours) {
            String token = sharedPreferences.getString("token", "");

            if (token.equals("")) {
                if (layers.size() > 0) {
                    for (Layer layer : layers) {
                        if (layer != null) {
                            String layerId = layer.getId();

                            // Ids of 10 characters or fewer are skipped, so an id equal to the
                            // bare prefix is never matched. The prefix check assumes
                            // MAP_LAYER_PREFIX is exactly 10 characters.
                            if (layerId != null && layerId.length() > 10) {
                                String prefix = layerId.substring(0, 10);

                                if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                    layer.setProperties(visibility(Property.NONE));
                                }
                            }
                        }
                    }
                }
            } else {
                if (layers.size() > 0) {
                    RequestParams params = new RequestParams();
                    Map<Integer, Boolean> purchased = new HashMap<>();
                    List<String> dialogRegions = new ArrayList<>();
                    Map<Integer, String> mapsRegionNames = new HashMap<>();

                    if (Sailing.getInstance().isPro) {
                        for (Layer layer : layers) {
                            if (layer != null) {
                                String layerId = layer.getId();

                                if (layerId != null && layerId.length() > 10) {
                                    String prefix = layerId.substring(0, 10);

                                    if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                        layer.setProperties(visibility(VISIBLE));
                                    }
                                }
                            }
                        }
                    } else {
                        if (Sailing.getInstance().purchasedMapsNames != null && !Sailing.getInstance().purchasedMapsNames.isEmpty()) {
                            for (Map.Entry<Integer, String> index : Sailing.getInstance().purchasedMapsNames.entrySet()) {
                                String regionName = index.getValue();
                                // The first letter is upper-cased to match the layer id form, for
                                // example "mazury" becomes "Mazury". An empty region name throws
                                // here.
                                String regionNameCapitalized = regionName.substring(0, 1).toUpperCase() + regionName.substring(1);

                                for (Layer layer : layers) {
                                    if (layer != null) {
                                        String layerId = layer.getId();

                                        // This is a substring match on prefix + "_" + name, so one
                                        // region name that starts another can show both regions'
                                        // layers. Layers of unpurchased regions are not hidden in
                                        // this branch.
                                        if (layerId != null && layerId.contains(MainActivity.MAP_LAYER_PREFIX + "_" + regionNameCapitalized)) {
                                            layer.setProperties(visibility(VISIBLE));
                                        }
                                    }
                                }
                            }
                        } else {
                            for (Layer layer : layers) {
                                if (layer != null) {
                                    String layerId = layer.getId();

                                    if (layerId != null && layerId.length() > 10) {
                                        String prefix = layerId.substring(0, 10);

                                        if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                            layer.setProperties(visibility(Property.NONE));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (layers.size() > 0) {
                for (Layer layer : layers) {
                    if (layer != null) {
                        String layerId = layer.getId();

                        if (layerId != null && layerId.length() > 10) {
                            String prefix = layerId.substring(0, 10);

                            if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                layer.setProperties(visibility(Property.NONE));
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves mapChangedDate 5 minutes into the past before toggling.
    public void fixToLocationToggleAction() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -5);
        mapChangedDate = calendar.getTime();

        if (fixToLocation) {
            fixToLocationDisable();
        } else {
            fixToLocationEnable();
        }
    }

    public void fixToLocationEnable() {
        fixToLocation = true;
        targetActionButton.setBackgroundResource(R.drawable.style_fab_active);

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            if (Sailing.getInstance().currentLocation != null) {
                // Recentres on the current location, keeping zoom and bearing and tilting to 50
                // degrees. Without a location only the tilt animates.
                CameraPosition position = new CameraPosition.Builder()
                        .zoom(mapboxMap.getCameraPosition().zoom)
                        .tilt(50)
                        .bearing(mapboxMap.getCameraPosition().bearing)
                        .target(new LatLng(Sailing.getInstance().currentLocation))
                        .build();

                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
            } else {
                mapboxMap.animateCamera(CameraUpdateFactory.tiltTo(50), 500);
            }
        }
    }

    public void fixToLocationDisable() {
        fixToLocation = false;
        targetActionButton.setBackgroundResource(R.drawable.style_fab);

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            if (Sailing.getInstance().currentLocation != null) {
                // Same as enabling, but flattens the tilt back to 0.
                CameraPosition position = new CameraPosition.Builder()
                        .zoom(mapboxMap.getCameraPosition().zoom)
                        .tilt(0)
                        .bearing(mapboxMap.getCameraPosition().bearing)
                        .target(new LatLng(Sailing.getInstance().currentLocation))
                        .build();

                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
            } else {
                mapboxMap.animateCamera(CameraUpdateFactory.tiltTo(0), 500);
            }
        }
    }

    public void eventOnMapDidSelect(int id) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<RMEvent> events = realm.where(RMEvent.class).equalTo("id", id).findAll();
        // The realm is closed before events are read, as in poiOnMapDidSelect.
        realm.close();

        if (events.size() > 0) {
            RMEvent event = events.get(0);
            Event e = new Event(event);
            Analytics.sendStat("event", e.id, "map", null);

            if (getActivity() != null) {
                if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", e.id);
                    bundle.putInt("from", 1);
                    bundle.putString("type", "eventDetails");

                    ChooseBottomSheetDialogFragment addRegionFragment = new ChooseBottomSheetDialogFragment(bundle);
                    addRegionFragment.show(getActivity().getSupportFragmentManager(), "menu");
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowProDialogCallback(ShowProDialogCallback event) {
        showProDialog();
    }

    public void showProDialog() {
        if (getActivity() != null) {
            // The guard checks the "menu" tag, but this dialog is shown under "ProFragment", so it
            // never blocks a second pro dialog.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "pro");

                MenuBottomSheetDialogFragment fragment = new MenuBottomSheetDialogFragment(bundle);
                fragment.show(getActivity().getSupportFragmentManager(), "ProFragment");
            }
        }
    }

    public void showStopDialog() {
        if (getActivity() != null) {
            ConfirmBottomSheetDialogFragment addRegionFragment =
                    new ConfirmBottomSheetDialogFragment(getString(R.string.map_dialog_stop_info), 0, "", 11);
            addRegionFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEndTraceCallback(EndTraceCallback event) {
        stopAction();
    }

    public void userNoteOnMapDidSelect(Feature feature) {
        // 12 is the fallback zoom when the map or style is not ready.
        double zoom = 12;

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            zoom = mapboxMap.getCameraPosition().zoom;
        }

        MapNoteBottomSheetDialogFragment f = new MapNoteBottomSheetDialogFragment(feature, zoom);
        if (getActivity() != null) {
            f.show(getActivity().getSupportFragmentManager(), "MapNoteBottomSheetDialogFragment");
        }
    }

    public void userReportOnMapDidSelect(Feature feature) {
        double zoom = 12;

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            zoom = mapboxMap.getCameraPosition().zoom;
        }

        MapReportBottomSheetDialogFragment f = new MapReportBottomSheetDialogFragment(feature, zoom);

        if (getActivity() != null) {
            f.show(getActivity().getSupportFragmentManager(), "MapReportBottomSheetDialogFragment");
        }
    }

    public void userDangerAreaOnMapDidSelect(Feature feature) {
        double zoom = 12;

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            zoom = mapboxMap.getCameraPosition().zoom;
        }

        MapDangerAreaBottomSheetDialogFragment f = new MapDangerAreaBottomSheetDialogFragment(feature, zoom);
        if (getActivity() != null) {
            f.show(getActivity().getSupportFragmentManager(), "MapDangerAreaBottomSheetDialogFragment");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserDangerAreaVoteCallback(UserDangerAreaVoteCallback event) {
        userDangerAreaVote(event.id, event.vote);
    }

    public void userDangerAreaVote(int id, int vote) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("vote", vote);

        // onStart shows the loader, and both success and failure hide it. A non-200 success hides
        // it silently without an alert.
        RestClient.post("area_vote", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);

                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            if (getActivity() != null) {
                                // The cached user danger areas are cleared before parsing. If the
                                // response holds no areas, or parsing fails partway, the list
                                // stays empty or partly filled.
                                Sailing.getInstance().userDangerAreas.clear();

                                if (vote == 1) {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.danger_confirmed), 0);
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.danger_rejected), 0);
                                    }
                                }

                                Gson gson = new Gson();

                                // org.json returns the literal text "null" for a JSON null, so
                                // both null and an empty array skip the rebuild, and no map reload
                                // event is posted.
                                if (response.has("areas")
                                        && !response.getString("areas").equals("null") && !response.getString("areas").equals("[]")) {
                                    JSONArray areas = response.getJSONArray("areas");

                                    for (int i = 0; i < areas.length(); i++) {
                                        JSONObject obj = areas.getJSONObject(i);

                                        UserDangerArea userDangerArea = gson.fromJson(String.valueOf(obj), UserDangerArea.class);

                                        if (userDangerArea.latitude != null && userDangerArea.longitude != null) {
                                            GeometryFactory gf = new GeometryFactory();
                                            // JTS coordinates take longitude first, then latitude.
                                            userDangerArea.location = gf.createPoint(new Coordinate(userDangerArea.longitude, userDangerArea.latitude));

                                            Point center = Point.fromLngLat(userDangerArea.longitude, userDangerArea.latitude);
                                            // The radius value is divided by 10 before use as
                                            // meters, so radius 500 gives a 50 m circle drawn with
                                            // 50 steps.
                                            userDangerArea.circleMapBox = TurfTransformation.circle(center, userDangerArea.radius / 10.0, 50, "meters");
                                            userDangerArea.circle = Pop.mapBoxPolygonToJTSPolygon(userDangerArea.circleMapBox);
                                        }

                                        if (obj.has("addDate")) {
                                            String addDateString = obj.getString("addDate");

                                            if (!addDateString.equals("null")) {
                                                // The literal "null" string marks a missing date. A
                                                // malformed date throws ParseException, and the
                                                // alert is shown after the areas added so far.
                                                userDangerArea.addDate = Names.SIMPLE_DATE_TIME_FORMAT.parse(addDateString);
                                            }
                                        }

                                        Sailing.getInstance().userDangerAreas.add(userDangerArea);
                                    }

                                    EventBus.getDefault().post(new LoadToMapEvent("usersDangerAreas"));
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();

                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);

                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onStart() {
                toggleLoader(true);
            }
        });
    }

    public void userOnMapDidSelect(Feature feature) {
        if (feature != null) {
            UserBottomSheetDialogFragment f = new UserBottomSheetDialogFragment(feature);
            if (getActivity() != null) {
                f.show(getActivity().getSupportFragmentManager(), "UserBottomSheetDialogFragment");
            }
        }
    }

    public void poiOnMapDidSelect(int id) {
        // Recorded before the lookup, so it holds even when no POI with this id exists.
        activeDialogPoiId = id;
        Realm realm = Realm.getDefaultInstance();

        RealmResults<RMPoi> pois = realm.where(RMPoi.class).equalTo("id", id).findAll();
        // The realm is closed before the query results are used; pois.get(0) and the Poi copy are
        // read afterwards.
        realm.close();

        if (pois.size() > 0) {
            RMPoi poi = pois.get(0);
            Poi p = new Poi(poi);
            Analytics.sendStat("poi", p.id, "map", p.premium() ? "premium" : null);

            if (getActivity() != null) {
                // A dialog already shown under the "menu" tag blocks a second one, so quick
                // repeated taps open only one.
                if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", poi.realmGet$id());
                    bundle.putInt("from", 1);
                    bundle.putString("type", "poiDetails");

                    ChooseBottomSheetDialogFragment addRegionFragment = new ChooseBottomSheetDialogFragment(bundle);
                    addRegionFragment.show(getActivity().getSupportFragmentManager(), "menu");
                }
            }
        }
    }

    public void signsOnMapDidSelect(int id, int type) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMSignExtension> rmsignExtensions;

        // Type 12 is looked up by the sign's own id; every other type takes the first extension
        // that shares the type.
        if (type == 12) {
            rmsignExtensions = realm.where(RMSignExtension.class).equalTo("id", id).findAll();
        } else {
            rmsignExtensions = realm.where(RMSignExtension.class).equalTo("type", type).findAll();
        }

        RMSignExtension rmSignExtension = null;

        if (rmsignExtensions.size() > 0) {
            rmSignExtension = rmsignExtensions.get(0);
        } else {
            // Fallback lookup by type alone. If no extension of this type exists, get(0) on the
            // empty results throws instead of returning null.
            rmSignExtension = realm.where(RMSignExtension.class).equalTo("type", type).findAll().get(0);
        }

        // Fields of rmSignExtension are read after this close, so those reads rely on the managed
        // object still being usable.
        realm.close();

        if (rmSignExtension != null) {
            if (rmSignExtension.realmGet$desc() != null) {
                if (getActivity() != null) {
                    AppMessage.displayMapSignDialog(getActivity().getSupportFragmentManager(), rmSignExtension.realmGet$title(), rmSignExtension.realmGet$desc());
                }
            }
        }
    }

    public void signsAreasOnMapDidSelect(Feature feature) {
        Realm realm = Realm.getDefaultInstance();

        RMAreaSign rmAreaSign = null;
        RealmResults<RMAreaSign> rmAreaSigns = realm.where(RMAreaSign.class).equalTo("id", Integer.parseInt(feature.getStringProperty("id"))).findAll();

        if (!rmAreaSigns.isEmpty()) {
            rmAreaSign = rmAreaSigns.get(0);
        }

        realm.close();

        if (rmAreaSign != null) {
            AreaSign as = new AreaSign(rmAreaSign);
            if (getActivity() != null) {
                String title = MainActivity.signAreasTitles.get(as.type);
                // Without a stored "lang" preference the language counts as "pl". This uses the
                // static preferences set in loadContoursToMap, so it depends on that method having
                // run first.
                String lang = sharedPreferences.contains("lang") ? sharedPreferences.getString("lang", "pl") : "pl";

                // Full descriptions are shown only for Polish, or for area type 5 in any language;
                // other languages get the title with an empty body.
                if (lang.equals("pl") || as.type == 5) {
                    AppMessage.displayMapSignDialog(getActivity().getSupportFragmentManager(), title, as.description);
                } else {
                    AppMessage.displayMapSignDialog(getActivity().getSupportFragmentManager(), title, "");
                }
            }
        }
    }
}
