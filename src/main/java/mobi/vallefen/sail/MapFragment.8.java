package mobi.vallefen.sail;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.animation.LinearInterpolator;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.PoiPremiumAnimationEvent;
import mobi.vallefen.callbacks.UserEmergencyAnimationCallback;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMPoi;
import org.greenrobot.eventbus.Subscribe;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

public class MapFragment extends Fragment {

    public static List<Feature> list;
    public static SharedPreferences sharedPreferences;
    Handler poiAnimationHandler;
    Handler poiClusterAnimationHandler;
    Handler userEmergencyAnimationHandler;

    public AnimatorSet premiumPoiAnimatorSet;

    public MapboxMap mapboxMap;

    public void loadPoiToMap() {
        // A null mapboxMap does not retry; it falls through to the loading branch below. Only a
        // map whose style is still loading is polled again every second.
        if (mapboxMap != null && mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                public void run() {
                    // The fragment may be detached by the time the timer fires. In that case the
                    // retry is dropped instead of touching a missing activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> MapFragment.this.loadPoiToMap());
                    }
                }
            }, 1000);
        } else {
            // The Realm instance from getDefaultInstance is never closed in this method.
            Realm realm = Realm.getDefaultInstance();

            // When POIs are shown on the map, the list is reloaded from Realm only if allPoi is
            // not set, so an existing full list is kept. When they are hidden, the list is always
            // reloaded.
            if(PoiFilters.getInstance().showOnMap) {
                if(!Sailing.getInstance().allPoi) {
                    RealmResults<RMPoi> rmpoiResults = realm.where(RMPoi.class).findAll();
                    Sailing.getInstance().poi.clear();
                    if (rmpoiResults.size() > 0) {
                        for (RMPoi rmpoi : rmpoiResults) {
                            Sailing.getInstance().poi.add(new Poi(rmpoi));
                        }
                    }
                }
            } else {
                RealmResults<RMPoi> rmpoiResults = realm.where(RMPoi.class).findAll();
                Sailing.getInstance().poi.clear();
                for (RMPoi rmpoi : rmpoiResults) {
                    Sailing.getInstance().poi.add(new Poi(rmpoi));
                }
            }
            // An empty list skips the async load entirely, so the layers from an earlier load stay
            // on the map.
            if (Sailing.getInstance().poi.size() > 0) {
                boolean showPoiLayer = true;
                // The layer is shown by default, and that default is used when there is no
                // activity to read preferences from.
                if (getActivity() != null) {
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showPoiLayer = sharedPreferences.getBoolean("showPoiLayer", true);
                }

                MapFragment.PoiAsync poiAsync = new MapFragment.PoiAsync(mapboxMap, showPoiLayer);
                poiAsync.execute(Sailing.getInstance().poi);
            }
        }

    }

    public void loadRoute() {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {

            //check if route point icon in style exist
            if(mapboxMap.getStyle().getImage("route-point-ico") == null) {
                Bitmap image = BitmapFactory.decodeResource(
                        this.getResources(), R.drawable.ic_orange_donut);
                mapboxMap.getStyle().addImage("route-point-ico", image);
            }

            //check if marker point icon in style exist
            if(mapboxMap.getStyle().getImage("marker-place") == null) {
                Bitmap image = BitmapFactory.decodeResource(
                        this.getResources(), R.drawable.ic_marker_place);
                mapboxMap.getStyle().addImage("marker-place", image);
            }

            //REMOVE FROM STYLE
            if(mapboxMap.getStyle().getLayer("routePoints") != null) {
                mapboxMap.getStyle().removeLayer("routePoints");
            }
            if(mapboxMap.getStyle().getLayer("routeLastPoint") != null) {
                mapboxMap.getStyle().removeLayer("routeLastPoint");
            }
            if(mapboxMap.getStyle().getLayer("routes") != null) {
                mapboxMap.getStyle().removeLayer("routes");
            }
            if(mapboxMap.getStyle().getSource("routePoints") != null) {
                mapboxMap.getStyle().removeSource("routePoints");
            }
            if(mapboxMap.getStyle().getSource("routeLastPoint") != null) {
                mapboxMap.getStyle().removeSource("routeLastPoint");
            }
            if(mapboxMap.getStyle().getSource("routes") != null) {
                mapboxMap.getStyle().removeSource("routes");
            }
            //CREATE NEW ROUTE
            if(Sailing.getInstance().isRoute()) {
                ArrayList<Feature> pointFeatures = new ArrayList<>();
                ArrayList<Feature> lastPointFeatures = new ArrayList<>();
                // Every point except the last goes to the donut layer, and the final point gets
                // its own marker layer. With a single point, only the marker is drawn.
                for (int i = 0; i < Sailing.getInstance().routePoints.size(); i++) {
                    if(i < Sailing.getInstance().routePoints.size() -1) {
                        pointFeatures.add(Feature.fromGeometry(
                                Point.fromLngLat(Sailing.getInstance().routePoints.get(i).getLongitude(), Sailing.getInstance().routePoints.get(i).getLatitude())));
                    } else {
                        lastPointFeatures.add(Feature.fromGeometry(
                                Point.fromLngLat(Sailing.getInstance().routePoints.get(i).getLongitude(), Sailing.getInstance().routePoints.get(i).getLatitude())));
                    }
                }

                GeoJsonSource source = new GeoJsonSource("routePoints",
                        FeatureCollection.fromFeatures(pointFeatures));
                mapboxMap.getStyle().addSource(source);
                SymbolLayer pointLayer = new SymbolLayer("routePoints", "routePoints");
                pointLayer.setProperties(PropertyFactory.iconImage("route-point-ico"),
                        PropertyFactory.iconSize(0.7f),
                        PropertyFactory.iconOffset(literal(new float[] {0f, 0f})),
                        PropertyFactory.iconAllowOverlap(true));

                // Route layers are inserted below "me" when that layer exists, so the user's own
                // position stays drawn on top of the route.
                if(mapboxMap.getStyle().getLayer("me") != null) {
                    mapboxMap.getStyle().addLayerBelow(pointLayer,"me");
                } else {
                    mapboxMap.getStyle().addLayer(pointLayer);
                }

                GeoJsonSource sourceLastPoint = new GeoJsonSource("routeLastPoint",
                        FeatureCollection.fromFeatures(lastPointFeatures));
                mapboxMap.getStyle().addSource(sourceLastPoint);
                SymbolLayer pointLastLayer = new SymbolLayer("routeLastPoint", "routeLastPoint");
                pointLastLayer.setProperties(PropertyFactory.iconImage("marker-place"),
                        PropertyFactory.iconSize(0.7f),
                        PropertyFactory.iconOffset(literal(new float[] {5f, -9f})),
                        PropertyFactory.iconAllowOverlap(true));

                if(mapboxMap.getStyle().getLayer("me") != null) {
                    mapboxMap.getStyle().addLayerBelow(pointLastLayer,"me");
                } else {
                    mapboxMap.getStyle().addLayer(pointLastLayer);
                }

                // JTS coordinates are read as X for longitude and Y for latitude, matching
                // Point.fromLngLat.
                com.vividsolutions.jts.geom.LineString jtsRouteLine = Sailing.getInstance().routeLine;
                if (jtsRouteLine != null) {
                    ArrayList<Point> lineFeatures = new ArrayList<>();
                    for (int i = 0; i < jtsRouteLine.getNumPoints(); i++) {
                        lineFeatures.add(Point.fromLngLat(jtsRouteLine.getPointN(i).getX(), jtsRouteLine.getPointN(i).getY()));
                    }
                    LineString line = LineString.fromLngLats(lineFeatures);

                    GeoJsonSource routesSource = new GeoJsonSource("routes", line);

                    mapboxMap.getStyle().addSource(routesSource);
                    LineLayer routesLayer = new LineLayer("routes", "routes");

                    routesLayer.setProperties(
                            lineWidth(6f),
                            lineColor(getResources().getColor(R.color.grey))
                    );

                    if(mapboxMap.getStyle().getLayer("me") != null) {
                        mapboxMap.getStyle().addLayerBelow(routesLayer,"me");
                    } else {
                        mapboxMap.getStyle().addLayer(routesLayer);
                    }

                }
            }

        } else {
            // When the map or its style is not ready yet, the method polls again after 1 second on
            // the UI thread.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> MapFragment.this.loadRoute());
                    }
                }
            }, 1000);
        }
    }

    public void loadRouteToDo() {
        // Unlike loadPoiToMap and loadRoute, this method does not check mapboxMap for null first.
        if (mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> MapFragment.this.loadRouteToDo());
                    }
                }
            }, 1000);
        } else {
            // The layer is removed before its source, because the map refuses to remove a source
            // that a layer still uses. This keeps repeated calls from adding a duplicate id.
            if(mapboxMap.getStyle().getLayer("routeToDo") != null) {
                mapboxMap.getStyle().removeLayer("routeToDo");
            }

            if(mapboxMap.getStyle().getSource("routeToDo") != null) {
                mapboxMap.getStyle().removeSource("routeToDo");
            }

            // A null route clears the old line and adds nothing, which is how the to-do route gets
            // hidden.
            com.vividsolutions.jts.geom.LineString jtsRouteLine = Sailing.getInstance().getRouteToDo();
            if (jtsRouteLine != null) {
                ArrayList<Point> lineFeatures = new ArrayList<>();
                for (int i = 0; i < jtsRouteLine.getNumPoints(); i++) {
                    lineFeatures.add(Point.fromLngLat(jtsRouteLine.getPointN(i).getX(), jtsRouteLine.getPointN(i).getY()));
                }
                LineString line = LineString.fromLngLats(lineFeatures);

                GeoJsonSource routesSource = new GeoJsonSource("routeToDo", line);

                mapboxMap.getStyle().addSource(routesSource);
                LineLayer routesLayer = new LineLayer("routeToDo", "routeToDo");

                routesLayer.setProperties(
                        lineWidth(6f),
                        lineColor(getResources().getColor(R.color.route))
                );

                // This layer is added on top of the style, not below "me", so the to-do route
                // draws over the route layers added in loadRoute.
                mapboxMap.getStyle().addLayer(routesLayer);
            }
        }
    }

    @Subscribe
    public void onPoiPremiumAnimationEvent(final PoiPremiumAnimationEvent poiPremiumAnimationEvent) {
        if(poiPremiumAnimationEvent.mode.equals("single")) {
            // Like the emergency loop, each mode starts its repeating loop only once. Any mode
            // other than "single" goes to the cluster loop. If mode is null, the equals call
            // throws.
            if(poiAnimationHandler == null) {
                poiAnimationHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startPoiPremiumAnimation();
                        poiAnimationHandler.postDelayed(this, 3000);
                    }
                };

                poiAnimationHandler.post(runnable);
            }
        } else {
            if(poiClusterAnimationHandler == null) {
                poiClusterAnimationHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startPoiPremiumClusterAnimation();
                        poiClusterAnimationHandler.postDelayed(this, 3000);
                    }
                };

                poiClusterAnimationHandler.post(runnable);
            }

        }
    }


    @Subscribe
    public void onUserEmergencyAnimationCallback(final UserEmergencyAnimationCallback userEmergencyAnimationCallback) {
        // The handler is created only once, so repeated events do not stack extra loops. Once
        // started, the loop reposts every 3000 ms with no exit condition.
        if(userEmergencyAnimationHandler == null) {
            userEmergencyAnimationHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startUserEmergencyAnimation();
                    userEmergencyAnimationHandler.postDelayed(this, 3000);
                }
            };

            userEmergencyAnimationHandler.post(runnable);
        }

    }

    public void startUserEmergencyAnimation() {
        // No animators are built unless all three pulse layers exist. A missing layer makes this
        // cycle a no-op, and the repeating handler will try again 3 seconds later.
        if (mapboxMap != null && mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse1") != null
                && mapboxMap.getStyle().getLayer("emergencyPulse2") != null
                && mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
            ValueAnimator growAnimator1 = new ValueAnimator();
            growAnimator1.setFloatValues(0f, 35f);
            growAnimator1.setDuration(500);
            growAnimator1.setInterpolator(new LinearInterpolator());
            growAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The style or layer can disappear while the animation runs, for example after
                    // a style reload, so it is checked again on every frame rather than only at
                    // the start.
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                        // The match gives radius 0 to features whose "inEmergency" is not 1, so
                        // only those flagged features show a pulse. The animated value feeds only
                        // the matching stop.
                        mapboxMap.getStyle().getLayer("emergencyPulse1")
                                .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                        literal(0.0f),
                                        stop(1,(float) animation.getAnimatedValue())
                                )));
                    }
                }
            });

            ValueAnimator alphaAnimator1 = new ValueAnimator();
            alphaAnimator1.setFloatValues(0.8f, 0f);
            alphaAnimator1.setDuration(500);
            alphaAnimator1.setInterpolator(new LinearInterpolator());
            alphaAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse1")
                                .setProperties(PropertyFactory.circleOpacity((float) animation.getAnimatedValue()));
                    }
                }
            });

            ValueAnimator growAnimator2 = new ValueAnimator();
            growAnimator2.setFloatValues(0f, 35f);
            growAnimator2.setDuration(500);
            growAnimator2.setStartDelay(400);
            growAnimator2.setInterpolator(new LinearInterpolator());
            growAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse2")
                                .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                        literal(0.0f),
                                        stop(1,(float) animation.getAnimatedValue())
                                )));
                    }
                }
            });

            ValueAnimator alphaAnimator2 = new ValueAnimator();
            alphaAnimator2.setFloatValues(0.8f, 0f);
            alphaAnimator2.setDuration(500);
            alphaAnimator2.setStartDelay(400);
            alphaAnimator2.setInterpolator(new LinearInterpolator());
            alphaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse2")
                                .setProperties(PropertyFactory.circleOpacity((float) animation.getAnimatedValue()));
                    }
                }
            });


            ValueAnimator growAnimator3 = new ValueAnimator();
            growAnimator3.setFloatValues(0f, 35f);
            growAnimator3.setDuration(500);
            growAnimator3.setStartDelay(800);
            growAnimator3.setInterpolator(new LinearInterpolator());
            growAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse3")
                                .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                        literal(0.0f),
                                        stop(1,(float) animation.getAnimatedValue())
                                )));
                    }
                }
            });

            ValueAnimator alphaAnimator3 = new ValueAnimator();
            alphaAnimator3.setFloatValues(0.8f, 0f);
            alphaAnimator3.setDuration(500);
            alphaAnimator3.setStartDelay(800);
            alphaAnimator3.setInterpolator(new LinearInterpolator());
            alphaAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse3")
                                .setProperties(PropertyFactory.circleOpacity((float) animation.getAnimatedValue()));
                    }
                }
            });

            // All six animators start together, but the 400 ms and 800 ms start delays stagger the
            // three rings. Ring 2 begins while ring 1 is still growing, which gives a ripple
            // effect.
            AnimatorSet growAnimatorsSet = new AnimatorSet();
            growAnimatorsSet.playTogether(growAnimator1, alphaAnimator1, growAnimator2, alphaAnimator2, growAnimator3, alphaAnimator3);

            // The shrink runs from 35 back to 0 regardless of where the grow ended. Opacity has
            // already reached 0 by then, so the shrink only resets the radius for the next cycle.
            ValueAnimator shrinkAnimator = new ValueAnimator();
            shrinkAnimator.setFloatValues(35f, 0f);
            shrinkAnimator.setDuration(1000);
            shrinkAnimator.setInterpolator(new LinearInterpolator());
            shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The shrink animator drives all three layers from one value, so each layer is
                    // checked on its own. A missing layer is skipped instead of stopping the other
                    // two.
                    if(mapboxMap.getStyle() != null) {
                        if(mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                            mapboxMap.getStyle().getLayer("emergencyPulse1")
                                    .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                            literal(0.0f),
                                            stop(1,(float) animation.getAnimatedValue())
                                    )));
                        }

                        if(mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                            mapboxMap.getStyle().getLayer("emergencyPulse2")
                                    .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                            literal(0.0f),
                                            stop(1,(float) animation.getAnimatedValue())
                                    )));
                        }

                        if(mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                            mapboxMap.getStyle().getLayer("emergencyPulse3")
                                    .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                            literal(0.0f),
                                            stop(1,(float) animation.getAnimatedValue())
                                    )));
                        }
                    }
                }
            });

            // This field is overwritten on every cycle, so it only ever refers to the most recent
            // emergency pulse set, not to any premium POI animation.
            premiumPoiAnimatorSet = new AnimatorSet();
            // The grow set ends 1300 ms in (800 ms delay plus 500 ms), then all three radii shrink
            // together over 1000 ms, so one pulse cycle lasts about 2300 ms. The handler reposts
            // every 3000 ms, which leaves roughly 700 ms of rest between cycles.
            premiumPoiAnimatorSet.playSequentially(growAnimatorsSet, shrinkAnimator);
            premiumPoiAnimatorSet.start();
        }
    }
}
