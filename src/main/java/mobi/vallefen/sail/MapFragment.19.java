package mobi.vallefen.sail;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.models.objects.Regatta;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;

import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static mobi.vallefen.helpers.Names.DAY_FORMAT;
import static mobi.vallefen.helpers.Names.MONTH_FORMAT;
import static mobi.vallefen.helpers.Names.YEAR_FORMAT;
import static mobi.vallefen.helpers.Names.getMonthName;

/**
 * Hosts the map and shares marker bitmaps through static fields, so the bitmaps must be set before
 * any RegattasRacesAsync finishes, or the images added to the style will be null.
 */
public class MapFragment extends Fragment {
    public static List<Feature> list;
    public Location location;

    public static Bitmap regattasBitmap;
    public static Map<Integer, Bitmap> buoysBitmap = new HashMap<>();

    /**
     * Builds buoy and trace features off the main thread, then adds or refreshes the regatta, buoy
     * and trace sources and layers on the map style in onPostExecute.
     */
    static class RegattasRacesAsync extends AsyncTask<ArrayList<RegattaRace>, Void, Map<Point, Feature>> {
        MapboxMap mc;
        boolean show;
        Map<Point, Feature> buoysData = new HashMap<>();
        ArrayList<Map<Point, Feature>> raceData = new ArrayList<>();
        /**
         * Traces are keyed by race, so each race contributes at most one line feature.
         */
        Map<RegattaRace, Feature> dataTrace = new HashMap<>();

        RegattasRacesAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }

        @SafeVarargs
        @Override
        protected final Map<Point, Feature> doInBackground(ArrayList<RegattaRace>... arrays) {
            try {
                if (arrays[0].size() > 0) {
                    for (RegattaRace rr : arrays[0]) {
                        // Races without a location are skipped entirely: no buoys and no trace.
                        if (rr.location != null) {
                            Point point;
                            Feature feature;

                            //start buoy
                            point = Point.fromLngLat(rr.finishBuoys.get(0).getCoordinate().x, rr.finishBuoys.get(0).getCoordinate().y);
                            // The start marker takes its coordinate from finishBuoys index 0, and
                            // the end marker from index 1.
                            feature = Feature.fromGeometry(point);
                            feature.addStringProperty("id", Integer.toString(rr.id));
                            // buoyType is matched as a string by the icon expression in
                            // onPostExecute: "1" and "2" pick their own images, and any other
                            // value falls back to regattaRacesBuoys-0.
                            feature.addStringProperty("buoyType", "1"); //start
                            // Features are keyed by Point, so a buoy at the same coordinates as an
                            // earlier one replaces it. Only one marker survives per position,
                            // whatever its race or type.
                            buoysData.put(point, feature);

                            //the inner buoys
                            for (com.vividsolutions.jts.geom.Point bouy : rr.buoys) {
                                point = Point.fromLngLat(bouy.getCoordinate().x, bouy.getCoordinate().y);
                                feature = Feature.fromGeometry(point);
                                feature.addStringProperty("id", Integer.toString(rr.id));
                                feature.addStringProperty("buoyType", "0"); //inner
                                buoysData.put(point, feature);
                            }

                            //end buoy
                            point = Point.fromLngLat(rr.finishBuoys.get(1).getCoordinate().x, rr.finishBuoys.get(1).getCoordinate().y);
                            feature = Feature.fromGeometry(point);
                            feature.addStringProperty("id", Integer.toString(rr.id));
                            feature.addStringProperty("buoyType", "2"); //end
                            buoysData.put(point, feature);

                            // The same buoysData map is added once per race, so every entry of
                            // raceData refers to one shared map.
                            raceData.add(buoysData);

                            //trace
                            if (rr.trace != null) {
                                List<Point> linePoints = new ArrayList<>();
                                // JTS points carry x as longitude and y as latitude, which matches
                                // the order of Point.fromLngLat.
                                for (int i = 0; i < rr.trace.getNumPoints(); i++) {
                                    linePoints.add(Point.fromLngLat(rr.trace.getPointN(i).getX(), rr.trace.getPointN(i).getY()));
                                }
                                feature = Feature.fromGeometry(LineString.fromLngLats(linePoints));
                                feature.addStringProperty("id", Integer.toString(rr.id));
                                dataTrace.put(rr, feature);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the buoy map even after a failure. onPostExecute then shows whatever was
            // collected, or an empty collection.
            return buoysData;
        }

        @Override
        protected void onPostExecute(Map<Point, Feature> mapPointFeature) {
            List<Feature> listBuoys = new ArrayList<>();
            List<Feature> listLines = new ArrayList<>();
            // Nothing is drawn when show is false. In that case, existing sources keep their
            // previous data.
            if (show && mapPointFeature != null && mc != null) {
                if (Sailing.getInstance().regattas.size() > 0) {
                    List<Feature> regattasData = new ArrayList<>();
                    for (Regatta r : Sailing.getInstance().regattas) {
                        Point point = Point.fromLngLat(r.location.getCoordinate().x, r.location.getCoordinate().y);
                        String regattaDayValue = "";
                        // Produces a label such as "3 Jun - 5 Jun 2021": day and month name for
                        // each end, with the year taken only from the end date. The label stays
                        // empty unless both dates are set.
                        if (r.start != null && r.end != null) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(r.start);
                            String month = MONTH_FORMAT.format(c.getTime());
                            regattaDayValue = DAY_FORMAT.format(c.getTime())
                                    + " " + getMonthName(Integer.parseInt(month), true);
                            c.setTime(r.end);
                            month = MONTH_FORMAT.format(c.getTime());
                            regattaDayValue += " - "
                                    + DAY_FORMAT.format(c.getTime())
                                    + " " + getMonthName(Integer.parseInt(month), true)
                                    + " "
                                    + YEAR_FORMAT.format(c.getTime());
                        }
                        Feature feature = Feature.fromGeometry(point);
                        feature.addStringProperty("id", Integer.toString(r.id));
                        feature.addStringProperty("date", regattaDayValue);
                        feature.addStringProperty("name", r.name);
                        feature.addStringProperty("desc", r.description);
                        regattasData.add(feature);
                    }

                    FeatureCollection regattasCollection = FeatureCollection.fromFeatures(regattasData);
                    // The regattas source is created once. Later runs only replace its data, and
                    // only when at least one feature exists.
                    if (mc.getStyle().getSource("regattas") != null) {
                        GeoJsonSource source = (GeoJsonSource) mc.getStyle().getSourceAs("regattas");
                        if (source != null && regattasData.size() > 0) {
                            source.setGeoJson(regattasCollection);
                        }
                    } else {
                        GeoJsonSource geoJsonSource = new GeoJsonSource("regattas", regattasCollection,
                                new GeoJsonOptions()
                                        .withCluster(true)
                                        .withClusterMaxZoom(12)
                                        .withClusterRadius(16)
                        );
                        mc.getStyle().addSource(geoJsonSource);
                        Bitmap bitmapRegatta = regattasBitmap;
                        mc.getStyle().addImage("regattas", bitmapRegatta);
                        SymbolLayer layerRegatta = new SymbolLayer("regattas", "regattas");
                        layerRegatta.setProperties(
                                iconImage("regattas"),
                                iconAllowOverlap(true),
                                PropertyFactory.iconOffset(literal(new float[]{0f, -14f}))
                        );
                        // The layer is placed above clusteredPoi when that layer exists, otherwise
                        // on top of the style.
                        if (mc.getStyle().getLayer("clusteredPoi") != null) {
                            mc.getStyle().addLayerAbove(layerRegatta, "clusteredPoi");
                        } else {
                            mc.getStyle().addLayer(layerRegatta);
                        }
                    }
                } else {
                    // With no regattas, the source is removed but the regattas layer and image
                    // stay. A later run then takes the creation branch and adds them again.
                    if (mc.getStyle().getSource("regattas") != null) {
                        mc.getStyle().removeSource("regattas");
                    }
                }

                // The first run creates the buoy source, images and layer. Later runs only replace
                // the source data.
                if (mc.getStyle() != null && mc.getStyle().getSource("regattasBuoys") == null) {
                    Feature feature;
                    for (Map.Entry<Point, Feature> pointFeatureEntry : mapPointFeature.entrySet()) {
                        feature = pointFeatureEntry.getValue();
                        listBuoys.add(feature);
                    }

                    FeatureCollection transitCollection = FeatureCollection.fromFeatures(listBuoys);
                    GeoJsonSource geoJsonSource = new GeoJsonSource("regattasBuoys", transitCollection);
                    mc.getStyle().addSource(geoJsonSource);
                    Bitmap bitmap1 = buoysBitmap.get(0);
                    Bitmap bitmap2 = buoysBitmap.get(1);
                    Bitmap bitmap3 = buoysBitmap.get(2);

                    // Images are added only when absent, so bitmaps registered earlier under these
                    // names are kept.
                    if (mc.getStyle().getImage("regattaRacesBuoys-0") == null) {
                        mc.getStyle().addImage("regattaRacesBuoys-0", bitmap1);
                    }

                    if (mc.getStyle().getImage("regattaRacesBuoys-1") == null) {
                        mc.getStyle().addImage("regattaRacesBuoys-1", bitmap2);
                    }

                    if (mc.getStyle().getImage("regattaRacesBuoys-2") == null) {
                        mc.getStyle().addImage("regattaRacesBuoys-2", bitmap3);
                    }

                    SymbolLayer layerRegattaBuoys = new SymbolLayer("regattasBuoys", "regattasBuoys");
                    layerRegattaBuoys.setProperties(
                            iconImage(
                                    match(Expression.get("buoyType"), literal("regattaRacesBuoys-0"),
                                            stop("1", literal("regattaRacesBuoys-1")),
                                            stop("2", literal("regattaRacesBuoys-2")))
                            ),
                            iconSize(.75f),
                            iconAllowOverlap(true),
                            PropertyFactory.iconOffset(literal(new float[]{4f, -12f}))
                    );

                    // Buoys are drawn above the regattas layer when it exists, so they are not
                    // hidden under regatta icons.
                    if (mc.getStyle().getLayer("regattas") != null) {
                        mc.getStyle().addLayerAbove(layerRegattaBuoys, "regattas");
                    } else {
                        mc.getStyle().addLayer(layerRegattaBuoys);
                    }
                } else if (mc.getStyle() != null) {
                    GeoJsonSource geoJsonSource = (GeoJsonSource) mc.getStyle().getSourceAs("regattasBuoys");
                    if (geoJsonSource != null) {
                        Feature feature;
                        for (Map.Entry<Point, Feature> pointFeatureEntry : mapPointFeature.entrySet()) {
                            feature = pointFeatureEntry.getValue();
                            listBuoys.add(feature);
                        }
                        FeatureCollection transitCollection = FeatureCollection.fromFeatures(listBuoys);
                        geoJsonSource.setGeoJson(transitCollection);
                    }
                }

                if (mc.getStyle() != null && mc.getStyle().getSource("regattasLines") == null) {
                    // The line source and layer are created only when at least one race has a
                    // trace. Until then, each run retries creation.
                    if (dataTrace.size() > 0) {
                        Feature feature;
                        for (Map.Entry<RegattaRace, Feature> pointFeatureEntry : dataTrace.entrySet()) {
                            feature = pointFeatureEntry.getValue();
                            listLines.add(feature);
                        }
                        FeatureCollection transitCollection = FeatureCollection.fromFeatures(listLines);
                        GeoJsonSource geoJsonSource = new GeoJsonSource("regattasLines", transitCollection);
                        mc.getStyle().addSource(geoJsonSource);

                        Style s = mc.getStyle();
                        LineLayer routeLine = new LineLayer("regattasLines", "regattasLines");
                        routeLine.setProperties(
                                lineColor(MainActivity.regattaRaceColor),
                                lineWidth(5f),
                                lineOpacity(0.2f)
                        );
                        // The trace layer goes below regattasBuoys, which the block above
                        // guarantees exists by now, so lines never cover the buoy icons.
                        s.addLayerBelow(routeLine, "regattasBuoys");
                    }
                } else if (mc.getStyle() != null) {
                    GeoJsonSource geoJsonSource = (GeoJsonSource) mc.getStyle().getSourceAs("regattasLines");
                    if (geoJsonSource != null) {
                        Feature feature;
                        // On refresh, an empty dataTrace clears the lines, because an empty
                        // collection replaces the old data.
                        for (Map.Entry<RegattaRace, Feature> pointFeatureEntry : dataTrace.entrySet()) {
                            feature = pointFeatureEntry.getValue();
                            listLines.add(feature);
                        }
                        FeatureCollection transitCollection = FeatureCollection.fromFeatures(listLines);
                        geoJsonSource.setGeoJson(transitCollection);
                    }
                }
            }
        }
    }
}
