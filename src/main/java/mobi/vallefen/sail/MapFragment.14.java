package mobi.vallefen.sail;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

public class MapFragment extends Fragment {

    public static List<Feature> list;

    public static Bitmap eventMarkerBitmap;
    public static Bitmap eventClusterBitmap;
    public static Bitmap favBitmap;

    public Location location;

    static class EventsAsync extends AsyncTask<ArrayList<Event>, Void, FeatureCollection> {
        @SuppressLint("StaticFieldLeak")
        MapboxMap mapboxMapE;
        FeatureCollection data;
        boolean show;

        EventsAsync(MapboxMap mapboxMapE, boolean show) {
            this.mapboxMapE = mapboxMapE;
            this.show = show;
        }


        @SafeVarargs
        @Override
        protected final FeatureCollection doInBackground(ArrayList<Event>... arrayLists) {
            List<Feature> list = new ArrayList<>();
            try {
                if (arrayLists[0].size() > 0) {
                    for (Event p : arrayLists[0]) {
                        if (p.location != null) {
                            boolean filtered = false;
                            boolean filteredO = EventsFilters.getInstance().showOnMap;
                            if(filteredO) {
                                filtered = EventsFilters.getInstance().group == 1 && !p.fav;
                                if (!filtered && EventsFilters.getInstance().days > 0) {
                                    int days = EventsFilters.getInstance().days;
                                    if (p.start != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.add(Calendar.DATE, days);
                                        Date searchNextDate = c.getTime();
                                        // hide events already running or starting after the searched period
                                        if(p.start.getTime() <= new Date().getTime() &&
                                                (p.end == null || p.end.getTime() >= new Date().getTime()) ||
                                                p.start.getTime() >= searchNextDate.getTime() &&
                                                        (p.end == null || p.end.getTime() >= searchNextDate.getTime())){
                                            filtered = true;
                                        }
                                    } else {
                                        // With a day window set, an event with no start date
                                        // cannot be placed in the window, so it is hidden.
                                        filtered = true;
                                    }
                                }
                                if (!filtered && !EventsFilters.getInstance().searchText.equals("")) {
                                    if (!p.name.toLowerCase().contains(EventsFilters.getInstance().searchText.toLowerCase())) {
                                        filtered = true;
                                    }
                                }
                                // The distance check is skipped when the current location is
                                // unknown, so in that case no event is hidden by distance.
                                if (EventsFilters.getInstance().distance != null) {
                                    if (!filtered && EventsFilters.getInstance().distance > 0 && Sailing.getInstance().currentLocation != null) {
                                        // Location stores latitude as Y and longitude as X, so the
                                        // point's Y and X are swapped into latitude and longitude
                                        // here.
                                        Location locationTemp = new Location("");
                                        locationTemp.setLatitude(p.location.getY());
                                        locationTemp.setLongitude(p.location.getX());
                                        // The distance filter is in kilometres and distanceTo
                                        // returns metres, hence the factor of 1000. Example:
                                        // distance 5 hides events more than 5000 m from the
                                        // current location.
                                        if ((double) locationTemp.distanceTo(Sailing.getInstance().currentLocation) > EventsFilters.getInstance().distance * 1000) {
                                            filtered = true;
                                        }
                                    }
                                } else {
                                    // A null distance hides every event while the filters are
                                    // active, not just those out of range.
                                    filtered = true;
                                }
                            }

                            boolean filteredO2 = false;
                            // This check runs whether or not the filters apply, so an event whose
                            // start is already past is never drawn, even when showOnMap is off.
                            if(p.start != null && p.start.getTime() < new Date().getTime()) {
                                filteredO2 = true;
                            }

                            if (!filtered && !filteredO2) {
                                // GeoJSON points take longitude first, which is the coordinate's
                                // x.
                                Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getCoordinate().x, p.location.getCoordinate().y));
                                feature.addStringProperty("id", Integer.toString(p.id));
                                // The flag is stored as the text "true" or "false" because the
                                // favourites layer filter compares against the string "true".
                                feature.addStringProperty("fav", String.valueOf(p.fav));
                                list.add(feature);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        // The result stays null when nothing passes the filters, and onPostExecute
                        // then draws nothing.
                        data = (FeatureCollection.fromFeatures(list));
                    }
                }
            } catch(Exception e) {
                // Any exception while filtering leaves data as it was before the failure, usually
                // null, so a bad event can hide every event.
                e.printStackTrace();
            }
            return data;
        }

        @UiThread
        @Override
        protected void onPostExecute(FeatureCollection features) {
            // Old event layers are cleared before the show and null checks, so hiding events or an
            // empty result still removes the previous markers.
            EventBus.getDefault().post(new ClearMapEvent("events"));

            if(!show) return;
            if(features == null) return;

            if (mapboxMapE != null && mapboxMapE.getStyle() != null) {
                // Layers are only built when the "events" source is missing. If the source still
                // exists, the new features are not applied to it.
                if (mapboxMapE.getStyle().getSource("events") == null) {

                    //add event source
                    GeoJsonSource source = new GeoJsonSource("events",
                            features, new GeoJsonOptions()
                            .withCluster(true)
                            .withClusterMaxZoom(16)
                            .withClusterRadius(16));

                    // Cluster settings give the "point_count" property used by the layer filters
                    // below. Points merge within 16 px at zoom levels up to 16.
                    mapboxMapE.getStyle().addSource(source);

                    //add events layer
                    SymbolLayer eventLayer = new SymbolLayer("events", "events");

                    Bitmap markerBitmapEvent = eventMarkerBitmap;

                    if (mapboxMapE.getStyle() != null) {
                        if (mapboxMapE.getStyle().getImage("events") == null) {
                            // The image is added once per style. A null bitmap, if any, comes from
                            // the static field, which must be set before this task runs.
                            mapboxMapE.getStyle().addImage("events", markerBitmapEvent);
                        }
                    }

                    // The marker is scaled down and shifted 14 px up so the pin tip sits on the
                    // point.
                    float sizeEvent = 0.29f;

                    eventLayer.setProperties(
                            iconImage("events"),
                            iconSize(sizeEvent),
                            iconAllowOverlap(true),
                            iconOffset(literal(new float[]{0f, -14f}))
                    );
                    // Single points only. Clustered features carry point_count and are drawn by
                    // the cluster layer instead.
                    eventLayer.setFilter(
                            Expression.not(Expression.has("point_count"))
                    );

                    // The first anchor layer found decides the stacking position. Only "me" places
                    // events below it, so the user's marker stays on top.
                    if(mapboxMapE.getStyle().getLayer("clusteredPoiNumbers") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "clusteredPoiNumbers");
                    } else if(mapboxMapE.getStyle().getLayer("sign-1") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "sign-1");
                    } else if(mapboxMapE.getStyle().getLayer("user-danger-areas") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "user-danger-areas");
                    } else if(mapboxMapE.getStyle().getLayer("areas-0") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "areas-0");
                    } else if(mapboxMapE.getStyle().getLayer("me") != null) {
                        mapboxMapE.getStyle().addLayerBelow(eventLayer, "me");
                    } else if(mapboxMapE.getStyle().getLayer("waterObjects") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "waterObjects");
                    } else {
                        mapboxMapE.getStyle().addLayer(eventLayer);
                    }


                    //add clustered events layer
                    SymbolLayer eventCLusterLayer = new SymbolLayer("clusteredEvents", "events");
                    Bitmap clusterEventBitmap = eventClusterBitmap;

                    if (mapboxMapE.getStyle() != null) {
                        if (mapboxMapE.getStyle().getImage("clusteredEvents") == null) {
                            mapboxMapE.getStyle().addImage("clusteredEvents", clusterEventBitmap);
                        }
                    }

                    eventCLusterLayer.setProperties(
                            iconImage("clusteredEvents"),
                            iconSize(1f),
                            iconAllowOverlap(true)
                    );
                    // The "point_count" property exists only on clusters, so this shows clusters
                    // and none of the single points.
                    eventCLusterLayer.setFilter(
                            Expression.gt(
                                    Expression.toNumber(get("point_count")),
                                    literal(0)
                            )
                    );

                    // Cluster icons go above single markers, and the count text goes above the
                    // cluster icons, so numbers stay readable.
                    if (mapboxMapE.getStyle().getLayer("events") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventCLusterLayer, "events");
                    } else {
                        mapboxMapE.getStyle().addLayer(eventCLusterLayer);
                    }

                    //add event cluster number layer
                    SymbolLayer eventClusterNumberLayer = new SymbolLayer("clusteredEventsNumbers", "events");
                    // Cluster counts are drawn as white bold text over the cluster icon. No filter
                    // is set here, so single points also get a label, but their point_count is
                    // empty.
                    eventClusterNumberLayer.setProperties(
                            textField(Expression.toString(get("point_count"))),
                            textSize(12f),
                            textColor(Color.WHITE),
                            textIgnorePlacement(true),
                            textAllowOverlap(true),
                            textFont(new String[]{"Klokantech Noto Sans Bold"})
                    );
                    if (mapboxMapE.getStyle().getLayer("clusteredEvents") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventClusterNumberLayer, "clusteredEvents");
                    } else {
                        mapboxMapE.getStyle().addLayer(eventClusterNumberLayer);
                    }

                    //add event fav layer
                    if (mapboxMapE.getStyle() != null) {
                        if (mapboxMapE.getStyle().getSource("events") != null) {
                            if (mapboxMapE.getStyle().getLayer("eventsFavs") == null) {
                                SymbolLayer eventFavLayer = new SymbolLayer("eventsFavs", "events");

                                if (mapboxMapE.getStyle().getImage("eventFavIcon") == null) {
                                    mapboxMapE.getStyle().addImage("eventFavIcon", MapFragment.favBitmap);
                                }

                                // The offset moves the star toward the marker's upper right.
                                // Because icon offsets scale with icon size, these large numbers
                                // give a small shift.
                                float iconSize = 0.2f;

                                eventFavLayer.setProperties(
                                        iconImage("eventFavIcon"),
                                        iconSize(iconSize),
                                        iconAllowOverlap(true),
                                        iconOffset(literal(new float[]{65f, -145f}))
                                );
                                // Matches the string property written in doInBackground. A boolean
                                // literal would not match it.
                                eventFavLayer.setFilter(
                                        Expression.eq(Expression.get("fav"), "true")
                                );

                                // The favourites layer is added only when the "events" layer
                                // exists, so it always sits above the markers.
                                if (mapboxMapE.getStyle().getLayer("events") != null) {
                                    mapboxMapE.getStyle().addLayerAbove(eventFavLayer, "events");
                                }
                            }
                        }
                    }
                }
            }
        }


    }

    static class PoiAsync extends AsyncTask<ArrayList<Poi>, Void, FeatureCollection> {
        MapboxMap mapboxMapP;
        @SuppressLint("StaticFieldLeak")
        FeatureCollection data;
        @SuppressLint("StaticFieldLeak")
        FeatureCollection dataPremium;
        boolean show;

        PoiAsync(MapboxMap mapboxMapP, boolean show) {
            this.mapboxMapP = mapboxMapP;
            this.show = show;
        }


        @SafeVarargs
        @Override
        protected final FeatureCollection doInBackground(ArrayList<Poi>... arrayLists) {
            List<Feature> list = new ArrayList<>();
            List<Feature> listP = new ArrayList<>();
            try {
                if (arrayLists[0].size() > 0) {
                    for (Poi p : arrayLists[0]) {
                        if (p.location != null) {
                            boolean filtered = false;
                            boolean filteredO = PoiFilters.getInstance().showOnMap;
                            if(filteredO) {
                                // When group is 1, only favourite POIs are kept.
                                filtered = PoiFilters.getInstance().group == 1 && !p.fav;

                                // A category of 0 or less means any category. Otherwise only that
                                // category passes.
                                if (!filtered && PoiFilters.getInstance().category > 0) {
                                    if (!PoiFilters.getInstance().category.equals(p.category)) {
                                        filtered = true;
                                    }
                                }
                                // Unlike events, POIs have no null guard on distance, and a null
                                // location makes the distance check skip.
                                if (!filtered && PoiFilters.getInstance().distance > 0 && Sailing.getInstance().currentLocation != null) {
                                    Location locationTemp = new Location("");
                                    locationTemp.setLatitude(p.location.getY());
                                    locationTemp.setLongitude(p.location.getX());
                                    // The distance setting is in kilometres, compared against
                                    // distanceTo in metres.
                                    if (locationTemp.distanceTo(Sailing.getInstance().currentLocation) > PoiFilters.getInstance().distance * 1000) {
                                        filtered = true;
                                    }
                                }
                                if (!filtered && !PoiFilters.getInstance().searchText.equals("")) {
                                    if (!p.name.toLowerCase().contains(PoiFilters.getInstance().searchText.toLowerCase())) {
                                        filtered = true;
                                    }
                                }
                            }

                            if (!filtered) {
                                Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getCoordinate().x, p.location.getCoordinate().y));
                                feature.addStringProperty("id", Integer.toString(p.id));
                                feature.addStringProperty("category", Integer.toString(p.category));
                                feature.addStringProperty("fav", String.valueOf(p.fav));
                                // Premium is stored as 1 or 0 so style expressions can compare it
                                // as a number. Premium features are placed in both lists.
                                feature.addNumberProperty("premium", p.premium() ? 1 : 0);
                                if(p.premium()) {
                                    listP.add(feature);
                                }
                                list.add(feature);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        data = (FeatureCollection.fromFeatures(list));
                    }
                    if (listP.size() > 0) {
                        // dataPremium is filled, but only data is returned. The premium set is
                        // reachable only through this field.
                        dataPremium = (FeatureCollection.fromFeatures(listP));
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return data;
        }


    }}
