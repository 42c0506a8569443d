package mobi.vallefen.sail;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.callbacks.LoadingEvent;
import mobi.vallefen.helpers.WaterObjectsAsyncData;

import org.greenrobot.eventbus.EventBus;

import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillPattern;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;

public class MapFragment extends Fragment {
    public static ArrayList<Integer> dangerAreasIds = new ArrayList<>();
    public static ArrayList<Integer> signsIds = new ArrayList<>();
    public static ArrayList<Integer> signsAreasIds = new ArrayList<>();
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();
    public static Map<Integer, Bitmap> signsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasPatternBitmap = new HashMap<>();

    /**
     * Builds map layers from FeatureCollections keyed by small integers. Keys 0 to 3 of the result
     * map feed the water object and danger area layers. The signs, signsAreas and
     * signsAreasMarkers maps are filled on the instance and drawn on the UI thread after the
     * background work.
     */
    public static class WaterObjectsAsync extends AsyncTask<WaterObjectsAsyncData, Void, Map<Integer, FeatureCollection>> {
        MapboxMap mapboxMapWO;
        boolean main;
        Map<Integer, FeatureCollection> signs = new HashMap<>();
        Map<Integer, FeatureCollection> signsAreas = new HashMap<>();
        Map<Integer, FeatureCollection> signsAreasMarkers = new HashMap<>();

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> result) {
            if (main) {
                EventBus.getDefault().post(new ClearMapEvent("waterObjects"));
            }

            // Keys 0 to 3 are checked one by one, so any subset may be present. A missing key just
            // skips that layer, and an empty result skips all four.
            if (result.size() > 0) {

                //water objects (key 0)
                if (!isCancelled() && result.containsKey(0) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    // Source and layer share the id "waterObjects". Adding it again while a source
                    // or layer with that id still exists is rejected by the style, so the earlier
                    // layer must be cleared first, as the main branch above requests.
                    GeoJsonSource geoJsonSourceWO = new GeoJsonSource("waterObjects", result.get(0));
                    mapboxMapWO.getStyle().addSource(geoJsonSourceWO);
                    FillLayer waterObjectsLayer = new FillLayer("waterObjects", "waterObjects");
                    waterObjectsLayer.setProperties(
                            fillColor(Color.rgb(0, 0, 255)),
                            fillOpacity(.1f)
                    );
                    waterObjectsLayer.setMinZoom(7);
                    // Water objects go below the first existing layer in a fixed order: first POI
                    // category, clustered POI, clustered events, then "me". This keeps the
                    // translucent fill under every marker layer. With no anchor found, the layer
                    // is added on top.
                    if (poiCategoriesIds.size() > 0) {
                        if (mapboxMapWO.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(0))) != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "poi-" + Integer.toString(poiCategoriesIds.get(0)));
                        } else if (mapboxMapWO.getStyle().getLayer("clusteredPoi") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredPoi");
                        } else if (mapboxMapWO.getStyle().getLayer("clusteredEvents") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredEvents");
                        } else if (mapboxMapWO.getStyle().getLayer("me") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "me");
                        } else {
                            mapboxMapWO.getStyle().addLayer(waterObjectsLayer);
                        }
                    } else {
                        if (mapboxMapWO.getStyle().getLayer("clusteredPoi") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredPoi");
                        } else if (mapboxMapWO.getStyle().getLayer("clusteredEvents") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredEvents");
                        } else if (mapboxMapWO.getStyle().getLayer("me") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "me");
                        } else {
                            mapboxMapWO.getStyle().addLayer(waterObjectsLayer);
                        }
                    }
                }
                //dangerAreas-0
                if (!isCancelled() && result.containsKey(1) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    // Only this block swallows exceptions, for example a duplicate "areas-0" id.
                    // In that case the following add is skipped and 0 is not recorded in
                    // dangerAreasIds.
                    try {
                        GeoJsonSource geoJsonSourceAreas0 = new GeoJsonSource("areas-0", result.get(1));
                        mapboxMapWO.getStyle().addSource(geoJsonSourceAreas0);
                        FillLayer areasLayer0 = new FillLayer("areas-0", "areas-0");
                        areasLayer0.setProperties(
                                fillColor(Color.rgb(255, 0, 0)),
                                fillOpacity(.4f)
                        );
                        areasLayer0.setMinZoom(9);

                        // Danger area 0 sits below user danger areas, events, POI, clustered POI,
                        // user traces and "me", taking the first of these that exists. It
                        // therefore stays under every interactive layer.
                        if (mapboxMapWO.getStyle().getLayer("user-danger-areas") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "user-danger-areas");
                        } else {
                            if (mapboxMapWO.getStyle().getLayer("events") != null) {
                                mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "events");
                            } else {
                                if (poiCategoriesIds.size() > 0 && mapboxMapWO.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(0))) != null) {
                                    mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "poi-" + Integer.toString(poiCategoriesIds.get(0)));
                                } else {
                                    if (mapboxMapWO.getStyle().getLayer("clusteredPoi") != null) {
                                        mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "clusteredPoi");
                                    } else {
                                        if (mapboxMapWO.getStyle().getLayer("usersTraces-1") != null) {
                                            mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "usersTraces-1");
                                        } else {
                                            if (mapboxMapWO.getStyle().getLayer("me") != null) {
                                                mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "me");
                                            } else {
                                                mapboxMapWO.getStyle().addLayer(areasLayer0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        dangerAreasIds.add(0);
                    } catch (Exception e) {}
                }
                //dangerAreas-1
                if (!isCancelled() && result.containsKey(2) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    GeoJsonSource geoJsonSourceAreas1 = new GeoJsonSource("areas-1", result.get(2));
                    mapboxMapWO.getStyle().addSource(geoJsonSourceAreas1);
                    FillLayer areasLayer1 = new FillLayer("areas-1", "areas-1");
                    areasLayer1.setProperties(
                            fillColor(Color.rgb(120, 120, 0)),
                            fillOpacity(.6f)
                    );
                    areasLayer1.setMinZoom(7);

                    // Areas 1 and 2 are put below "areas-0", so the stronger red zone draws on top
                    // of them. If "areas-0" is absent they go on top of the whole style. This
                    // order only holds because key 1 is handled before keys 2 and 3 within this
                    // call.
                    if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                        mapboxMapWO.getStyle().addLayerBelow(areasLayer1, "areas-0");
                    } else {
                        mapboxMapWO.getStyle().addLayer(areasLayer1);
                    }
                    // The recorded ids let other code find and remove "areas-1" and similar layers
                    // later. The list is static and shared by every task, so repeated runs can add
                    // the same id twice.
                    dangerAreasIds.add(1);
                }
                //dangerAreas-2
                if (!isCancelled() && result.containsKey(3) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    GeoJsonSource geoJsonSourceAreas2 = new GeoJsonSource("areas-2", result.get(3));
                    mapboxMapWO.getStyle().addSource(geoJsonSourceAreas2);
                    FillLayer areasLayer2 = new FillLayer("areas-2", "areas-2");
                    areasLayer2.setProperties(
                            fillColor(Color.rgb(32, 158, 0)),
                            fillOpacity(.2f)
                    );
                    areasLayer2.setMinZoom(7);

                    if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                        mapboxMapWO.getStyle().addLayerBelow(areasLayer2, "areas-0");
                    } else {
                        mapboxMapWO.getStyle().addLayer(areasLayer2);
                    }
                    dangerAreasIds.add(2);
                }
            }

            //SIGNS
            if (signs.size() > 0) {
                // Unlike the blocks above, the sign loops do not check isCancelled, so a cancelled
                // task's result can still add sign layers if onPostExecute runs.
                for (Map.Entry<Integer, FeatureCollection> sign : signs.entrySet()) {
                    if (mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                        Bitmap sign1 = null;
                        if (signsMarkerBitmap.containsKey(sign.getKey())) {
                            sign1 = signsMarkerBitmap.get(sign.getKey());
                        }
                        // A sign with no cached bitmap is skipped entirely: no source, no layer,
                        // and no id is recorded.
                        if (sign1 != null) {
                            GeoJsonSource signsSource = new GeoJsonSource("sign-" + Integer.toString(sign.getKey()), sign.getValue());
                            mapboxMapWO.getStyle().addSource(signsSource);
                            // The image is added only when missing, because image names are shared
                            // across runs while sources and layers are created anew.
                            if (mapboxMapWO.getStyle().getImage("sign-" + Integer.toString(sign.getKey())) == null)
                                mapboxMapWO.getStyle().addImage("sign-" + Integer.toString(sign.getKey()), sign1);

                            // Default icon scale is 0.35. Keys 6 to 9 use 0.25, key 12 uses 0.6,
                            // and key 14 uses 0.12. Key 14 also becomes visible earlier, from zoom
                            // 10 instead of 12.
                            float iconSize = .35f;
                            if (sign.getKey() >= 6 && sign.getKey() <= 9) {
                                iconSize = .25f;
                            }
                            if (sign.getKey() == 12) {
                                iconSize = .6f;
                            }
                            if (sign.getKey() == 14) {
                                iconSize = .12f;
                            }
                            SymbolLayer signsLayer = new SymbolLayer("sign-" + Integer.toString(sign.getKey()), "sign-" + Integer.toString(sign.getKey()));
                            signsLayer.setProperties(
                                    iconImage("sign-" + Integer.toString(sign.getKey())),
                                    iconSize(iconSize),
                                    iconAllowOverlap(true),
                                    iconOffset(literal(new float[]{0f, -.5f}))
                            );
                            if (sign.getKey() == 14) {
                                signsLayer.setMinZoom(10);
                            } else {
                                signsLayer.setMinZoom(12);
                            }


                            // Signs are placed above the danger areas so the fills never hide
                            // them, anchored on "areas-0" or, failing that, "areas-2".
                            if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                                mapboxMapWO.getStyle().addLayerAbove(signsLayer, "areas-0");
                            } else {
                                if (mapboxMapWO.getStyle().getLayer("areas-2") != null) {
                                    mapboxMapWO.getStyle().addLayerAbove(signsLayer, "areas-2");
                                } else {
                                    mapboxMapWO.getStyle().addLayer(signsLayer);
                                }
                            }

                            signsIds.add(sign.getKey());
                        }
                    }
                }
            }

            //SIGNS AREAS
            if (signsAreas.size() > 0) {
                for (Map.Entry<Integer, FeatureCollection> signsArea : signsAreas.entrySet()) {
                    if (mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                        // A missing pattern bitmap still creates the area, but as a fully
                        // transparent white fill. The source and layer exist but show nothing.
                        Bitmap signAreaPatternBitmap = null;
                        if (signsAreasPatternBitmap.containsKey(signsArea.getKey())) {
                            signAreaPatternBitmap = signsAreasPatternBitmap.get(signsArea.getKey());
                            // The "pattern-" image is registered before the layer refers to it
                            // through fillPattern.
                            if (signAreaPatternBitmap != null && mapboxMapWO.getStyle().getImage("pattern-" + signsArea.getKey()) == null) {
                                mapboxMapWO.getStyle().addImage("pattern-" + signsArea.getKey(), signAreaPatternBitmap);
                            }
                        }
                        GeoJsonSource geoJsonSourceSignsAreas = new GeoJsonSource("signsAreas-" + signsArea.getKey(), signsArea.getValue());
                        mapboxMapWO.getStyle().addSource(geoJsonSourceSignsAreas);
                        FillLayer signsAreasLayer = new FillLayer("signsAreas-" + signsArea.getKey(), "signsAreas-" + signsArea.getKey());
                        if (signAreaPatternBitmap != null) {
                            signsAreasLayer.setProperties(
                                    fillPattern("pattern-" + signsArea.getKey()),
                                    fillOpacity(.4f)
                            );
                        } else {
                            signsAreasLayer.setProperties(
                                    fillColor(Color.rgb(255, 255, 255)),
                                    fillOpacity(0f)
                            );
                        }
                        signsAreasLayer.setMinZoom(12);

                        if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                            mapboxMapWO.getStyle().addLayerAbove(signsAreasLayer, "areas-0");
                        } else {
                            if (mapboxMapWO.getStyle().getLayer("areas-2") != null) {
                                mapboxMapWO.getStyle().addLayerAbove(signsAreasLayer, "areas-2");
                            } else {
                                mapboxMapWO.getStyle().addLayer(signsAreasLayer);
                            }
                        }
                        signsAreasIds.add(signsArea.getKey());
                    }
                }
            }

            //SIGNS AREAS MARKERS
            if (signsAreasMarkers.size() > 0) {
                for (Map.Entry<Integer, FeatureCollection> signsAreasMarker : signsAreasMarkers.entrySet()) {
                    if (mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                        Bitmap sign1 = null;
                        if (signsAreasMarkerBitmap.containsKey(signsAreasMarker.getKey())) {
                            sign1 = signsAreasMarkerBitmap.get(signsAreasMarker.getKey());
                        }
                        if (sign1 != null) {
                            GeoJsonSource signsAreasMarkerSource = new GeoJsonSource("signsAreasMarkers-" + signsAreasMarker.getKey(), signsAreasMarker.getValue());
                            mapboxMapWO.getStyle().addSource(signsAreasMarkerSource);
                            if (mapboxMapWO.getStyle().getImage("signsAreasMarkers-" + signsAreasMarker.getKey()) == null)
                                mapboxMapWO.getStyle().addImage("signsAreasMarkers-" + signsAreasMarker.getKey(), sign1);

                            // Marker layers are put just above their own "signsAreas-" layer with
                            // the same key, so each area's marker draws over its fill. The pattern
                            // fills are processed first so those layers already exist here.
                            SymbolLayer signsAreasMarkerLayer = new SymbolLayer("signsAreasMarkers-" + signsAreasMarker.getKey(), "signsAreasMarkers-" + signsAreasMarker.getKey());
                            signsAreasMarkerLayer.setProperties(
                                    iconImage("signsAreasMarkers-" + signsAreasMarker.getKey()),
                                    iconSize(.25f),
                                    iconAllowOverlap(true),
                                    iconOffset(literal(new float[]{0f, -.5f}))
                            );
                            signsAreasMarkerLayer.setMinZoom(10);
                            if (mapboxMapWO.getStyle().getLayer("signsAreas-" + signsAreasMarker.getKey()) != null) {
                                mapboxMapWO.getStyle().addLayerAbove(signsAreasMarkerLayer, "signsAreas-" + signsAreasMarker.getKey());
                            } else {
                                if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                                    mapboxMapWO.getStyle().addLayerAbove(signsAreasMarkerLayer, "areas-0");
                                } else {
                                    mapboxMapWO.getStyle().addLayer(signsAreasMarkerLayer);
                                }
                            }
                            // Marker keys are added to signsAreasIds, the same list as area keys.
                            // One key can therefore appear twice, once for the fill and once for
                            // the marker.
                            signsAreasIds.add(signsAreasMarker.getKey());
                        }
                    }
                }
            }
            // Posted on every run, even when nothing was drawn, to signal that loading has
            // finished.
            EventBus.getDefault().post(new LoadingEvent(true));
        }

        @Override
        protected void onCancelled() {
        }
    }
}
