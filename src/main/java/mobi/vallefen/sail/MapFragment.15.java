package mobi.vallefen.sail;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.callbacks.PoiPremiumAnimationEvent;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.models.objects.UsersFilters;

import org.greenrobot.eventbus.EventBus;

public class MapFragment extends Fragment {
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();
    public static Map<Integer, Bitmap> poiMarkerBitmap = new HashMap<>(); //cache
    public static Bitmap favBitmap;
    public static Bitmap poiClusterBitmap;
    public static List<Feature> list;
    public Location location;

    static class UsersAsync extends AsyncTask<ArrayList<User>, Void, Map<User, Feature>> {
        Map<User, Feature> data = new HashMap<>();
        Map<User, Feature> dataTrace = new HashMap<>();
        Map<User, Feature> dataEmergency = new HashMap<>();
        Map<User, Feature> dataEmergencyTrail = new HashMap<>();
        MapboxMap mc;
        boolean show;

        UsersAsync(MapboxMap mapboxMap, boolean show) {
            this.mc = mapboxMap;
            this.show = show;
        }

        @Override   //watki w tle
        @SafeVarargs
        protected final Map<User, Feature> doInBackground(ArrayList<User>... arrayLists) {
            try {
                // An empty or failing input list yields an empty map, never null. An exception
                // midway returns the users processed so far, and the exception is only printed.
                if (arrayLists[0].size() > 0) {
                    for (User user : arrayLists[0]) {

                        // Users without a location are always skipped, whatever the filters say.
                        if (user.location != null) {
                            boolean ignore = false;

                            // The filters below apply only when showOnMap is set. Otherwise every
                            // located user is drawn. Each filter runs only if the ones before it
                            // kept the user.
                            if (UsersFilters.getInstance().showOnMap) {
                                //show favourites only
                                if (UsersFilters.getInstance().group == 1 && !user.fav) ignore = true;

                                //don't show on map if filtered out
                                if (!ignore) {
                                    // A type of 0 or less means any boat type. type is compared
                                    // with equals against idBoatType, so both sides are boxed
                                    // numbers.
                                    if (UsersFilters.getInstance().type > 0 && !UsersFilters.getInstance().type.equals(user.idBoatType))
                                        ignore = true;
                                }

                                //don't show on map if filtered out (distance)
                                if (!ignore) {
                                    // The distance filter is skipped while there is no own
                                    // position yet, so at that point every user passes.
                                    if (UsersFilters.getInstance().distance > 0 && Sailing.getInstance().currentLocation != null) {
                                        Location userLocation = new Location("");
                                        // The geometry stores longitude as X and latitude as Y.
                                        // The same order is used for every Point built below.
                                        userLocation.setLatitude(user.location.getY());
                                        userLocation.setLongitude(user.location.getX());
                                        double distanceInMeters = userLocation.distanceTo(Sailing.getInstance().currentLocation);
                                        // The filter distance is in kilometres and distanceTo
                                        // returns metres. For example, a filter of 5 keeps users
                                        // up to 5000 m away.
                                        if (distanceInMeters > (UsersFilters.getInstance().distance * 1000))
                                            ignore = true;
                                    }
                                }

                                //don't show on map if filtered out (name)
                                if (!ignore) {
                                    // An empty search text disables name matching. Otherwise the
                                    // text must occur, case-insensitively, in either the user name
                                    // or the boat name.
                                    if (!UsersFilters.getInstance().searchText.equals(""))
                                        if (!user.name.toLowerCase().contains(UsersFilters.getInstance().searchText.toLowerCase()) && !user.boatName.toLowerCase().contains(UsersFilters.getInstance().searchText.toLowerCase()))
                                            ignore = true;
                                }

                                //don't show on map if filtered out (waterObject)
                                if (!ignore) {
                                    // A waterObject of 0 or less means any water object.
                                    if (UsersFilters.getInstance().waterObject > 0 && user.idWaterObject != UsersFilters.getInstance().waterObject)
                                        ignore = true;
                                }
                            }

                            if (!ignore) {
                                // Mapbox points take longitude first, so x goes before y.
                                Point point = Point.fromLngLat(user.location.getCoordinate().x, user.location.getCoordinate().y);

                                Feature feature = Feature.fromGeometry(point);
                                feature.addStringProperty("id", Integer.toString(user.id));

                                // Users in a regatta are styled with boat type "6" regardless of
                                // their real idBoatType. The trace at 136 still uses the real
                                // type.
                                if (user.inRegatta) {
                                    feature.addStringProperty("idBoatType", "6");
                                } else {
                                    feature.addStringProperty("idBoatType", Integer.toString(user.idBoatType));
                                }
                                feature.addStringProperty("name", user.name);
                                feature.addStringProperty("boatName", user.boatName);
                                feature.addStringProperty("distance", String.valueOf(user.distance));
                                feature.addStringProperty("speed", String.valueOf(user.speed));
                                feature.addStringProperty("fav", String.valueOf(user.fav));
                                feature.addStringProperty("waterObject", user.waterObject);
                                feature.addStringProperty("idWaterObject", Integer.toString(user.idWaterObject));
                                feature.addStringProperty("latitude", String.valueOf(user.location.getY()));
                                feature.addStringProperty("longitude", String.valueOf(user.location.getX()));
                                feature.addStringProperty("isPhoto", Boolean.toString(user.photo));
                                feature.addStringProperty("isPro", Boolean.toString(user.pro));
                                feature.addStringProperty("inRegatta", Boolean.toString(user.inRegatta));
                                // inEmergency is a number, not a string, unlike the other flags,
                                // so style expressions can compare it numerically.
                                feature.addNumberProperty("inEmergency", user.inEmergency ? 1 : 0);
                                // emergencyTime is omitted when absent, so layers reading it must
                                // cope with a missing property.
                                if (user.emergencyTime != null)
                                    feature.addStringProperty("emergencyTime", String.valueOf(user.emergencyTime.getTime()));
                                data.put(user, feature);

                                // The trace keeps the point order of the source geometry, so the
                                // line follows the recorded path.
                                if (user.trace != null) {
                                    List<Point> points = new ArrayList<>();
                                    for (int i = 0; i < user.trace.getNumPoints(); i++) {
                                        points.add(Point.fromLngLat(user.trace.getPointN(i).getX(), user.trace.getPointN(i).getY()));
                                    }
                                    Feature p2 = Feature.fromGeometry(LineString.fromLngLats(points));
                                    p2.addStringProperty("idBoatType", Integer.toString(user.idBoatType));
                                    dataTrace.put(user, p2);
                                }

                                // Emergency features are built only when mopr is above 0 and the
                                // user has an emergency location. Its latitude and longitude
                                // properties still come from user.location, not from the emergency
                                // point.
                                if (Sailing.getInstance().mopr > 0 && user.emergencyLocation != null) {
                                    Point pointEm = Point.fromLngLat(user.emergencyLocation.getCoordinate().x, user.emergencyLocation.getCoordinate().y);

                                    Feature featureEm = Feature.fromGeometry(pointEm);
                                    featureEm.addStringProperty("id", Integer.toString(user.id));
                                    if (user.inRegatta) {
                                        featureEm.addStringProperty("idBoatType", "6");
                                    } else {
                                        featureEm.addStringProperty("idBoatType", Integer.toString(user.idBoatType));
                                    }
                                    featureEm.addStringProperty("name", user.name);
                                    featureEm.addStringProperty("boatName", user.boatName);
                                    featureEm.addStringProperty("distance", String.valueOf(user.distance));
                                    featureEm.addStringProperty("speed", String.valueOf(user.speed));
                                    featureEm.addStringProperty("fav", String.valueOf(user.fav));
                                    featureEm.addStringProperty("waterObject", user.waterObject);
                                    featureEm.addStringProperty("idWaterObject", Integer.toString(user.idWaterObject));
                                    featureEm.addStringProperty("latitude", String.valueOf(user.location.getY()));
                                    featureEm.addStringProperty("longitude", String.valueOf(user.location.getX()));
                                    featureEm.addStringProperty("isPhoto", Boolean.toString(user.photo));
                                    featureEm.addStringProperty("isPro", Boolean.toString(user.pro));
                                    featureEm.addStringProperty("inRegatta", Boolean.toString(user.inRegatta));
                                    featureEm.addNumberProperty("inEmergency", user.inEmergency ? 1 : 0);
                                    if (user.emergencyTime != null)
                                        featureEm.addStringProperty("emergencyTime", String.valueOf(user.emergencyTime.getTime()));
                                    dataEmergency.put(user, featureEm);


                                    if (user.emergencyTrail != null) {
                                        List<Point> points = new ArrayList<>();
                                        for (int i = 0; i < user.emergencyTrail.getNumPoints(); i++) {
                                            points.add(Point.fromLngLat(user.emergencyTrail.getPointN(i).getX(), user.emergencyTrail.getPointN(i).getY()));
                                        }
                                        Feature p3 = Feature.fromGeometry(LineString.fromLngLats(points));
                                        // The emergency trail carries only the user id, with no
                                        // boat type.
                                        p3.addStringProperty("id", Integer.toString(user.id));
                                        dataEmergencyTrail.put(user, p3);
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the visible-user map is returned. Traces and emergency data stay in this task's
            // fields for the caller to read.
            return data;
        }
    }


    static class PoiAsync extends AsyncTask<ArrayList<Poi>, Void, FeatureCollection> {
        boolean show;
        MapboxMap mapboxMapP;

        @Override
        protected void onPostExecute(FeatureCollection featureCollection) {
            // The clear event is posted on every completion, even when show is false, so hiding
            // POIs goes through this path too.
            EventBus.getDefault().post(new ClearMapEvent("poi"));

            if (show && featureCollection != null && mapboxMapP != null) {
                // Any existing source is removed first so the new data replaces it. The check at
                // 202 then succeeds only if removal worked.
                if (mapboxMapP.getStyle() != null && mapboxMapP.getStyle().getSource("poi_source") != null)
                    mapboxMapP.getStyle().removeSource("poi_source");
                if (mapboxMapP.getStyle() != null && mapboxMapP.getStyle().getSource("poi_source") == null) {

                    // Points merge into clusters up to zoom 12 within a 16 px radius. Each point
                    // contributes 1 to "premium" when its premium is 1, otherwise 0, and clusters
                    // sum these. For example, a cluster of three POIs with two premium gets
                    // premium 2.
                    GeoJsonSource poiSource = new GeoJsonSource("poi_source", featureCollection, new GeoJsonOptions()
                            .withCluster(true)
                            .withClusterMaxZoom(12)
                            .withClusterRadius(16)
                            .withClusterProperty("premium", Expression.sum(Expression.accumulated(), Expression.get("premium")),
                                    Expression.switchCase(Expression.eq(Expression.get("premium"), Expression.literal(1)), Expression.literal(1), Expression.literal(0))
                            )
                    );

                    mapboxMapP.getStyle().addSource(poiSource);

                    Bitmap bitmap;
                    // One symbol layer is built per category. All of them read the shared
                    // poi_source and are told apart by filter.
                    for (Map.Entry<Integer, ?> category : MainActivity.poiCategories.entrySet()) {
                        SymbolLayer unclustered = new SymbolLayer("poi-" + category.getKey(), "poi_source");
                        // Categories without a cached marker fall back to category 1's bitmap. If
                        // neither exists, no image is added and the layer has no icon.
                        bitmap = poiMarkerBitmap.get(1);
                        if (poiMarkerBitmap.containsKey(category.getKey()))
                            bitmap = poiMarkerBitmap.get(category.getKey());

                        // An image is added only once per category name, so repeated runs reuse
                        // the first bitmap registered.
                        if (mapboxMapP != null && mapboxMapP.getStyle() != null && mapboxMapP.getStyle().getImage("poi-" + category.getKey()) == null && bitmap != null)
                            mapboxMapP.getStyle().addImage("poi-" + category.getKey(), bitmap);

                        unclustered.setProperties(
                                PropertyFactory.iconImage("poi-" + category.getKey()),
                                PropertyFactory.iconSize((float) 1),
                                PropertyFactory.iconAllowOverlap(true),
                                PropertyFactory.iconOffset(Expression.literal(new float[]{0f, -14f}))
                        );
                        // The category is compared as a string. This matches only because
                        // doInBackground stores it as a string at 409.
                        unclustered.setFilter(Expression.eq(Expression.get("category"), Integer.toString(category.getKey())));

                        if (mapboxMapP.getStyle() != null) {
                            // Placement order: below "events", else above the first of sign-1,
                            // user-danger-areas or areas-0, else below "me", else above
                            // waterObjects, else on top.
                            if (mapboxMapP.getStyle().getLayer("events") != null)
                                mapboxMapP.getStyle().addLayerBelow(unclustered, "events");
                            else if (mapboxMapP.getStyle().getLayer("sign-1") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "sign-1");
                            else if (mapboxMapP.getStyle().getLayer("user-danger-areas") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "user-danger-areas");
                            else if (mapboxMapP.getStyle().getLayer("areas-0") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "areas-0");
                            else if (mapboxMapP.getStyle().getLayer("me") != null)
                                mapboxMapP.getStyle().addLayerBelow(unclustered, "me");
                            else if (mapboxMapP.getStyle().getLayer("waterObjects") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "waterObjects");
                            else mapboxMapP.getStyle().addLayer(unclustered);
                        }


                        // This static list is appended on every run and is not cleared here. The
                        // last entry decides where the cluster layer goes.
                        poiCategoriesIds.add(category.getKey());
                    }

                    //Ikona dla grupy
                    SymbolLayer symbolLayerClusteredPoi = new SymbolLayer("clusteredPoi", "poi_source");
                    Bitmap clusterBitmap = poiClusterBitmap;

                    if (mapboxMapP.getStyle().getImage("clusteredPoi") == null) {
                        // poiClusterBitmap must already be set before this runs.
                        mapboxMapP.getStyle().addImage("clusteredPoi", clusterBitmap);
                    }

                    symbolLayerClusteredPoi.setProperties(
                            PropertyFactory.iconImage("clusteredPoi"),
                            PropertyFactory.iconSize((float) 1),
                            PropertyFactory.iconAllowOverlap(true)
                    );

                    // Only features with point_count above 0, that is clusters, get the cluster
                    // icon.
                    symbolLayerClusteredPoi.setFilter(Expression.gt(Expression.toNumber(Expression.get("point_count")), 0));
                    if (poiCategoriesIds.size() > 0) {
                        // The cluster icon sits above the most recently added category layer, so
                        // clusters draw over single markers.
                        if (mapboxMapP.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(poiCategoriesIds.size() - 1))) != null) {
                            mapboxMapP.getStyle().addLayerAbove(symbolLayerClusteredPoi, "poi-" + Integer.toString(poiCategoriesIds.get(poiCategoriesIds.size() - 1)));
                        } else mapboxMapP.getStyle().addLayer(symbolLayerClusteredPoi);
                    } else {
                        mapboxMapP.getStyle().addLayer(symbolLayerClusteredPoi);
                    }

                    SymbolLayer symbolLayerClusteredPoiNumbers = new SymbolLayer("clusteredPoiNumbers", "poi_source");
                    symbolLayerClusteredPoiNumbers.setProperties(
                            PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                            PropertyFactory.textSize(12f),
                            PropertyFactory.textColor(Color.WHITE),
                            PropertyFactory.textIgnorePlacement(true),
                            PropertyFactory.textAllowOverlap(true),
                            PropertyFactory.textFont(new String[]{"Klokantech Noto Sans Bold"})
                    );

                    // The count text must sit above the cluster icon, or the icon would hide it.
                    if (mapboxMapP.getStyle().getLayer("clusteredPoi") != null) {
                        mapboxMapP.getStyle().addLayerAbove(symbolLayerClusteredPoiNumbers, "clusteredPoi");
                    } else mapboxMapP.getStyle().addLayer(symbolLayerClusteredPoiNumbers);

                    // The premium circles start with radius 0 and opacity 0. They stay invisible
                    // until the animation events at 391 change them.
                    CircleLayer layer = new CircleLayer("poiPremium1", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    // point_count is absent on single points, and toNumber turns the missing value
                    // into 0, so this matches unclustered POIs.
                    layer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), 0));

                    // poiPremium1 goes below the first category layer that exists. If none exists
                    // it is never added, and then 2 and 3 are skipped too.
                    for (int id : poiCategoriesIds) {
                        if (mapboxMapP.getStyle().getLayer("poi-" + id) != null) {
                            mapboxMapP.getStyle().addLayerBelow(layer, "poi-" + id);
                            break;
                        }
                    }


                    // Each ring is stacked below the previous one: 3 under 2 under 1.
                    layer = new CircleLayer("poiPremium2", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), 0));

                    if (mapboxMapP.getStyle().getLayer("poiPremium1") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "poiPremium1");
                    }

                    layer = new CircleLayer("poiPremium3", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), 0));

                    if (mapboxMapP.getStyle().getLayer("poiPremium2") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "poiPremium2");
                    }


                    layer = new CircleLayer("clusteredPoiPremium1", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    // This matches only clusters that contain at least one premium POI, using the
                    // summed property from 204.
                    layer.setFilter(Expression.all(Expression.gt(Expression.get("premium"), 0), Expression.has("point_count")));

                    if (mapboxMapP.getStyle().getLayer("clusteredPoi") != null) {
                        // The cluster rings depend on the clusteredPoi layer. Without it none of
                        // the three is added.
                        mapboxMapP.getStyle().addLayerBelow(layer, "clusteredPoi");
                    }

                    layer = new CircleLayer("clusteredPoiPremium2", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.all(Expression.gt(Expression.get("premium"), 0), Expression.has("point_count")));

                    if (mapboxMapP.getStyle().getLayer("clusteredPoiPremium1") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "clusteredPoiPremium1");
                    }

                    layer = new CircleLayer("clusteredPoiPremium3", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.all(Expression.gt(Expression.get("premium"), 0), Expression.has("point_count")));

                    if (mapboxMapP.getStyle().getLayer("clusteredPoiPremium2") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "clusteredPoiPremium2");
                    }


                    //Dodaj ulubione
                    if (mapboxMapP.getStyle().getSource("poi_source") != null) {
                        for (Map.Entry<Integer, ?> category : MainActivity.poiCategories.entrySet()) {

                            // A favourite layer is created once per category. Later runs keep the
                            // existing one.
                            if (mapboxMapP.getStyle().getLayer("poiFavs-" + category.getKey()) == null) {
                                SymbolLayer fav = new SymbolLayer("poiFavs-" + category.getKey(), "poi_source");
                                if (mapboxMapP.getStyle().getImage("poiFav") == null)
                                    mapboxMapP.getStyle().addImage("poiFav", favBitmap);
                                fav.setProperties(
                                        PropertyFactory.iconImage("poiFav"),
                                        PropertyFactory.iconSize((float) 0.2),
                                        PropertyFactory.iconAllowOverlap(true),
                                        PropertyFactory.iconOffset(Expression.literal(new float[]{65f, -145f}))
                                );

                                // "true" matches the String.valueOf(boolean) written at 410.
                                fav.setFilter(Expression.eq(Expression.get("fav"), "true"));
                                // A favourite layer is added only above its category layer. If
                                // that layer is missing, the favourite layer is built but never
                                // added.
                                if (mapboxMapP.getStyle().getLayer("poi-" + category.getKey()) != null) {
                                    mapboxMapP.getStyle().addLayerAbove(fav, "poi-" + category.getKey());
                                }
                            }
                        }
                    }

                    // The animation events are posted only after the premium layers exist, since
                    // the animation targets them by id.
                    EventBus.getDefault().post(new PoiPremiumAnimationEvent("single"));
                    EventBus.getDefault().post(new PoiPremiumAnimationEvent("cluster"));
                }
            }
        }

        @Override   //watki w tle
        protected FeatureCollection doInBackground(ArrayList<Poi>... arrayLists) {
            List<Feature> list = new ArrayList<>();
            try {
                // An empty or failing list still returns a collection, which may be empty but
                // never null.
                if (arrayLists[0].size() > 0) {
                    for (Poi poi : arrayLists[0]) {
                        if (poi.location != null) {
                            Point point = Point.fromLngLat(poi.location.getCoordinate().x, poi.location.getCoordinate().y);

                            Feature feature = Feature.fromGeometry(point);
                            feature.addStringProperty("id", Integer.toString(poi.id));

                            feature.addStringProperty("category", Integer.toString(poi.category));
                            feature.addStringProperty("fav", String.valueOf(poi.fav));
                            // premium is stored as a number so the cluster sum at 204 can add it.
                            feature.addNumberProperty("premium", poi.premium ? 1 : 0);
                            list.add(feature);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return FeatureCollection.fromFeatures(list);
        }
    }
}
