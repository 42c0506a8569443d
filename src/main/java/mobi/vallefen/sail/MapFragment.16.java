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
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.callbacks.UserEmergencyAnimationCallback;
import mobi.vallefen.helpers.UserDrivenAsyncData;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.models.objects.UserNote;
import mobi.vallefen.models.objects.UserReport;

import org.greenrobot.eventbus.EventBus;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

public class MapFragment extends Fragment {

    /**
     * Shared, static state filled from several places. These fields live as long as the process,
     * not the fragment.
     */
    public static ArrayList<Integer> boatTypesIds = new ArrayList<>();
    public static Bitmap favBitmap;
    public static Bitmap emergencyBitmap;
    public static List<Feature> list;
    public static FeatureCollection featureCollection;
    /**
     * The keys are boat type ids. Each key yields one "users-N", "usersTraces-N" and "usersFavs-N"
     * layer.
     */
    public static Map<Integer, Bitmap> boatsMarkerBitmap = new HashMap<>();
    /**
     * Key 1 holds the note marker and key 2 the report marker, matching the keys of the result map
     * of UserDrivenDataAsync.
     */
    public static Map<Integer, Bitmap> userDrivenDataMarkerBitmap = new HashMap<>();

    static class UsersAsync extends AsyncTask<ArrayList<User>, Void, Map<User, Feature>> {

        /**
         * When false, onPostExecute does nothing. The results are computed and then dropped.
         */
        boolean show = false;

        MapboxMap mc;
        /**
         * The caller fills these maps with trace, emergency-pin and emergency-trail features.
         * onPostExecute reads them together with the main result.
         */
        Map<User, Feature> dataTrace = new HashMap<>();
        Map<User, Feature> dataEmergency = new HashMap<>();
        Map<User, Feature> dataEmergencyTrail = new HashMap<>();


        /**
         * Builds or refreshes the map sources and layers for boats, traces, favourites and
         * emergencies. It runs on the UI thread because the map style may only be touched there.
         */
        @Override
        protected void onPostExecute(Map<User, Feature> stringFeatureMap) {
            List<Feature> tempTraceList = new ArrayList<>();
            List<Feature> tempList = new ArrayList<>();
            List<Feature> tempEmergencyList = new ArrayList<>();
            List<Feature> tempEmergencyTraceList = new ArrayList<>();

            // A null result or a null map skips everything, including the animation event.
            if (show && stringFeatureMap != null) {
                if (mc != null) {

                    // The first pass with trace data creates the source and one line layer per
                    // boat type. Later passes only swap the GeoJSON, so layers are built once per
                    // style. If dataTrace is empty on the first pass, nothing is created, and
                    // creation is tried again on the next pass.
                    if (mc.getStyle() != null && mc.getStyle().getSource("usersTraces") == null) {
                        if (dataTrace.size() > 0) {

                            for (Map.Entry<User, Feature> entry : dataTrace.entrySet()) {
                                tempTraceList.add(entry.getValue());
                            }

                            FeatureCollection usersTraces = FeatureCollection.fromFeatures(tempTraceList);

                            GeoJsonSource usersTracesSrc = new GeoJsonSource("usersTraces", usersTraces);
                            mc.getStyle().addSource(usersTracesSrc);

                            for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                                // One layer per key in boatsMarkerBitmap, so a boat type with no
                                // bitmap gets no trace line.
                                LineLayer usersTracesLayer = new LineLayer("usersTraces-" + Integer.toString(entry.getKey()), "usersTraces");

                                // Keys 1 to 4 use their own color, key 6 uses the regatta color,
                                // and any other key, including 0 and 5, falls back to color 5.
                                usersTracesLayer.setProperties(
                                        lineColor(
                                                entry.getKey() == 1 ? MainActivity.boatTypesColors.get(1) :
                                                        entry.getKey() == 2 ? MainActivity.boatTypesColors.get(2) :
                                                                entry.getKey() == 3 ? MainActivity.boatTypesColors.get(3) :
                                                                        entry.getKey() == 4 ? MainActivity.boatTypesColors.get(4) :
                                                                                entry.getKey() == 6 ? MainActivity.regattaRaceColor :
                                                                                        MainActivity.boatTypesColors.get(5)),
                                        lineWidth(2f),
                                        lineOpacity(0.8f)
                                );

                                // The filter compares idBoatType with the key as a string, so
                                // features must carry idBoatType as a string property. A numeric
                                // property never matches, and that boat type's trace stays hidden.
                                usersTracesLayer.setFilter(eq(Expression.get("idBoatType"), Integer.toString(entry.getKey())));
                                // Trace lines go below "me" so the user's own marker stays on top.
                                // Otherwise they go above the first cluster or water layer found,
                                // or on top of the stack.
                                if (mc.getStyle().getLayer("me") != null)
                                    mc.getStyle().addLayerBelow(usersTracesLayer, "me");
                                else if (mc.getStyle().getLayer("clusteredEventsNumbers") != null)
                                    mc.getStyle().addLayerAbove(usersTracesLayer, "clusteredEventsNumbers");
                                else if (mc.getStyle().getLayer("clusteredPoiNumbers") != null)
                                    mc.getStyle().addLayerAbove(usersTracesLayer, "clusteredPoiNumbers");
                                else if (mc.getStyle().getLayer("waterObjects") != null)
                                    mc.getStyle().addLayerAbove(usersTracesLayer, "waterObjects");
                                else mc.getStyle().addLayer(usersTracesLayer);

                                // Ids are appended here and again for the symbol layers, with no
                                // check for duplicates, so this list can repeat an id.
                                boatTypesIds.add(entry.getKey());
                            }
                        }
                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource usersTracesSrc = (GeoJsonSource) mc.getStyle().getSourceAs("usersTraces");

                            if (usersTracesSrc != null) {

                                for (Map.Entry<User, Feature> entry : dataTrace.entrySet()) {
                                    tempTraceList.add(entry.getValue());
                                }

                                usersTracesSrc.setGeoJson(FeatureCollection.fromFeatures(tempTraceList));
                            }
                        }
                    }

                    // Same create-once, then update pattern as the traces, but with no empty-data
                    // guard. The users source is created even from an empty map.
                    if (mc.getStyle() != null && mc.getStyle().getSource("users") == null) {

                        for (Map.Entry<User, Feature> entry : stringFeatureMap.entrySet()) {
                            tempList.add(entry.getValue());
                        }

                        FeatureCollection collection = FeatureCollection.fromFeatures(tempList);
                        GeoJsonSource usersSrc = new GeoJsonSource("users", collection);

                        mc.getStyle().addSource(usersSrc);

                        for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                            SymbolLayer usersLayer = new SymbolLayer("users-" + Integer.toString(entry.getKey()), "users");

                            // The type-0 bitmap is the default. Because the loop runs over the
                            // keys of boatsMarkerBitmap, the lookup below always finds its own
                            // key.
                            Bitmap iconImage = boatsMarkerBitmap.get(0);
                            if (boatsMarkerBitmap.containsKey(entry.getKey())) {
                                iconImage = boatsMarkerBitmap.get(entry.getKey());
                            }

                            // An image is registered only once per style. Replacing a bitmap in
                            // boatsMarkerBitmap has no effect until the style is rebuilt.
                            if (mc.getStyle().getImage("users-" + Integer.toString(entry.getKey())) == null) {
                                mc.getStyle().addImage("users-" + Integer.toString(entry.getKey()), iconImage);
                            }

                            usersLayer.setProperties(
                                    iconImage("users-" + Integer.toString(entry.getKey())),
                                    iconSize(.95f),
                                    iconAllowOverlap(true),

                                    iconOffset(literal(new float[]{0, -16}))
                            );

                            // Same string comparison as the trace layers: a feature with
                            // idBoatType "3" is drawn only by layer "users-3". Every feature whose
                            // type has a bitmap key appears in exactly one boat layer.
                            usersLayer.setFilter(eq(Expression.get("idBoatType"), Integer.toString(entry.getKey())));
                            // Boat icons go above the first trace layer so markers are never
                            // hidden under lines. The fallbacks keep the layer near the other
                            // user-facing layers when no traces exist yet.
                            if (mc.getStyle().getLayer("usersTraces-1") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "usersTraces-1");
                            else if (mc.getStyle().getLayer("me") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "me");
                            else if (mc.getStyle().getLayer("clusteredEventsNumbers") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "clusteredEventsNumbers");
                            else if (mc.getStyle().getLayer("clusteredPoiNumbers") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "clusteredPoiNumbers");
                            else mc.getStyle().addLayer(usersLayer);

                            boatTypesIds.add(entry.getKey());

                            SymbolLayer usersFavoritesLayer = new SymbolLayer("usersFavs-" + Integer.toString(entry.getKey()), "users");
                            if (mc.getStyle().getImage("heartFav") == null) {
                                mc.getStyle().addImage("heartFav", favBitmap);
                            }
                            usersFavoritesLayer.setProperties(
                                    iconImage("heartFav"),
                                    iconSize(.95f),
                                    iconAllowOverlap(true),

                                    iconOffset(literal(new float[]{0, -16}))
                            );
                            // The fav filter compares with the string "true", so the property must
                            // be a string, not a boolean.
                            usersFavoritesLayer.setFilter(eq(Expression.get("fav"), "true"));

                            mc.getStyle().getLayer("users-" + Integer.toString(entry.getKey()));
                        }
                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource usersSource = (GeoJsonSource) mc.getStyle().getSourceAs("users");

                            if (usersSource != null) {
                                for (Map.Entry<User, Feature> entry : stringFeatureMap.entrySet()) {
                                    tempList.add(entry.getValue());
                                }

                                usersSource.setGeoJson(FeatureCollection.fromFeatures(tempList));
                            }
                        }
                    }

                    // Runs on every pass, so favourite layers appear later for types whose
                    // "users-N" layer exists by then. A layer is added only if its matching boat
                    // layer exists, so the heart always sits above the icon it marks.
                    if (mc.getStyle() != null && mc.getStyle().getSource("users") != null) {
                        for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                            if (mc.getStyle().getLayer("usersFavs-" + Integer.toString(entry.getKey())) == null) {
                                SymbolLayer usersFavoritesLayer = new SymbolLayer("usersFavs-" + Integer.toString(entry.getKey()), "users");
                                if (mc.getStyle().getImage("heartFav") == null) {
                                    mc.getStyle().addImage("heartFav", favBitmap);
                                }
                                usersFavoritesLayer.setProperties(
                                        iconImage("heartFav"),
                                        iconSize(.2f),
                                        iconAllowOverlap(true),

                                        iconOffset(literal(new float[]{50, -140}))
                                );
                                usersFavoritesLayer.setFilter(eq(Expression.get("fav"), "true"));

                                if (mc.getStyle().getLayer("users-" + Integer.toString(entry.getKey())) != null) {
                                    mc.getStyle().addLayerAbove(usersFavoritesLayer, "users-" + Integer.toString(entry.getKey()));
                                }
                            }
                        }
                    }

                    if (mc.getStyle() != null && mc.getStyle().getSource("emergencyCalls") == null) {

                        for (Map.Entry<User, Feature> entry : dataEmergency.entrySet()) {
                            tempEmergencyList.add(entry.getValue());
                        }

                        FeatureCollection emergencyCallsFeatureCollection = FeatureCollection.fromFeatures(tempEmergencyList);
                        GeoJsonSource emergencyCalls = new GeoJsonSource("emergencyCalls", emergencyCallsFeatureCollection);

                        mc.getStyle().addSource(emergencyCalls);

                        if (mc.getStyle().getImage("pinEmergency") == null) {
                            mc.getStyle().addImage("pinEmergency", emergencyBitmap);
                        }

                        SymbolLayer emergencyCallsLayer = new SymbolLayer("emergencyCalls", "emergencyCalls");
                        emergencyCallsLayer.setProperties(
                                iconImage("pinEmergency"),
                                iconSize(.22f),
                                iconAllowOverlap(true),
                                iconOffset(literal(new float[]{-5f, -70f}))
                        );
                        // The emergency pin is stacked above the highest-numbered boat layer that
                        // exists, checked from 5 down to 0, so it draws over every boat icon. If
                        // none of these layers exists, the pin layer is never added, yet its
                        // source stays. On later passes only the source is updated, so the pin
                        // stays invisible until the style is rebuilt.
                        if (mc.getStyle().getLayer("users-5") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-5");
                        else if (mc.getStyle().getLayer("users-4") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-4");
                        else if (mc.getStyle().getLayer("users-3") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-3");
                        else if (mc.getStyle().getLayer("users-2") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-2");
                        else if (mc.getStyle().getLayer("users-1") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-1");
                        else if (mc.getStyle().getLayer("users-0") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-0");

                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource emergencyCallsSource = (GeoJsonSource) mc.getStyle().getSourceAs("emergencyCalls");

                            if (emergencyCallsSource != null) {
                                for (Map.Entry<User, Feature> entry : dataEmergency.entrySet()) {
                                    tempEmergencyList.add(entry.getValue());
                                }

                                emergencyCallsSource.setGeoJson(FeatureCollection.fromFeatures(tempEmergencyList));
                            }
                        }
                    }

                    if (mc.getStyle() != null && mc.getStyle().getSource("emergencyTrails") == null) {
                        if (dataTrace.size() > 0) {

                            for (Map.Entry<User, Feature> entry : dataEmergencyTrail.entrySet()) {
                                tempEmergencyTraceList.add(entry.getValue());
                            }

                            FeatureCollection emergencyTrails = FeatureCollection.fromFeatures(tempEmergencyTraceList);

                            GeoJsonSource emergencyTrailSrc = new GeoJsonSource("emergencyTrails", emergencyTrails);
                            mc.getStyle().addSource(emergencyTrailSrc);
                            LineLayer emergencyTrailLayer = new LineLayer("emergencyTrails", "emergencyTrails");

                            emergencyTrailLayer.setProperties(
                                    lineColor(MainActivity.emergencyColor),
                                    lineWidth(5f),
                                    lineOpacity(0.5f)
                            );

                            if (mc.getStyle().getLayer("emergencyCalls") != null)
                                mc.getStyle().addLayerBelow(emergencyTrailLayer, "emergencyCalls");
                        }
                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource emergencyTrailSrc = (GeoJsonSource) mc.getStyle().getSourceAs("emergencyTrails");
                            if (emergencyTrailSrc != null) {
                                for (Map.Entry<User, Feature> entry : dataEmergencyTrail.entrySet()) {
                                    tempEmergencyTraceList.add(entry.getValue());
                                }

                                emergencyTrailSrc.setGeoJson(FeatureCollection.fromFeatures(tempEmergencyTraceList));
                            }
                        }
                    }

                    if (mc.getStyle() != null && mc.getStyle().getLayer("emergencyPulse1") == null) {
                        // The pulse circles start with radius 0 and opacity 0, so they draw
                        // nothing until the animation driven by UserEmergencyAnimationCallback
                        // changes them. They read the "users" source, so that source must exist
                        // before the animation changes their paint.
                        CircleLayer emergencyPulse1Layer = new CircleLayer("emergencyPulse1", "users");
                        emergencyPulse1Layer.setProperties(
                                circleColor(Color.rgb(239, 52, 15)),
                                circleRadius(0f),
                                circleOpacity(0f)
                        );
                        // The three pulse layers are stacked in a fixed order: pulse1 just above
                        // the emergency pins, then pulse2 below pulse1 and pulse3 below pulse2.
                        // Each placement names the layer added just before it, so their order here
                        // must not change.
                        if (mc.getStyle().getLayer("emergencyCalls") != null)
                            mc.getStyle().addLayerAbove(emergencyPulse1Layer, "emergencyCalls");
                    }

                    if (mc.getStyle() != null && mc.getStyle().getLayer("emergencyPulse2") == null) {
                        CircleLayer emergencyPulse2Layer = new CircleLayer("emergencyPulse2", "users");
                        emergencyPulse2Layer.setProperties(
                                circleColor(Color.rgb(239, 52, 15)),
                                circleRadius(0f),
                                circleOpacity(0f)
                        );
                        if (mc.getStyle().getLayer("emergencyCalls") != null)
                            mc.getStyle().addLayerBelow(emergencyPulse2Layer, "emergencyPulse1");
                    }

                    if (mc.getStyle() != null && mc.getStyle().getLayer("emergencyPulse3") == null) {
                        CircleLayer emergencyPulse3Layer = new CircleLayer("emergencyPulse3", "users");
                        emergencyPulse3Layer.setProperties(
                                circleColor(Color.rgb(239, 52, 15)),
                                circleRadius(0f),
                                circleOpacity(0f)
                        );
                        if (mc.getStyle().getLayer("emergencyCalls") != null)
                            mc.getStyle().addLayerBelow(emergencyPulse3Layer, "emergencyPulse2");
                    }

                    // Posted on every pass that reaches here, even when the layers already exist.
                    // Subscribers must tolerate repeated events.
                    EventBus.getDefault().post(new UserEmergencyAnimationCallback());
                }
            }
        }
    }

    static class UserDrivenDataAsync extends AsyncTask<UserDrivenAsyncData, Void, Map<Integer, FeatureCollection>> {

        boolean show = false;

        MapboxMap mc;
        Map<Integer, FeatureCollection> result = new HashMap<>();

        /**
         * show controls whether onPostExecute draws anything. The map is held only to be drawn on
         * after the task finishes.
         */
        UserDrivenDataAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }

        @SafeVarargs
        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(UserDrivenAsyncData... data) {
            try {
                if (data[0].userNotes.size() > 0) {
                    List<Feature> features = new ArrayList<>();
                    for (UserNote userNote : data[0].userNotes) {
                        // GeoJSON points take longitude first, then latitude.
                        Feature feature = Feature.fromGeometry(
                                Point.fromLngLat(
                                        userNote.longitude.doubleValue(),
                                        userNote.latitude.doubleValue()));
                        feature.addStringProperty("id", Integer.toString(userNote.id));
                        feature.addStringProperty("note", userNote.note);
                        // Coordinates are also stored as string properties, so click handlers can
                        // read them without parsing the geometry.
                        feature.addStringProperty("latitude", String.valueOf(userNote.latitude));
                        feature.addStringProperty("longitude", String.valueOf(userNote.longitude));
                        features.add(feature);
                    }

                    // This also overwrites the shared static featureCollection. After the task it
                    // holds the reports if there were any, otherwise the notes.
                    featureCollection = FeatureCollection.fromFeatures(features.toArray(new Feature[features.size()]));
                    result.put(1, featureCollection);
                }

                if (data[0].userReports.size() > 0) {
                    List<Feature> features = new ArrayList<>();
                    for (UserReport userReport : data[0].userReports) {
                        Feature feature = Feature.fromGeometry(
                                Point.fromLngLat(
                                        userReport.longitude.doubleValue(),
                                        userReport.latitude.doubleValue()));
                        feature.addStringProperty("id", Integer.toString(userReport.id));
                        feature.addStringProperty("description", userReport.description);
                        feature.addStringProperty("latitude", String.valueOf(userReport.latitude));
                        feature.addStringProperty("longitude", String.valueOf(userReport.longitude));
                        features.add(feature);
                    }

                    featureCollection = FeatureCollection.fromFeatures(features.toArray(new Feature[features.size()]));
                    result.put(2, featureCollection);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> data) {
            // Posted before the show check, so the clear request goes out even when nothing will
            // be drawn afterwards.
            EventBus.getDefault().post(new ClearMapEvent("userDrivenData"));

            if (show && data != null) {
                if (mc != null) {
                    if (mc.getStyle() != null) {
                        if (data.containsKey(1)) {
                            // The source is removed and rebuilt on each run instead of being
                            // updated in place. The source id doubles as the layer and image id,
                            // so all three must keep the same name.
                            if (mc.getStyle() != null && mc.getStyle().getSource("user-notes") != null) {
                                mc.getStyle().removeSource("user-notes");
                            }

                            if (mc.getStyle() != null && mc.getStyle().getSource("user-notes") == null) {
                                GeoJsonSource noteGeoJsonSource = new GeoJsonSource("user-notes", data.get(1));
                                mc.getStyle().addSource(noteGeoJsonSource);

                                Bitmap notesBitmap = userDrivenDataMarkerBitmap.get(1);
                                // If no bitmap is registered under key 1, the layer is still added
                                // but points to a missing image.
                                if (notesBitmap != null) {
                                    mc.getStyle().addImage("user-notes", notesBitmap);
                                }

                                SymbolLayer userNotesLayer = new SymbolLayer("user-notes", "user-notes");
                                userNotesLayer.setProperties(
                                        iconImage("user-notes"),
                                        iconAllowOverlap(true)
                                );

                                if (mc.getStyle().getLayer("me") != null) {
                                    mc.getStyle().addLayerBelow(userNotesLayer, "me");
                                } else {
                                    mc.getStyle().addLayer(userNotesLayer);
                                }
                            }
                        }

                        if (data.containsKey(2)) {
                            if (mc.getStyle() != null && mc.getStyle().getSource("user-reports") != null) {
                                mc.getStyle().removeSource("user-reports");
                            }

                            if (mc.getStyle() != null && mc.getStyle().getSource("user-reports") == null) {
                                GeoJsonSource reportGeoJsonSource = new GeoJsonSource("user-reports", data.get(2));
                                mc.getStyle().addSource(reportGeoJsonSource);

                                Bitmap reportsBitmap = userDrivenDataMarkerBitmap.get(2);
                                if (reportsBitmap != null) {
                                    mc.getStyle().addImage("user-reports", reportsBitmap);
                                }

                                SymbolLayer userReportsLayer = new SymbolLayer("user-reports", "user-reports");
                                userReportsLayer.setProperties(
                                        iconImage("user-reports"),
                                        iconAllowOverlap(true)
                                );

                                // Reports are placed below notes, and both below "me", so a note
                                // is drawn over a report at the same spot.
                                if (mc.getStyle().getLayer("user-notes") != null) {
                                    mc.getStyle().addLayerBelow(userReportsLayer, "user-notes");
                                } else if (mc.getStyle().getLayer("me") != null) {
                                    mc.getStyle().addLayerBelow(userReportsLayer, "me");
                                } else {
                                    mc.getStyle().addLayer(userReportsLayer);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
