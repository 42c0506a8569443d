package mobi.vallefen.sail;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.RouteFarCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Sailing;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fragment that draws the boat position, predicted position and route guidance on a Mapbox map,
 * and fills the speed, distance, ETA and direction widgets.
 */
public class MapFragment extends Fragment {

    /**
     * Static and shared across instances; it must be assigned before any drawing or formatting
     * method runs.
     */
    public static SharedPreferences sharedPreferences;

    public static List<Feature> list;
    public MapboxMap mapboxMap;
    public TextView speedTextView, speedUnitTextView, setPointTextView, toDestTextView, traceEtaTextView;
    public ImageView traceArrowImageView, windDirImageView;
    public boolean fixToLocation = false;

    public void loadMeToMap(Location location) {
        // Nothing is drawn until the map style is loaded and the fragment is attached; updates
        // arriving earlier are dropped.
        if (location != null && mapboxMap!= null && mapboxMap.getStyle() != null && getActivity() != null) {
            // The source, icon and layer are created on the first call; later calls only move the
            // point.
            if (mapboxMap.getStyle().getSource("me") != null) {
                GeoJsonSource geoJsonSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("me");
                if (geoJsonSource != null) {
                    geoJsonSource.setGeoJson(Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
                }
            }
            else {

                GeoJsonSource geoJsonSource = new GeoJsonSource("me", Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
                mapboxMap.getStyle().addSource(geoJsonSource);

                Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.me);
                mapboxMap.getStyle().addImage("me", icon);

                SymbolLayer symbolLayer = new SymbolLayer("me","me");
                symbolLayer.setProperties(PropertyFactory.iconImage("me"),
                        PropertyFactory.iconSize(0.3f),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true));
                mapboxMap.getStyle().addLayer(symbolLayer);

                // The camera follows only when the layer is first created; later position updates
                // don't move the camera here.
                if (fixToLocation) {
                    animateCameraToLocation(location);
                }
            }
        }
    }

    public void loadPredictionToMap() {
        // Without a position or heading, any prediction drawing is cleared. Layers are removed
        // before their sources because Mapbox refuses to remove a source still used by a layer.
        if (Sailing.getInstance().currentLocation == null || Sailing.getInstance().currentHeading == null) {
            if(mapboxMap.getStyle() != null){
                if(mapboxMap.getStyle().getLayer("mePred")!= null) {
                    mapboxMap.getStyle().removeLayer("mePred");
                }
                if(mapboxMap.getStyle().getLayer("mePredTrace")!= null) {
                    mapboxMap.getStyle().removeLayer("mePredTrace");
                }
                if(mapboxMap.getStyle().getSource("mePred")!= null) {
                    mapboxMap.getStyle().removeSource("mePred");
                }
                if(mapboxMap.getStyle().getSource("mePredTrace")!= null) {
                    mapboxMap.getStyle().removeSource("mePredTrace");
                }
            }
        }
        else {

            Location locationFrom = Sailing.getInstance().currentLocation;
            Location locationTo = Sailing.getInstance().predLocation;

            // With no predicted location, the prediction layers and sources are removed, in the
            // same layer-first order.
            if (locationTo != null) {

                if(getActivity() != null && mapboxMap.getStyle() != null) {

                    if (mapboxMap.getStyle().getSource("mePred") != null) {
                        GeoJsonSource geoJsonSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("mePred");
                        if (geoJsonSource != null) {
                            geoJsonSource.setGeoJson(Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()).toJson());
                        }
                    } else {

                        GeoJsonSource geoJsonSource = new GeoJsonSource("mePred", Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()).toJson());
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.me_pred);
                        mapboxMap.getStyle().addImage("mePred", icon);

                        SymbolLayer symbolLayer = new SymbolLayer("mePred", "mePred");
                        symbolLayer.setProperties(PropertyFactory.iconImage("mePred"),
                                PropertyFactory.iconSize(0.3f),
                                PropertyFactory.iconAllowOverlap(true));

                        // The prediction marker goes below the "me" layer, so the current position
                        // is drawn on top.
                        if(mapboxMap.getStyle().getLayer("me")!= null){
                            mapboxMap.getStyle().addLayerBelow(symbolLayer,"me");
                        }
                        else{
                            mapboxMap.getStyle().addLayer(symbolLayer);
                        }

                    }

                    // The line always runs from the current location to the predicted one, and is
                    // rebuilt on every call.
                    if (mapboxMap.getStyle().getSource("mePredTrace") != null) {
                        GeoJsonSource geoJsonSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("mePredTrace");
                        if (geoJsonSource != null) {
                            List<Point> allPoints = new ArrayList<>();
                            allPoints.add(Point.fromLngLat(locationFrom.getLongitude(), locationFrom.getLatitude()));
                            allPoints.add(Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()));
                            geoJsonSource.setGeoJson(LineString.fromLngLats(allPoints).toJson());
                        }
                    } else {

                        List<Point> allPoints = new ArrayList<>();
                        allPoints.add(Point.fromLngLat(locationFrom.getLongitude(), locationFrom.getLatitude()));
                        allPoints.add(Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()));

                        LineString lineString = LineString.fromLngLats(allPoints);
                        GeoJsonSource geoJsonSource = new GeoJsonSource("mePredTrace", lineString);
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        int lineColor = sharedPreferences.getInt("boatType", 0);
                        // boatType 1 to 4 picks its own colour; 0 or any other value falls back to
                        // colour 5.
                        switch (lineColor) {
                            case 4:
                                lineColor = MainActivity.boatTypesColors.get(4);
                                break;
                            case 3:
                                lineColor = MainActivity.boatTypesColors.get(3);
                                break;
                            case 2:
                                lineColor = MainActivity.boatTypesColors.get(2);
                                break;
                            case 1:
                                lineColor = MainActivity.boatTypesColors.get(1);
                                break;
                            default:
                                lineColor = MainActivity.boatTypesColors.get(5);
                                break;
                        }

                        LineLayer routeLayer = new LineLayer("mePredTrace", "mePredTrace");
                        routeLayer.setProperties(
                                PropertyFactory.lineWidth(2f),
                                PropertyFactory.lineColor(lineColor),
                                PropertyFactory.lineOpacity(0.8f));

                        // The prediction line goes below the prediction marker, giving the order
                        // me, mePred, mePredTrace from top to bottom.
                        if(mapboxMap.getStyle().getLayer("mePred")!= null) {
                            mapboxMap.getStyle().addLayerBelow(routeLayer, "mePred");
                        }
                        else{
                            mapboxMap.getStyle().addLayer(routeLayer);
                        }

                    }
                }


            } else {

                if(mapboxMap.getStyle() != null){
                    if(mapboxMap.getStyle().getLayer("mePred")!= null) {
                        mapboxMap.getStyle().removeLayer("mePred");
                    }
                    if(mapboxMap.getStyle().getLayer("mePredTrace")!= null) {
                        mapboxMap.getStyle().removeLayer("mePredTrace");
                    }
                    if(mapboxMap.getStyle().getSource("mePred")!= null) {
                        mapboxMap.getStyle().removeSource("mePred");
                    }
                    if(mapboxMap.getStyle().getSource("mePredTrace")!= null) {
                        mapboxMap.getStyle().removeSource("mePredTrace");
                    }
                }
            }
        }

    }

    @Subscribe
    public void onRouteFarCallback(final RouteFarCallback routeFarCallback) {
        // Action 1 sets a new route; action 2 ends the current one. Other values are ignored.
        switch (routeFarCallback.action) {
            case 1:
                setRoute();
                break;
            case 2:
                Sailing.getInstance().endRoute();
                break;
        }
    }

    /**
     * These flags keep the far and finish dialogs from being queued again while loadTraceDataToMap
     * is called repeatedly.
     */
    boolean dialogTraceFarIsShowing = false;
    boolean dialogTraceFinishIsShowing = false;

    public void loadTraceDataToMap() {

        // alert about far distance of the route
        if(Sailing.getInstance().routeDropDistance > 2000.0f) {
            // routeDropAlerted is set before the dialog is shown, so the alert counts as given
            // even when the fragment manager state is already saved and the dialog is skipped.
            if(!Sailing.getInstance().routeDropAlerted && !dialogTraceFarIsShowing) {
                dialogTraceFarIsShowing = true;
                Sailing.getInstance().routeDropAlerted = true;
                RouteFarBottomSheetDialogFragment routeFarBottomSheetDialogFragment = new RouteFarBottomSheetDialogFragment();
                // Showing a dialog after onSaveInstanceState would throw, so it is skipped in that
                // state.
                if(getActivity() != null && !getActivity().getSupportFragmentManager().isStateSaved()) {
                    routeFarBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "RouteFarBottomSheetDialogFragment");
                }
            }
        }
        else if(Sailing.getInstance().routeDropDistance < 1000.0f) {
            Sailing.getInstance().routeDropAlerted = false;
        }

        if(getActivity() != null) {

            // loading current speed
            String speedStr = "0.0";
            if (Sailing.getInstance().currentLocation != null) {
                // A speed of 0 or less leaves the "0.0" default.
                if (Sailing.getInstance().currentLocation.getSpeed() > 0) {
                    Double speed = MyUnits.getSpeedValue((double) Sailing.getInstance().currentLocation.getSpeed(), sharedPreferences);
                    // From 10 upward the speed is shown without a decimal; below that, with one.
                    if (speed >= 10) {
                        speedStr = String.format(Locale.ENGLISH, "%.0f", speed);
                    } else {
                        speedStr = String.format(Locale.ENGLISH, "%.1f", speed);
                    }
                }
            }
            speedTextView.setText(speedStr);
            speedUnitTextView.setText(MyUnits.getUnit(sharedPreferences).speedAbr);

            if (Sailing.getInstance().isRoute()) {

                // A negative routeDistanceToDo means no distance is known; placeholders are shown
                // instead.
                if (Sailing.getInstance().currentLocation != null && Sailing.getInstance().routeDistanceToDo >= 0) {

                    double distanceToDest = Sailing.getInstance().routeDistanceToDo;
                    Double routeCourse = Sailing.getInstance().routeCourse;
                    MyUnit myUnit = MyUnits.getUnit(sharedPreferences);

                    // Closer than 150 to the destination, the trace ends. The flag stays set and
                    // nothing in this method clears it, so the end alert and stopAction run at
                    // most once per flag reset.
                    if (distanceToDest < 150) {

                        if (!dialogTraceFinishIsShowing) {
                            dialogTraceFinishIsShowing = true;
                            Sailing.getInstance().traceLocation = null;
                            if (getActivity() != null && !getActivity().getSupportFragmentManager().isStateSaved()) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_trace_end), 0);
                            }
                            stopAction();
                        }

                    }
                    else {

                        if (distanceToDest < 1000) {

                            if(getActivity() != null) {
                                // Unit ids up to 1 use metres and kilometres taken straight from
                                // the distance. Other units go through MyUnits.getDistanceValue
                                // and its abbreviation.
                                if (myUnit.id <= 1) {
                                    String sliderTxt = String.format(Locale.ENGLISH, "%.0f", distanceToDest) + " " + getActivity().getString(R.string.map_m);
                                    toDestTextView.setText(sliderTxt);
                                } else {
                                    String sliderTxt = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distanceToDest, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                    toDestTextView.setText(sliderTxt);
                                }
                            }

                        }
                        else if (distanceToDest > 1000000) {

                            if (myUnit.id <= 1) {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.0f", (distanceToDest / 1000)) + " " + getActivity().getString(R.string.map_km);
                                toDestTextView.setText(sliderTxt);
                            } else {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.0f", MyUnits.getDistanceValue(distanceToDest, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                toDestTextView.setText(sliderTxt);
                            }

                        }
                        else {

                            if (myUnit.id <= 1) {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.1f", distanceToDest / 1000) + " " + getActivity().getString(R.string.map_km);
                                toDestTextView.setText(sliderTxt);
                            }
                            else {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distanceToDest, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                toDestTextView.setText(sliderTxt);
                            }

                        }

                    }

                    // -1 marks that no average speed is available; the previous ETA text is then
                    // left unchanged.
                    if(Sailing.getInstance().getAvgSpeed() != -1) {
                        // Distance divided by the average speed gives the remaining time. It is in
                        // seconds when the speed is per second. Example: 5000 / 2.5 = 2000 s, so 0
                        // hours and 33 minutes, rounded up to 0:34.
                        int sec = (int) (distanceToDest / Sailing.getInstance().getAvgSpeed());
                        int hours = sec / 3600;
                        int minutes = (sec - (hours * 3600)) / 60;
                        // Minutes are rounded up whenever any time remains, so the display never
                        // shows 0:00 before arrival.
                        minutes = (sec <= 0) ? minutes : minutes + 1;
                        String sliderEtaTxt = hours + ":" + (minutes < 10 ? "0" : "") + minutes;
                        traceEtaTextView.setText(sliderEtaTxt);
                    }

                    if(getActivity() != null) {
                        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_direction);
                        if (drawable != null) {
                            // The arrow is rotated relative to the camera bearing so it keeps
                            // pointing along the course when the map is rotated. Example: course
                            // 90 with bearing 30 gives 60.
                            float angle = routeCourse.floatValue() - (float) mapboxMap.getCameraPosition().bearing;
                            Drawable newimg = Pop.getRotateDrawable(drawable.getBitmap(), angle, this.getResources());
                            windDirImageView.setImageDrawable(newimg);
                        }
                    }

                } else {

                    MyUnit myUnit = MyUnits.getUnit(sharedPreferences);
                    String sliderEtaTxt = "--:--";
                    traceEtaTextView.setText(sliderEtaTxt);
                    String sliderTxt = "-" + myUnit.distAbr;
                    toDestTextView.setText(sliderTxt);

                }

                // With a route, the route widgets are shown; without one, the set-point widgets
                // are shown. Each branch hides the other set.
                traceArrowImageView.setVisibility(View.GONE);
                setPointTextView.setVisibility(View.GONE);

                windDirImageView.setVisibility(View.VISIBLE);
                traceEtaTextView.setVisibility(View.VISIBLE);
                toDestTextView.setVisibility(View.VISIBLE);

            } else {

                traceArrowImageView.setVisibility(View.VISIBLE);
                setPointTextView.setVisibility(View.VISIBLE);

                windDirImageView.setVisibility(View.GONE);
                traceEtaTextView.setVisibility(View.GONE);
                toDestTextView.setVisibility(View.GONE);

            }
        }

    }
}
