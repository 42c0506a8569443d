package mobi.vallefen.sail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.UserDrivenAsyncData;
import mobi.vallefen.helpers.WaterObjectsAsyncData;
import mobi.vallefen.models.objects.AreaSign;
import mobi.vallefen.models.objects.DangerArea;
import mobi.vallefen.models.objects.Sign;
import mobi.vallefen.models.objects.UserDangerArea;
import mobi.vallefen.models.objects.WaterObject;

import org.greenrobot.eventbus.EventBus;

public class MapFragment extends Fragment {

    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();

    public static Map<Integer, Bitmap> userDrivenDataMarkerBitmap = new HashMap<>();
    public static FeatureCollection featureCollection;
    public static List<Feature> list;

    public static FeatureCollection woFeatureCollection;

    // Turns user-made danger areas into GeoJSON features and places them on the map style.
    static class UserDangerAreaDataAsync extends AsyncTask<UserDrivenAsyncData, Void, Map<Integer, FeatureCollection>> {

        MapboxMap mc;
        Map<Integer, FeatureCollection> result = new HashMap<>();
        boolean show;

        UserDangerAreaDataAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }


        @SafeVarargs
        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(UserDrivenAsyncData... arg0) {
            try {


                // An empty user area list skips all feature building and returns an empty map.
                // onPostExecute then only clears the map and draws nothing.
                if (arg0[0].userDangerAreas.size() > 0) {

                    List<Feature> list = new ArrayList<>();
                    List<Feature> listCircles = new ArrayList<>();
                    Feature fp;

                   for (UserDangerArea dangerArea : arg0[0].userDangerAreas) {
                       // GeoJSON points take longitude first, so the order here is the reverse of
                       // the latitude and longitude fields.
                       fp = Feature.fromGeometry(Point.fromLngLat(dangerArea.longitude, dangerArea.latitude));
                       fp.addStringProperty("id", Integer.toString(dangerArea.id));
                       fp.addStringProperty("idUser", Integer.toString(dangerArea.idUser));
                       // A null name is stored as an empty string. The description is passed
                       // through as it is.
                       fp.addStringProperty("name", dangerArea.name != null ? dangerArea.name : "");
                       fp.addStringProperty("description", dangerArea.description);
                       fp.addStringProperty("radius", String.valueOf(dangerArea.radius));
                       fp.addStringProperty("approved", String.valueOf(dangerArea.approved));
                       fp.addStringProperty("latitude", String.valueOf(dangerArea.latitude));
                       fp.addStringProperty("longitude", String.valueOf(dangerArea.longitude));
                       fp.addStringProperty("yes", String.valueOf(dangerArea.yes));
                       fp.addStringProperty("no", String.valueOf(dangerArea.no));
                       fp.addStringProperty("me", String.valueOf(dangerArea.me));
                       fp.addBooleanProperty("canVote", dangerArea.canVote);
                       // The date is formatted here on the background thread, so the map layer
                       // only has to read a ready string.
                       fp.addStringProperty("addDate", dangerArea.addDate != null ? Names.getNiceDate(dangerArea.addDate, true, true) : "");
                       list.add(fp);
                       //circles
                       listCircles.add(Feature.fromGeometry(dangerArea.circleMapBox));
                    }

                   // featureCollection is static and shared with WaterObjectsAsync. After this
                   // block it holds the circle collection, not the markers.
                   featureCollection = FeatureCollection.fromFeatures(list.toArray(new Feature[list.size()]));
                   result.put(3, featureCollection);
                   featureCollection = FeatureCollection.fromFeatures(listCircles.toArray(new Feature[listCircles.size()]));
                   result.put(4, featureCollection);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> result) {

            // The clear event is posted on every run, even when show is false or nothing was
            // found. So hiding the areas or loading an empty list still wipes the earlier drawing.
            EventBus.getDefault().post(new ClearMapEvent("userDrivenDataAreas"));
            // Drawing needs key 3, which exists only when at least one user area was loaded.
            if (show && result != null && mc!=null && mc.getStyle() != null && result.containsKey(3)) {
                          //user danger areas
                            if (mc.getStyle()!=null && mc.getStyle().getSource("user-danger-areas") != null) {
                                mc.getStyle().removeSource("user-danger-areas");
                            }

                            if (mc.getStyle() != null && mc.getStyle().getSource("user-danger-areas") == null) {
                                GeoJsonSource source = new GeoJsonSource("user-danger-areas", result.get(3));
                                mc.getStyle().addSource(source);
                                Bitmap markerBitmap = userDrivenDataMarkerBitmap.get(3);
                                // The marker image is registered only once per style and only if a
                                // bitmap was cached under key 3. Without it, the layer names an
                                // image the style does not have.
                                if(markerBitmap!=null && mc.getStyle().getImage("user-danger-areas")==null) {
                                    mc.getStyle().addImage("user-danger-areas", markerBitmap);
                                }
                                SymbolLayer userDangerAreas = new SymbolLayer("user-danger-areas", "user-danger-areas");

                                userDangerAreas.setProperties(
                                        PropertyFactory.iconImage("user-danger-areas"),
                                        PropertyFactory.iconAllowOverlap(true),
                                        PropertyFactory.iconOffset(Expression.literal(new float[]{0f,-3f})),
                                        PropertyFactory.iconSize(.6f)
                                );

                                // Markers show from zoom 11, while the circles below show from
                                // zoom 7. Zoomed out, only the red fills are visible.
                                userDangerAreas.setMinZoom(11);


                                // This layer is placed above the base areas but below clustered
                                // POIs, events and the "me" layer. That keeps clusters and the
                                // user position drawn over these markers. The first layer found in
                                // this order decides the position.
                                if (mc.getStyle().getLayer("areas-0") != null) {
                                    mc.getStyle().addLayerAbove(userDangerAreas, "areas-0");
                                } else if (mc.getStyle().getLayer("clusteredPoi") != null) {
                                    mc.getStyle().addLayerBelow(userDangerAreas, "clusteredPoi");
                                } else if (mc.getStyle().getLayer("clusteredEvents") != null) {
                                    mc.getStyle().addLayerBelow(userDangerAreas, "clusteredEvents");
                                } else if (poiCategoriesIds.size() > 0) {

                                    // Only the layer of the first POI category is checked as an
                                    // anchor.
                                    if (mc.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(0))) != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas,  "poi-" + Integer.toString(poiCategoriesIds.get(0)));
                                    } else if (mc.getStyle().getLayer("clusteredPoi") != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas, "clusteredPoi");
                                    } else if (mc.getStyle().getLayer("clusteredEvents") != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas, "clusteredEvents");
                                    } else if (mc.getStyle().getLayer("me") != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas, "me");
                                    } else {
                                        // With no known anchor layer, the layer is added on top of
                                        // the style.
                                        mc.getStyle().addLayer(userDangerAreas);
                                    }

                                } else if (mc.getStyle().getLayer("me") != null) {
                                    mc.getStyle().addLayerBelow(userDangerAreas, "me");
                                } else {
                                    mc.getStyle().addLayer(userDangerAreas);
                                }


                                if (result.containsKey(4)) {
                                    GeoJsonSource source2 = new GeoJsonSource("user-danger-areas-circles", result.get(4));
                                    mc.getStyle().addSource(source2);
                                    FillLayer areaOfInterest = new FillLayer("user-danger-areas-circles", "user-danger-areas-circles");
                                    areaOfInterest.setProperties(
                                            PropertyFactory.fillColor(Color.rgb(255, 0, 0)),
                                            PropertyFactory.fillOpacity(.4f)
                                    );
                                    areaOfInterest.setMinZoom(7);
                                    // The circle fill is inserted below the marker layer added
                                    // just above. This depends on that layer already being in the
                                    // style, so the circles render under the icons.
                                    mc.getStyle().addLayerBelow(areaOfInterest, "user-danger-areas");
                                }

                            }
                        }


            }

    }


    // Turns water objects, danger areas, signs and area signs into GeoJSON feature collections.
    public static class WaterObjectsAsync extends AsyncTask<WaterObjectsAsyncData, Void, Map<Integer, FeatureCollection>> {

        /**
         * Signs and area signs are grouped by their type id into these fields, not into result.
         * result only carries keys 0 to 3: water objects, other danger areas, type 1 danger areas
         * and type 2 danger areas.
         */
        Map<Integer, FeatureCollection> signs = new HashMap<>();
        Map<Integer, FeatureCollection> signsAreas = new HashMap<>();
        Map<Integer, FeatureCollection> signsAreasMarkers = new HashMap<>();
        Map<Integer, FeatureCollection> result = new HashMap<>();

        MapboxMap mapboxMapWO;
        boolean main;

        public WaterObjectsAsync(MapboxMap mapboxMapWO, boolean main) {
            this.mapboxMapWO = mapboxMapWO;
            this.main = main;
        }

        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(WaterObjectsAsyncData... arg0) {

            try {


                // An empty water object list leaves key 0 absent, so callers must check for it
                // before use.
                if (arg0[0].waterObjects.size() > 0) {
                    Feature fp;
                    List<Feature> listWO = new ArrayList<>();
                    for (WaterObject wo : arg0[0].waterObjects) {
                        // On cancel the loop stops early, but the collection is still built from
                        // the features gathered so far.
                        if (isCancelled()) break;
                        fp = Feature.fromGeometry(
                                (com.mapbox.geojson.Polygon)Pop.getArealVectorObject(wo.areaData)[0]
                        );
                        fp.addStringProperty("id", Integer.toString(wo.id));
                        listWO.add(fp);
                        //also collect it in the shared feature list
                        list.add(fp);
                    }
                    woFeatureCollection = FeatureCollection.fromFeatures(listWO.toArray(new Feature[listWO.size()]));
                    result.put(0, woFeatureCollection) ;
                }

                    if (arg0[0].dangerAreas.size() > 0) {
                        // This local list shadows the static list field only inside this block.
                        List<Feature> list = new ArrayList<>();
                        List<Feature> listStoppers = new ArrayList<>();
                        List<Feature> listBridges = new ArrayList<>();
                        Feature fp;
                        for (DangerArea da : arg0[0].dangerAreas) {
                            if (isCancelled()) break;
                            fp = Feature.fromGeometry(
                                    (com.mapbox.geojson.Polygon)Pop.getArealVectorObject(da.areaData)[0]
                            );
                            fp.addStringProperty("id", Integer.toString(da.id));
                            fp.addStringProperty("type", Integer.toString(da.type));

                            // Type 1 goes to key 2 and type 2 goes to key 3. Every other type,
                            // including unknown ones, goes to key 1.
                            switch (da.type) {
                                case 1: {
                                    listStoppers.add(fp);
                                    break;
                                } case 2: {
                                    listBridges.add(fp);
                                    break;
                                } default: {
                                    list.add(fp);
                                }
                            }
                        }

                        // All three keys are put even when their lists are empty, so empty
                        // collections are possible here. The static featureCollection ends up
                        // holding the type 2 collection.
                        featureCollection = FeatureCollection.fromFeatures(list.toArray(new Feature[list.size()]));
                        result.put(1, featureCollection);
                        featureCollection = FeatureCollection.fromFeatures(listStoppers.toArray(new Feature[listStoppers.size()]));
                        result.put(2, featureCollection);
                        featureCollection = FeatureCollection.fromFeatures(listBridges.toArray(new Feature[listBridges.size()]));
                        result.put(3, featureCollection);

                }


                if (arg0[0].signs.size() > 0) {

                    Point tp;
                    Map<Integer, List<Feature>> mapFP = new HashMap<>();
                    for (Sign s : arg0[0].signs) {
                        if (isCancelled()) break;
                        tp = Pop.getPoint(s.pointData);

                        // Signs whose point data gives no point are skipped without notice.
                        if (tp != null) {
                            Feature fp = Feature.fromGeometry(tp);
                            fp.addStringProperty("type", Integer.toString(s.type));
                            fp.addStringProperty("id", Integer.toString(s.id));

                            // Features are grouped by sign type, so each type gets its own
                            // collection under its type id in signs.
                            if (!mapFP.containsKey(s.type)) mapFP.put(s.type, new ArrayList<Feature>());
                            mapFP.get(s.type).add(fp);

                        }


                    }
                    if (mapFP.size() > 0) {
                        for (Map.Entry<Integer, List<Feature>> entry : mapFP.entrySet()) {
                            FeatureCollection fc = FeatureCollection.fromFeatures(entry.getValue());
                            this.signs.put(entry.getKey(), fc);

                        }
                    } }


                //area signs
                if (arg0[0].signsAreas.size() > 0) {


                    Map<Integer, List<Feature>> mapFPAreas = new HashMap<>();
                    Map<Integer, List<Feature>> mapFPMarkers = new HashMap<>();
                    // Unlike the loops above, this loop does not check isCancelled, so it always
                    // runs to the end.
                    for (AreaSign s : arg0[0].signsAreas) {
                        // Area signs without area data are skipped entirely, including their
                        // marker point.
                        if (s.areaData != null) {
                            Feature fp = Feature.fromGeometry(
                                    (com.mapbox.geojson.Polygon)Pop.getArealVectorObject(s.areaData)[0]
                            );
                            fp.addStringProperty("id", Integer.toString(s.id));
                            // Polygons and markers share the property type "area". The numeric
                            // sign type is kept separately as areaType.
                            fp.addStringProperty("type", "area");
                            fp.addStringProperty("areaType", Integer.toString(s.type));


                            if (!mapFPAreas.containsKey(s.type)) mapFPAreas.put(s.type, new ArrayList<Feature>());
                            mapFPAreas.get(s.type).add(fp);

                            // A marker point is added only when both coordinates are non-zero. A
                            // sign lying exactly on the equator or the prime meridian gets no
                            // marker.
                            if (s.latitude != 0 && s.longitude != 0) {
                                fp = Feature.fromGeometry(
                                        Point.fromLngLat(s.longitude, s.latitude)
                                );
                                fp.addStringProperty("id", Integer.toString(s.id));
                                fp.addStringProperty("type", "area");
                                fp.addStringProperty("areaType", Integer.toString(s.type));

                                if (!mapFPMarkers.containsKey(s.type))
                                    mapFPMarkers.put(s.type, new ArrayList<Feature>());
                                mapFPMarkers.get(s.type).add(fp);

                            }
                        }

                    }


                    // Polygons and markers are stored under the same type keys, but a type may
                    // appear only in signsAreas if none of its signs had coordinates.
                    if (mapFPAreas.size() > 0) {
                        for (Map.Entry<Integer, List<Feature>> entry : mapFPAreas.entrySet()) {
                            FeatureCollection fc = FeatureCollection.fromFeatures(entry.getValue());
                            this.signsAreas.put(entry.getKey(), fc);
                        }
                    }

                    if (mapFPMarkers.size() > 0) {
                        for (Map.Entry<Integer, List<Feature>> entry : mapFPMarkers.entrySet()) {
                            FeatureCollection fc2 = FeatureCollection.fromFeatures(entry.getValue());
                            this.signsAreasMarkers.put(entry.getKey(), fc2);
                        }
                    }




                }

            } catch (Exception e) {
                e.printStackTrace();
            }

                return result;
        }


    }
}
